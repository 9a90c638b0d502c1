/*
 * Robolectric tests of the web view bridge and the Unity data bridge, driven through a Host
 * harness. Judging by the assertions, Host records messages as "object.method payload" strings in
 * host.messages, runs scripted page or tap actions with host.run, and drains pending work with
 * host.settle. Each test opens windows or pushes data, settles, then checks the shown views, the
 * loaded URL and the exact messages.
 */
package com.lorlabex.tools;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lorlabex.tools.unity.KGUnityHelper;
import com.lorlabex.tools.unity.UnityBridge;
import com.lorlabex.tools.webview.SdkWebView;
import com.lorlabex.tools.webview.bridge.WebViewBridge;
import com.lorlabex.tools.widget.KGViewGroup;
import com.obterex.example.Host;
import com.obterex.sdk.account.view.AccountManagerView;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebAndDataBridgeTest {

    /**
     * The page every web test opens; after a failed load, the tests check that this URL is loaded
     * again.
     */
    private static final String URL = "https://example.com/page";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        // Closes any web window left open, and lets the close finish before the host's server
        // stops, so no window carries into the next test.
        WebViewBridge.closeWindow();
        host.settle();
        host.server.stop();
    }

    /**
     * Looks only at the direct children of the open SdkWebView window, so the web view, loading
     * cover and close image must be added straight to it. Returns null when nothing matches.
     */
    private View find(Predicate<View> p) {
        KGViewGroup w = host.window(SdkWebView.class);
        for (int i = 0; i < w.getChildCount(); i++) {
            if (p.test(w.getChildAt(i))) {
                return w.getChildAt(i);
            }
        }
        return null;
    }

    private WebView web() {
        return (WebView) find(v -> v instanceof WebView);
    }

    private View loading() {
        // The loading cover is found by exact class View, so subclasses such as ImageView or
        // WebView never match.
        return find(v -> v.getClass() == View.class);
    }

    private String lastUrl() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    private static String sdk(String cmd) {
        // The message the SDK sends about itself; for example, sdk("load_failed") gives Web.OnWeb
        // {"from":"sdk","cmd":"load_failed"}.
        return "Web.OnWeb {\"from\":\"sdk\",\"cmd\":\"" + cmd + "\"}";
    }

    private void open(String ext, String go, String func) throws Exception {
        // ext carries the JSON options, and go and func name the receiver of the messages.
        // Settling lets the window appear before the checks run.
        WebViewBridge.openUrl(URL, ext, go, func);
        host.settle();
    }

    @Test
    public void openUrlShowsPageLoadingAndCloseAndReportsPageCallsAndCloseTap() throws Exception {
        open("{\"show_loading\":1}", "Web", "OnWeb");
        assertEquals(URL, lastUrl());
        assertNotNull(loading().getBackground()); // the placeholder images from the assets
        assertNotNull(((ImageView) find(v -> v instanceof ImageView)).getDrawable());
        host.run("page.callSdk hello"); // on the WebView's bridge thread, as a page calls
        host.settle();
        assertEquals("Web.OnWeb {\"from\":\"js\",\"data\":\"hello\"}", host.last());
        host.run("page.callSdk close_loading");
        host.settle();
        // The page's close_loading command removes the cover from the window.
        assertNull(loading());
        host.run("webview.tapClose");
        host.settle();
        assertNull(host.window(SdkWebView.class));
        // Three messages in all: the page's hello, then click_close_window and destroy_window from
        // the tap. containsAll leaves the order of the last two unchecked.
        assertEquals(3, host.messages.size());
        assertTrue(host.messages.containsAll(List.of(sdk("click_close_window"), sdk("destroy_window"))));
    }

    @Test
    public void loadFailureShowsErrorPageAndRefreshReloadAndCloseFromThePage() throws Exception {
        open("{\"show_loading\":1}", "Web", "OnWeb");
        host.run("page.failed");
        host.settle();
        assertEquals(sdk("load_failed"), host.last());
        assertNull(loading());
        // A failed load swaps the page for an error page from the app's assets.
        assertTrue(lastUrl().startsWith("file:///android_asset/"));
        assertFalse(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "https://example.com/other"));
        assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "local://sdk.default.html/error/refresh"));
        assertEquals(URL, lastUrl());
        // A second failure followed by the page's reload_page command again brings back URL.
        host.run("page.failed");
        host.run("page.callSdk reload_page");
        host.settle();
        assertEquals(URL, lastUrl());
        host.run("page.callSdk close_webview");
        host.settle();
        assertNull(host.window(SdkWebView.class));
        assertEquals(sdk("destroy_window"), host.last());
    }

    @Test
    public void callbackOnlyWithGoAndFuncAndShowCloseZeroHasNoCloseButton() throws Exception {
        // With an empty go or an empty func, nothing reaches Unity. Only the last pass, where both
        // are set, adds its three messages, and the final check expects exactly those.
        for (String[] target : new String[][]{{"", "OnWeb"}, {"Web", ""}, {"Web", "OnWeb"}}) {
            // show_close set to 0 leaves out the close image.
            open("{\"show_close\":0}", target[0], target[1]);
            assertNull(find(v -> v instanceof ImageView));
            host.run("page.callSdk hello");
            host.settle();
            host.run("page.failed");
            // Closing from code, not by a tap, still sends destroy_window when a target is set.
            WebViewBridge.closeWindow();
            host.settle();
            assertNull(host.window(SdkWebView.class));
        }
        assertEquals(List.of("Web.OnWeb {\"from\":\"js\",\"data\":\"hello\"}", sdk("load_failed"),
                sdk("destroy_window")), host.messages);
    }

    @Test
    public void dataIsCachedUntilRegisteredThenSentAtOnce() throws Exception {
        // No handler is registered yet, so the updates are held, the later coins value replacing
        // the earlier: coins ends at 11.
        KGUnityHelper.updateData("coins", "10");
        KGUnityHelper.updateData("coins", "11");
        KGUnityHelper.updateData("gems", "5");
        host.settle();
        assertTrue(host.messages.isEmpty());
        // Registering for "coins" sends the held coins value at once; gems is not sent because the
        // handler names only coins.
        UnityBridge.setUpdateNativeDataHandler("Data", "OnData", "coins");
        host.settle();
        assertEquals(List.of("Data.OnData {\"callback_key\":\"coins\",\"coins\":\"11\"}"), host.messages);
        KGUnityHelper.updateData("coins", "12");
        KGUnityHelper.updateData("gems", "6");
        host.settle();
        // After registration, each coins update is sent straight away (12 here), while the gems
        // update is not.
        assertEquals("Data.OnData {\"callback_key\":\"coins\",\"coins\":\"12\"}", host.last());
        KGUnityHelper.sendToUnity("Data", "OnNotice", "hello");
        // sendToUnity delivers "object.method message" at once; its entry follows the two data
        // messages, from index 2 on.
        assertEquals(List.of("Data.OnNotice hello"), host.messages.subList(2, host.messages.size()));
    }

    /** Unity calls the bridges from its own thread; each reaches Android's main thread. */
    @Test
    public void bridgesCalledFromUnitysThreadRunOnTheMainThread() throws Exception {
        List<Boolean> onMain = new ArrayList<>();
        // Records, for every message that reaches Unity, whether it arrived on the main looper;
        // checked at the end.
        UnityPlayer.addMessageListener((go, method, message) -> onMain.add(Looper.getMainLooper().isCurrentThread()));
        // Held until the handler for "stars" is registered later from a Unity-side thread, which
        // then sends it.
        KGUnityHelper.updateData("stars", "10");
        onUnityThread(() -> WebViewBridge.openUrl(URL, "{}", "Web", "OnWeb"));
        onUnityThread(ObterexAccountWrapper::showAccountManagerView);
        host.settle();
        assertNotNull(host.window(SdkWebView.class));
        assertNotNull(host.window(AccountManagerView.class));
        onUnityThread(WebViewBridge::closeWindow);
        onUnityThread(() -> UnityBridge.setUpdateNativeDataHandler("Data", "OnData", "stars"));
        host.settle();
        assertNull(host.window(SdkWebView.class));
        assertEquals(List.of(sdk("destroy_window"), "Data.OnData {\"callback_key\":\"stars\",\"stars\":\"10\"}"), host.messages);
        // No message reached Unity off the main thread.
        assertFalse(onMain.contains(false));
    }

    private static void onUnityThread(Runnable call) throws Exception {
        // get waits for the thread to finish and rethrows anything the call threw, wrapped in
        // ExecutionException, so a failure fails the test.
        FutureTask<Void> task = new FutureTask<>(call, null);
        new Thread(task).start();
        task.get();
    }

    @Test
    public void everyModuleVersionLogsItsNameAndVersion() throws Exception {
        // Package names whose Version and BuildConfig classes are loaded by reflection.
        for (String module : new String[]{"dw.sdk.account", "dw.sdk.social.facebook", "dw.sdk.unity.wrapper",
                "kg.sdk.market.ad_union.base", "kg.sdk.market.ad_union.tiktok", "kg.sdk.obterex_account.role",
                "kg.sdk.obterex_account.role.res", "kg.sdk.privacy"}) {
            int before = ShadowLog.getLogsForTag("sdk-log-version").size();
            // print is static, hence the null receiver. Each call must add exactly one line under
            // the "sdk-log-version" tag.
            Class.forName(module + ".Version").getMethod("print").invoke(null);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("sdk-log-version");
            assertEquals(module, before + 1, logs.size());
            Class<?> config = Class.forName(module + ".BuildConfig");
            String line = logs.get(before).msg;
            // The new line must start with "module: <SDK_NAME>; sdkVersion: <SDK_VERSION>;" as
            // read from that module's BuildConfig; anything after may vary.
            assertTrue(line, line.startsWith("module: " + config.getField("SDK_NAME").get(null) + "; sdkVersion: "
                    + config.getField("SDK_VERSION").get(null) + ";"));
        }
    }
}
