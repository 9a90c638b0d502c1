/*
 * Routes a login request by type to the password page, a WeChat social login, or the phone page
 * plus a one-time quick login. Every successful login ends the same way: store the user, mark and
 * fire the login callbacks, then close the "fp-user-center" views. When the server answers 110011,
 * both social paths show a transparent EmptyGroup hosting a captcha and, once it passes, retry the
 * same call with the same callback. The singleton keeps mutable state in isFirstPhoneLogin and the
 * static isShowWx, which this class only ever sets to true.
 */
package com.obterex.sdk.account.login.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.utils.thread.ThreadUtil;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPResult;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.callback.FPCallback;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.CallbackManager;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.impl.SMCaptchaManager;
import com.obterex.sdk.account.login.base.Constant;
import com.obterex.sdk.account.login.viewmodel.PhoneModel;
import com.obterex.sdk.account.login.viewmodel.PwdModel;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.plugin.social.SocialFactory;

public class UIManager {
    /**
     * Eagerly created, so every caller shares one isCheck and isFirstPhoneLogin.
     */
    private static UIManager instance = new UIManager();
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean isCheck;
    /**
     * Starts true and is cleared when the quick login is scheduled, so later phone logins skip it
     * until setFirstPhoneLogin(true) is called.
     */
    private boolean isFirstPhoneLogin = true;
    public static boolean isShowWx = false;

    public static UIManager getInstance() {
        return instance;
    }


    private void handlePhoneLogin() {
        // The PhoneModel is constructed on the calling thread when the method reference is
        // evaluated; only onCreate is posted to the UI thread.
        ThreadUtil.runOnUI(new PhoneModel(FunSdk.getActivity())::onCreate);
    }

    private void handlePwdLogin() {
        ThreadUtil.runOnUI(new PwdModel(FunSdk.getActivity())::onCreate);
    }

    /**
     * If the WeChat config lookup fails, for example because the "WeChat" entry is missing, the
     * exception is logged and routing still goes ahead. The account code opens the password page,
     * the WeChat code starts social login, and any other code falls through to the phone path.
     */
    public void handleLogin(int loginType) {
        try {
            String wxAppId = (String) FPAccountSDK.getInstance().getFpInfo().socialConfig.get("WeChat").get("appId");
            if (!TextUtils.isEmpty(wxAppId)) {
                isShowWx = true;
            }
        } catch (Exception ignored) {
            FunLog.w("UIManager.handleLogin exception", ignored);
        }
        if (loginType == Constant.LoginType.KEY_LOGIN_TYPE_ACCOUNT.code) {
            handlePwdLogin();
        } else if (loginType == Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code) {
            try {
                handleWechatLogin();
            } catch (Throwable err) {
                Log.w("F+Sdk", "UIManager.handleLogin: handleWechatLogin error", err);
            }
        } else {
            // The phone page is queued first, then quick login is attempted on top of it; a
            // failure there is only logged, so the page stays usable.
            handlePhoneLogin();
            try {
                mobileLogin();
            } catch (Throwable err) {
                Log.w("F+Sdk", "UIManager.handleLogin: mobileLogin error", err);
            }
        }
    }

    private void mobileLogin() {
        FunLog.d("UIManager.mobileLogin");
        // A null config counts as quick login being disabled.
        boolean enableQuickLogin = ConfigManager.getInstance().getConfig() != null && ConfigManager.getInstance().getConfig().enableQuickLogin;
        // Quick login needs a registered phone social provider, the first-attempt flag and the
        // config switch; if any is missing, only the phone page shows.
        if (SocialFactory.getSocialLogin(Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code) != null && isFirstPhoneLogin && enableQuickLogin) {
            isFirstPhoneLogin = false;
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one; auth then starts 500 ms later on that Looper.
            new Handler().postDelayed(() -> {
                SocialFactory.auth(Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code,
                        (isSuccess, message, jsonObject) -> {
                            FunLog.d("UIManager.mobileLogin.isSuccess:{0}", isSuccess);
                            if (isSuccess) {
                                // A missing loginType defaults to 0, i.e. the phone-token login.
                                // For example {"loginType":114} opens the password page, while a
                                // value such as 5 matches no case and nothing happens.
                                int loginType = jsonObject.optInt("loginType", 0);
                                FunLog.d("UIManager.mobileLogin.loginType:{0}", loginType);
                                // 0 logs in with the phone token; other values redirect to another login page
                                switch (loginType) {
                                    case 0:
                                        FPAccountAPI.authloginWithPhoneToken(new FPAccountAPI.ApiCallback<FPUser>() {
                                            @Override
                                            public void onResult(FPResult<FPUser> result) {
                                                // Retrying with this same callback means a second
                                                // 110011 shows the captcha again, and a success
                                                // still goes through the branch below.
                                                if (result.code == 110011) {
                                                    // a captcha must be passed before retrying
                                                    showEmptySmCaptchaView(() -> {
                                                        FPAccountAPI.authloginWithPhoneToken(this,
                                                                jsonObject.optString("token"),
                                                                jsonObject.optInt("carrier"));
                                                    });
                                                } else if (result.code == 0 && result.data != null) {
                                                    FunLog.d("UIManager.mobileLogin.authLoginWithPhoneToken.success");
                                                    // Order matters: the user is stored before the
                                                    // callbacks fire, and the views close last.
                                                    AccountManager.getInstance().loginSuccess(null, result.data);
                                                    CallbackManager.getInstance().setLoginAccountSuccess();
                                                    CallbackManager.getInstance().callLoginAccount();
                                                    FunViewManager.closeAllView("fp-user-center");
                                                } else {
                                                    FunLog.w("UIManager.mobileLogin.authLoginWithPhoneToken.fail");
                                                    // Any other code, or code 0 with null data, is shown
                                                    // to the user as a toast of the server message.
                                                    FPToast.show(result.msg, false);
                                                }
                                            }
                                        }, jsonObject.optString("token"),
                                                jsonObject.optInt("carrier"));
                                        break;
                                    case 11:
                                        handleWechatLogin();
                                        break;
                                    case 114:
                                        handlePwdLogin();
                                        break;
                                }
                            } else {
                                FunLog.w("UIManager.mobileLogin.auth: 一键登录失败 [{0}]", message);
                            }
                        });
            }, 500);
        }
    }

