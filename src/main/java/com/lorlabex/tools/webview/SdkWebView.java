/*
 * Shows a web page in an SDK window over the current activity, with an optional spinning loading
 * image and an optional close button, sized against a 1280x720 base scale. The page talks to
 * native code through a JsHandler bridge object: three command strings are handled here (hide
 * loading, close, reload), and any other string is wrapped as JSON marked from js and passed to
 * the DataCallback. Close clicks, load failures and detaching are reported to the same callback as
 * JSON marked from sdk. The page starts loading when the window is attached, and detaching removes
 * the bridge and destroys the WebView.
 */
package com.lorlabex.tools.webview;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLocalHtmlUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import org.json.JSONObject;

public final class SdkWebView extends KGViewGroup implements ICalRealScale {

    /**
     * Used as both the window group and the window id in the constructor.
     */
    public final static String VID = SdkWebView.class.getName();

    private final DataCallback mCallback;
    private final String mOpenUrl;
    /**
     * Fixed at construction by calculateScale; every pixel size in this view goes through realSize
     * with this factor.
     */
    private final float SCALE;

    private KGWebView mWebView;
    /**
     * Null when show_loading is off or once hideLoading has run; every use checks for null first.
     */
    private View mLoading;


    public SdkWebView(String url, String cfg, DataCallback callback) {
        super(KGTools.getActivity());
        setCancelable(false);
        setWindowGroupAndId(VID, VID);

        mCallback = callback;
        mOpenUrl = url;
        SCALE = calculateScale();

        mWebView = new KGWebView(getContext());

        try {
            // The colour resource is optional: an id of 0 or less, or any lookup error, keeps the
            // WebView's default background.
            int bgId= UIUtil.findColorId(getContext(), "sdk_webview__bg_color");
            if(bgId> 0){
                int bg = getResources().getColor(bgId);
                mWebView.setBackgroundColor(bg);
            }
        }catch (Throwable e){
            Log.d("sdk-log-WebView", "SdkWebView: get color error...", e);
        }

        addView(mWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Page calls are forwarded to handleJSEvents; the name JsHandler must match the one
        // removed in onDetached.
        mWebView.addJavascriptInterface(new JsInterface(this::handleJSEvents), "JsHandler");
        mWebView.setWebViewClient(createWebViewClient());


        // Missing keys use the optInt defaults: show_loading falls back to 0, so the spinner is
        // off unless set to 1, while show_close falls back to 1, so the close button is on unless
        // set otherwise.
        JSONObject cfgObj = JsonUtil.buildJSONObject(cfg);

        // loading 的展示逻辑
        if (cfgObj.optInt("show_loading") == 1) {
            mLoading = new View(getContext());

            int loadingSizeId= UIUtil.findIntId(getContext(), "sdk_webview__loading_size");
            int s;
            // The base size comes from an optional integer resource, else 64; realSize then scales
            // it, so a scale of 1.5 turns 64 into 96 pixels.
            if(loadingSizeId> 0){
                s = getResources().getInteger(loadingSizeId);
            }else{
                s= 64;
            }
            s = realSize(s);
            RelativeLayout.LayoutParams loading_lp = new RelativeLayout.LayoutParams(s, s);
            loading_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(mLoading, loading_lp);

            // The image goes into a plain View as a drawable; startLoadingAnim later spins that
            // view around its centre.
            ImgLoader.load("android_asset://kg-sdk-webview/loading.png")
                    .skipMemoryCache()
                    .size(s)
                    .asDrawable()
                    .into(mLoading);
        } else {
            mLoading = null;
        }


        if (cfgObj.optInt("show_close", 1) == 1) {
            ImageView close = new ImageView(getContext());
            close.setScaleType(ImageView.ScaleType.FIT_CENTER);

            int closeSizeId= UIUtil.findIntId(getContext(), "sdk_webview__close_size");
            int size;
            if(closeSizeId> 0){
                size = getResources().getInteger(closeSizeId);
            }else{
                size= 60;
            }
            // The default of 60 and the 10-unit margin are scaled the same way, placing the button
            // in the top-right corner.
            size = realSize(size);

            int margin = realSize(10);
            RelativeLayout.LayoutParams close_lp = new RelativeLayout.LayoutParams(size, size);
            close_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            close_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            close_lp.setMargins(0, margin, margin, 0);

            addView(close, close_lp);

            ImgLoader.load("android_asset://kg-sdk-webview/close.png")
                    .skipMemoryCache()
                    .size(size)
                    .asBitmap()
                    .into(close);

            close.setOnClickListener(this::clickClose);
        }

    }

    private void handleJSEvents(String eventStr) {
        KGLog.d("sdk-log-WebView", "SdkWebView.handleJSEvents: " + eventStr);

        // Commands are matched ignoring case, so CLOSE_WEBVIEW also closes the window; each
        // handled command returns so that it is not also forwarded to the callback.
        if ("close_loading".equalsIgnoreCase(eventStr)) {
            hideLoading();
            return;
        }

        if ("close_webview".equalsIgnoreCase(eventStr)) {
            closeCurrentWindow();
            return;
        }

        if ("reload_page".equalsIgnoreCase(eventStr)) {
            // mWebView is null after onDetached, so a late reload request does nothing.
            if (mWebView == null) {
                return;
            }

            try {
                mWebView.stopLoading();
            } catch (Throwable e) {
                Log.w("sdk-log-WebView", "WebViewClient.handleJSEvents exception", e);
            }

            // The load is posted to the WebView's message queue and always goes back to mOpenUrl,
            // not to whatever page is currently shown.
            mWebView.post(() -> mWebView.loadUrl(mOpenUrl));
            return;
        }

        // 其它事件原样回调给调用方
        callbackJsData(eventStr);
    }

    @Override
    protected void onAttached() {
        // The spinner starts before the first load so it shows while the page is fetched;
        // onPageFinished, a load error or close_loading removes it.
        startLoadingAnim();
        mWebView.loadUrl(mOpenUrl);
    }

    private void startLoadingAnim() {
        if (mLoading == null) {
            return;
        }
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The spin repeats until hideLoading clears it. Each turn defaults to 1000 ms.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(false);
        int loadingAnimId = UIUtil.findIntId(getContext(), "sdk_webview__loading_anim_duration");
        anim.setDuration(loadingAnimId > 0 ? getResources().getInteger(loadingAnimId) : 1000L);
        mLoading.startAnimation(anim);
    }

    private void hideLoading() {
        if (mLoading == null) {
            return;
        }
        // Setting the field to null after removal makes later calls, whether from page finish,
        // JavaScript or detach, return early.
        mLoading.clearAnimation();
        removeView(mLoading);
        mLoading = null;

    }

    @Override
    protected void onDetached() {
        hideLoading();
        // The bridge is removed before the WebView is destroyed, and the field takes whatever
        // KGTools.destroyWebView returns; destroy_window is reported last.
        mWebView.removeJavascriptInterface("JsHandler");
        mWebView = KGTools.destroyWebView(this, mWebView);
        callbackSdkData("destroy_window");
    }

    private void clickClose(View v) {
        // The window is closed first, then the callback is told about the click.
        closeCurrentWindow();
        callbackSdkData("click_close_window");
    }

    // 加载出错时显示默认错误页
    private void loadFailed(WebView webView) {
        // Stops the failed load, then posts a load of the local default error page; that page's
        // refresh link is caught in overrideUrlLoading to retry mOpenUrl.
        hideLoading();
        try {
            webView.stopLoading();
        } catch (Throwable e) {
            Log.w("sdk-log-WebView", "WebViewClient.onReceivedError", e);
        }
        webView.post(() -> webView.loadUrl(KGLocalHtmlUtil.defErrorHtmlPath(webView)));
        callbackSdkData("load_failed");
    }


    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                KGLog.d("sdk-log-WebView", "SdkWebView.onPageFinished: " + url);
                hideLoading();

                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any error reported through this callback swaps the page for the error page and
                // sends load_failed.
                loadFailed(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri.toString();

                if (overrideUrlLoading(view, uri, url)) {
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
                // Only this exact URL is intercepted and reloads the original page; every other
                // URL falls through to the default WebViewClient handling.
                if ("local://sdk.default.html/error/refresh".equals(url)) {
                    view.loadUrl(mOpenUrl);
                    return true;
                }
                return false;
            }

            /**
             * 渲染进程结束时不让应用崩溃
             */
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The dead WebView is not used again: closing the window destroys it.
                closeCurrentWindow();
                // Returning false here would let the system end the app; true marks the lost
                // renderer as handled.
                return true;
            }

        };
    }

    private static class JsInterface {

        private final DataCallback mCallback;

        private JsInterface(DataCallback callback) {
            mCallback = callback;
        }

        @JavascriptInterface
        public void callSdk(String cmd) {
            // mCallback is always the handleJSEvents reference passed in the constructor. The page
            // calls in on the WebView's bridge thread, and the events touch views.
            ThreadUtil.runOnUI(() -> mCallback.onPostData(cmd));
        }

    }

    /**
     * Other page events reach the caller wrapped, so "pay_ok" becomes
     * {"from":"js","data":"pay_ok"}; nothing is sent when no callback was given.
     */
    private void callbackJsData(String eventStr) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "from", "js");
        JsonUtil.put(json, "data", eventStr);
        if (mCallback != null) {
            mCallback.onPostData(json.toString());
        }
    }

    /**
     * Window events use the shape {"from":"sdk","cmd":...}, with cmd one of load_failed,
     * click_close_window or destroy_window.
     */
    private void callbackSdkData(String cmd) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "from", "sdk");
        JsonUtil.put(json, "cmd", cmd);
        if (mCallback != null) {
            mCallback.onPostData(json.toString());
        }
    }

    /**
     * 以 1280x720 为基准计算缩放比例
     *
     * @return 缩放比例
     */
    @Override
    public float calculateScale() {
        return UIUtil.calculateScale(new int[]{1280, 720});
    }

    /**
     * 当前容器中使用的比例值
     *
     * @return 比例值
     */
    @Override
    public float currentScale() {
        return SCALE;
    }

    /**
     * 使用当前比例值，重新计算合适的布局参数
     *
     * @param size 需要计算的尺寸
     * @return 计算后的尺寸
     */
    @Override
    public int realSize(float size) {
        // The cast truncates toward zero, so 10 at a scale of 0.75 gives 7.5 and becomes 7.
        return (int) (size * SCALE);
    }

    @Override
    public float realSizeF(float size) {
        // Same scaling without truncation, for callers that need fractional pixel values.
        return size * SCALE;
    }

}
