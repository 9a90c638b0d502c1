/*
 * Exposes the account features through one lazily created shared instance that holds the merged
 * configuration and an AccountInternal, to which every call is forwarded. init must run first: it
 * fills in the default language, merges the given settings into the held FPInfo, and creates and
 * initialises the AccountInternal. Each later method logs and then checks that AccountInternal
 * exists. Before init, methods that take a callback report -10000 through onFail, and the others
 * return without effect or return false.
 */
package com.obterex.sdk.account;

import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.account.callback.FPAccountVerifyCallback;
import com.obterex.sdk.account.impl.AccountInternal;
import com.obterex.sdk.fp.account.Version;

import java.util.Locale;

public class FPAccountSDK {

    public static final String TAG = "ObteRexAccountSDK";
    public static final String VERSION = "1.0.2";


    /**
     * Created by getInstance on the first call and reused by every later call.
     */
    private static FPAccountSDK instance;

    /**
     * Null until the first init, then gathers settings across init calls through merge.
     */
    private FPInfo fpInfo;

    /**
     * Null until init, so every forwarding method checks it before use.
     */
    private AccountInternal accountInternal;


    public static FPAccountSDK getInstance() {
        if (null == instance) {
            instance = new FPAccountSDK();
        }
        return instance;
    }

    public void init(FPInfo fpInfo) {
        Version.print();

        // A second init keeps the earlier FPInfo and merges the new non-empty values on top, so
        // values from the first call survive unless they are replaced.
        if (null == this.fpInfo) {
            this.fpInfo = new FPInfo();
        }
        // 默认获取语言 default lang
        if (TextUtils.isEmpty(fpInfo.lang)) {
            // The language is written into the caller's object before merge so the held copy
            // receives it too; an English device locale, for example, yields "en".
            fpInfo.lang = Locale.getDefault().getLanguage();
        }
        this.fpInfo.merge(fpInfo);

        // 中国区默认隐私政策已同意 default privacy agree
        if (fpInfo.gameArea == FPAccountAreaEnum.CN) {
            // This flag and the check state below are set on the caller's object, not on the held
            // copy, because merge copies neither flag; AccountInternal.init receives the caller's
            // object.
            fpInfo.isDefaultPrivacyAgree = true;
        }
        // Runs after the area default so the check flag follows the final gameArea: CN or Korea
        // gives false, and any other combination gives true.
        fpInfo.resetPrivacyAgreeCheckState();


        FunLog.d("FPAccountSDK.init -> {0}", fpInfo);

        if (null == accountInternal) {
            accountInternal = new AccountInternal();
        }
        // A repeated init reuses the same AccountInternal and initialises it again with the new
        // settings.
        accountInternal.init(fpInfo);
    }


    public FPInfo getFpInfo() {
        return fpInfo;
    }

    /**
     * 登录
     */
    public void login(FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.login");
        // Reached when login runs before init: the callback gets -10000 and nothing else happens.
        if (null == accountInternal) {
            FunLog.w("FPAccountSDK.login: accountInternal is null");
            if (null != callback) {
                callback.onFail(-10000);
            }
            return;
        }
        accountInternal.login(callback);
    }

    /**
     * 登录
     */
    public void loginEx(FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.loginEx");
        if (null == accountInternal) {
            FunLog.w("FPAccountSDK.loginEx: accountInternal is null");
            if (null != callback) {
                callback.onFail(-10000);
            }
            return;
        }
        accountInternal.loginEx(callback);
    }

    /**
     * 登录 使用会话Token
     */
    public void loginExBySession(FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.loginExBySession");
        if (null == accountInternal) {
            FunLog.w("FPAccountSDK.loginExBySession: accountInternal is null");
            if (null != callback) {
                callback.onFail(-10000);
            }
            return;
        }
        // Same guard as login, but delegates to the session-token login of AccountInternal.
        accountInternal.loginExBySession(callback);
    }

    /**
     * 关闭FunPlus的所有页面
     */
    public void closeFPPage() {
        FunLog.d("FPAccountSDK.closeFPPage");
        if (null == accountInternal) {
            FunLog.w("FPAccountSDK.closeFPPage: accountInternal is null");
            return;
        }
        accountInternal.closeFPPage();
    }

    /**
     * 登录弹窗检测 Detect login pop windows
     *
     * @return 是否打开 isOpen
     */
    public boolean isPopLoginWindow() {
        FunLog.d("FPAccountSDK.isPopLoginWindow");
        if (null == accountInternal) {
            FunLog.w("FPAccountSDK.isPopLoginWindow: accountInternal is null");
            // Reports false before init rather than failing.
            return false;
        }
        return accountInternal.isPopLoginWindow();
    }

    public void bind(FPRole role, FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.bind -> {0}", role);
        if (null == accountInternal) {
            FunLog.w("FPAccountSDK.bind: accountInternal is null");
            if (null != callback) {
                callback.onFail(-10000);
            }
            return;
        }
        accountInternal.bindRole(role, callback);
    }

    /**
     * 切换账号 switch account
     *
     * @param callback 切换账号回掉
     */
    public void switchAccount(FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.switchAccount");
        if (null == accountInternal) {
            FunLog.w("FPAccountSDK.switchAccount: accountInternal is null");
            if (null != callback) {
                callback.onFail(-10000);
            }
            return;
        }
        // false selects the plain switch; switchAccountWithSession passes true to the same method.
        accountInternal.switchAccount(false, callback);
    }

    /**
     * 切换账号 switch account
     * 使用会话Token switch account
     *
     * @param callback 切换账号回掉
     */
    public void switchAccountWithSession(FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.switchAccountWithSession");
        if (null == accountInternal) {
            FunLog.w("FPAccountSDK.switchAccountWithSession: accountInternal is null");
            if (null != callback) {
                callback.onFail(-10000);
            }
            return;
        }
        accountInternal.switchAccount(true,callback);
    }


    /**
     * 打开 用户中心
     *
     * @param mainFpUid 主通行证账号
     */
    public void openUserCenter(long mainFpUid) {
        FunLog.d("FPAccountSDK.openUserCenter: {0}", mainFpUid);
        if (null == accountInternal) {
            FunLog.w("FPAccountSDK.openUserCenter: accountInternal is null");
            return;
        }
        // Passes -1 as fpid when only the main account is known; the two-argument overload
        // forwards both ids unchanged.
        accountInternal.openUserCenter(mainFpUid, -1);
    }

    /**
     * 打开 用户中心
     *
     * @param fpUid 主通行证账号
     * @param fpid  分区通行证账号
     */
    public void openUserCenter(long fpUid, long fpid) {
        FunLog.d("FPAccountSDK.openUserCenter: fpUid: {0}, fpid: {1}", fpUid, fpid);
        if (null == accountInternal) {
            FunLog.w("FPAccountSDK.openUserCenter: accountInternal is null");
            return;
        }
        accountInternal.openUserCenter(fpUid, fpid);
    }

    /**
     * 验证账号
     *
     * @param fpUid    主通行证账号
     * @param callback 回调
     */
    public void verifyAccount(long fpUid, FPAccountVerifyCallback callback) {
        FunLog.d("FPAccountSDK.verifyAccount: fpUid: {0}", fpUid);
        if (null == accountInternal) {
            FunLog.w("FPAccountSDK.verifyAccount: accountInternal is null");
            if (null != callback) {
                callback.onFail(-10000);
            }
            return;
        }
        // fpUid is forwarded unchanged, and the result reaches the caller only through callback.
        accountInternal.verifyAccount(fpUid, callback);
    }

}