    private void handleWechatLogin() {
        // The same social-login flow runs whether it is reached from handleLogin or from a
        // quick-login result of 11.
        SocialFactory.auth(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code, (isSuccess, message, jsonObject) -> {
            FunLog.d("UIManager.handleWechatLogin: {0}, {1}", isSuccess, jsonObject);
            if (isSuccess) {
                FPAccountAPI.socialLogin(11, jsonObject, new FPAccountAPI.ApiCallback<FPUser>() {
                    @Override
                    public void onResult(FPResult<FPUser> result) {
                        if (result.code == 110011) {
                            // a captcha must be passed before retrying
                            showEmptySmCaptchaView(() -> {
                                // The retry reuses the original auth payload, so the user does not
                                // repeat the WeChat authorization after the captcha.
                                FPAccountAPI.socialLogin(11, jsonObject, this);
                            });
                        } else if (result.code == 0 && result.data != null) {
                            FunLog.d("UIManager.handleWechatLogin.socialLogin: {0}, {1}", result.code, result.data);
                            try {
                                // The phone quick-login view may still be open when WeChat was
                                // reached from it; a failure to close it is logged so the login
                                // still completes.
                                SocialFactory.closeSocialView(Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code);
                            } catch (Throwable err) {
                                Log.w("F+Sdk", "UIManager.handleWechatLogin: closeSocialView error", err);
                            }
                            AccountManager.getInstance().loginSuccess(null, result.data);
                            CallbackManager.getInstance().setLoginAccountSuccess();
                            CallbackManager.getInstance().callLoginAccount();
                            FunViewManager.closeAllView("fp-user-center");
                        } else {
                            FPToast.show(result.msg, false);
                        }
                    }
                });
            } else {
                // A failed WeChat auth shows the provider's message as a toast.
                FPToast.show(message, false);
            }
        });
    }


    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public boolean isFirstPhoneLogin() {
        return isFirstPhoneLogin;
    }

    public void setFirstPhoneLogin(boolean firstPhoneLogin) {
        isFirstPhoneLogin = firstPhoneLogin;
    }

    /**
     * showView only posts the display to the UI thread, so the returned group may not be on screen
     * yet.
     */
    public EmptyGroup showEmptyView(Context context) {
        EmptyGroup emptyGroup = new EmptyGroup(context);
        return emptyGroup.showView();
    }

    /**
     * The listener runs only after the captcha reports success and its host group is closed; a
     * null listener just closes the group.
     */
    public void showEmptySmCaptchaView(SMCaptchaManager.OnSmCaptchaListener listener) {
        Activity activity = FunSdk.getActivity();
        EmptyGroup group = showEmptyView(activity);
        SMCaptchaManager.getInstance().showSmCaptcha(activity, group, group.getSizeAdapter(), () -> {
            group.closeCurrentView();
            if (listener != null) {
                listener.onSuccess();
            }
        });
        // Closes the host when its last child is removed, such as when the captcha view goes away
        // without success; it is set after showSmCaptcha, so no layout request before this point
        // triggers it.
        group.setEmptyCallback(new FPCallback<EmptyGroup, Void, Void>() {
            @Override
            public Void onSuccess(EmptyGroup group) {
                group.closeCurrentView();
                return null;
            }

            @Override
            public Void onFail(Void aVoid) {
                return null;
            }
        });
    }

    /**
     * A full-screen, transparent, non-cancelable container registered under the "fp-user-center"
     * group, so closeAllView("fp-user-center") also removes it.
     */
    public static class EmptyGroup extends FunViewGroup<EmptyGroup> {
        private static final String PAGE_ID = "fp_usercenter_empty";

        public EmptyGroup(Context context) {
            super(context);
            super.setAxureSize(1332, 750);
            setGroupAndViewId("fp-user-center", PAGE_ID);
            // Layout direction follows the current language, so hosted views mirror for
            // right-to-left locales.
            if (FunLanguageUtils.isLTR()) {
                setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } else {
                setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            setCancelable(false);
            setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void requestLayout() {
            // Fires on every layout request while the group is empty, so the callback may run more
            // than once; during construction callback is still null and nothing fires.
            super.requestLayout();
            // notify once the group has no children left
            if (getChildCount() == 0) {
                if (callback != null) {
                    callback.onSuccess(this);
                }
            }
        }

        public EmptyGroup showView() {
            // FunViewManager.showView runs on the UI thread, and the method returns at once for
            // chaining.
            ThreadUtil.runOnUI(() -> {
                FunViewManager.showView(this);
            });
            return this;
        }

        /**
         * Receives this group when it becomes empty; onFail is never called in this class.
         */
        private FPCallback<EmptyGroup,Void,Void> callback;

        public void setEmptyCallback(FPCallback<EmptyGroup,Void,Void> callback) {
            this.callback = callback;
        }
    }
}
