/*
 * Obtains the device OAID through the MdidSdkHelper library and hands it to an OaidCallback.
 * ApplicationInit stores the context, loads the native msaoaidsec library and registers a
 * certificate read from assets. getOaid repeats the certificate step if it has not yet succeeded,
 * then runs InitSdk inside ThreadUtil.start and turns the listener result or the return code into
 * onSuccess or onFail. The static isCert flag is shared by both paths and stops the certificate
 * from being registered again once handled.
 */
package com.lorlabex.tools.oaid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.lorlabex.tools.AssetUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.oaid.internal.OaidCallback;

public class OaidHelper {

    private final static String LOG_TAG = "sdk-log-oaid";

    /**
     * oaid 签名文件是否已经处理
     */
    private static boolean isCert = false;

    /**
     * 加载 oaid 库并初始化签名文件
     */
    public static void ApplicationInit(Context context) {
        oaid2_1_0ApplicationInit(context);
    }

    /**
     * Any failure is logged rather than thrown, so application start-up continues even when OAID
     * support cannot be loaded.
     */
    private static void oaid2_1_0ApplicationInit(Context context) {
        try {
            // The context is stored before the native load, so it is set even if loading the
            // library throws.
            KGTools.setContext(context);

            // Throwable is caught below because a missing native library raises
            // UnsatisfiedLinkError, an Error and not an Exception; in that case initCert is
            // skipped here and is only tried again from getOaid.
            System.loadLibrary("msaoaidsec");
            initCert(context);
        } catch (Throwable e) {
            KGLog.w("[sdk-log]", "OAID init tip: " + e.getMessage());
        }
    }

    private static void initCert(Context context) {
        try {
            // isCert only becomes true on an empty certificate or a true result from InitCert, so
            // a false return or a thrown error leaves it false and the next call tries again.
            if (!isCert) {

                // For example, package com.example.app reads the asset named
                // com.example.app.cert.pem.
                String certName = context.getPackageName() + ".cert.pem";

                // An empty or missing certificate asset is still marked as handled, so it is not
                // checked again on later calls.
                if (TextUtils.isEmpty(AssetUtil.getAssetsJsonConfig(context, certName))) {
                    Log.w(LOG_TAG, "oaid 签名文件为空, 低版本");
                    isCert = true;
                } else {
                    // The asset is read a second time here, and InitCert's boolean result becomes
                    // the flag.
                    isCert = MdidSdkHelper.InitCert(context, AssetUtil.getAssetsJsonConfig(context, certName));
                }
            }
        } catch (Throwable e) {
            KGLog.w(LOG_TAG, "InitCert error: " + e.getMessage());
        }
    }

    public static void getOaid(OaidCallback oaidCallback) {
        // Runs on the caller's thread before the background work starts, using the current
        // activity as the context; it returns at once when the certificate is already handled.
        initCert(KGTools.getActivity());
        // Everything below runs inside the Runnable given to ThreadUtil.start, so oaidCallback may
        // be invoked on a thread other than the caller's.
        ThreadUtil.start(() -> {
            try {
                // InitSdk reports the identifier through the listener and also returns a status
                // code that is checked below.
                int code = MdidSdkHelper.InitSdk(KGTools.getActivity(), true, new IIdentifierListener() {
                    public void onSupport(IdSupplier idSupplier) {
                        // A null supplier reports a failure.
                        if (idSupplier != null) {
                            try {
                                // A null or empty OAID string is reported through onFail, not
                                // onSuccess.
                                String oaid = idSupplier.getOAID();
                                KGLog.i(LOG_TAG, "[obtainOaid]==> oaid: ", oaid);
                                if (!TextUtils.isEmpty(oaid)) {
                                    oaidCallback.onSuccess(oaid);
                                } else {
                                    oaidCallback.onFail("getOaid fail!");
                                }
                            } catch (Throwable e) {
                                KGLog.w(LOG_TAG, "[obtainOaid|OnSupport|catch]==> idSupplier.getOAID failed", e);
                            }
                        } else {
                            oaidCallback.onFail("getOaid fail!");
                        }
                    }

                    // Same handling as onSupport; isSupport is not consulted, only whether the
                    // supplier and its OAID are present.
                    public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
                        if (idSupplier != null) {
                            try {
                                String oaid = idSupplier.getOAID();
                                KGLog.i(LOG_TAG, "[obtainOaid]==> oaid: ", oaid);
                                if (!TextUtils.isEmpty(oaid)) {
                                    oaidCallback.onSuccess(oaid);
                                } else {
                                    oaidCallback.onFail("getOaid fail!");
                                }
                            } catch (Throwable e) {
                                KGLog.w(LOG_TAG, "[obtainOaid|OnSupport|catch]==> idSupplier.getOAID failed", e);
                            }
                        } else {
                            oaidCallback.onFail("getOaid fail!");
                        }
                    }
                });

                // 1008610 与 1008614 之外的返回码视为失败
                if (code != 1008610 && code != 1008614) {
                    oaidCallback.onFail("oaid error; code = " + code);
                }
            } catch (Throwable e) {
                // If InitSdk throws, the failure is reported.
                KGLog.w(LOG_TAG, "[obtainOaid|run|catch]==> MdidSdkHelper.InitSdk failed", e);
                oaidCallback.onFail("oaid error; " + e.getMessage());
            }
        });
    }
}
