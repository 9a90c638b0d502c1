/*
 * Plays Unity's side of the SDK in a Robolectric run. The constructor starts a PassportServer,
 * builds an activity, collects every UnityPlayer message into messages, resets the session and
 * installs ObterexSdk against the server's endpoint. run handles one call line, either acting for
 * the device and user or invoking a static method through call. settle must follow each run, as
 * the SDK answers on the main looper and on Volley threads; only then does messages hold that
 * line's output.
 */
package com.obterex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.lorlabex.sharesdk.KGShareSDK;
import com.lorlabex.tools.webview.SdkWebView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.NetworkUtils;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import passport.PassportServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Unity's part, and no more: starts the passport stand-in, creates the game's activity, installs
 * the SDK, runs call lines and collects what the SDK sends to Unity as "gameObject.method message".
 */
public final class Host {

    public static final String GAME_ID = "1001";
    public static final String GAME_KEY = "example-game-key";

    /**
     * A short class name in a call line becomes the entry that ends in a dot and that name; a name
     * matching none is loaded as written, so it must then be a full class name.
     */
    private static final String[] BRIDGES = {
            "com.obterex.sdk.unity3d.ObterexAccountWrapper",
            "com.lorlabex.tools.webview.bridge.WebViewBridge",
            "com.lorlabex.tools.unity.KGUnityHelper",
            "com.lorlabex.tools.unity.UnityBridge",
    };

    /**
     * Holds "gameObject.method message" for each Unity message and "(returns) value" for each
     * non-void call, for the Host's whole life; callers note its size before a line to print only
     * what follows.
     */
    public final List<String> messages = new ArrayList<>();
    public final Activity activity;
    public final PassportServer server;
    /**
     * Cursor into ShadowLog's list for the version tag, moved forward by versionLogs so each line
     * is returned once.
     */
    private int printedLogs;

    /**
     * A fresh game start with no stored session, against a new passport stand-in.
     */
    public Host() throws Exception {
        server = PassportServer.start(GAME_ID, GAME_KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.addMessageListener((go, method, message) -> messages.add(go + "." + method + " " + message));
        // The session singleton can outlive an earlier Host in the same JVM, so its fpid, token
        // and state are reset to start logged out; a null instance leaves nothing to reset.
        ObterexSession session = ObterexSession.getInstance();
        if (session != null) {
            session.setFpid(null);
            session.setAuthToken(null);
            session.setState(ObterexSession.State.Closed);
        }
        ObterexSdk.install(activity, GAME_ID, GAME_KEY, "{\"passport_endpoint\":\"" + server.endpoint() + "\","
                + "\"session_refreshable\":true,\"use_ui_account\":true,"
                + "\"social\":{\"twitter\":{},\"gp\":{\"client_id\":\"example-client.apps\"}}}");
    }

    /**
     * Runs the main looper until no request of the SDK is in flight and the looper stays idle.
     */
    public void settle() throws Exception {
        // quietSince restarts whenever work is seen, so settle returns only after more than 50 ms
        // of idle looper with no request in flight, or throws after 25 s. A request taking 200 ms
        // keeps restarting it; idle() then runs the posted response, and 50 quiet ms later settle
        // returns.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 25000;
        while (System.currentTimeMillis() < deadline) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            } else if (requestsInFlight() > 0) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 50) {
                return;
            }
            Thread.sleep(5);
        }
        throw new IllegalStateException("the SDK did not settle");
    }

    /**
     * The requests on the SDK's Volley queue that are not finished (delivered) yet.
     */
    private static int requestsInFlight() throws Exception {
        Field queueField = NetworkUtils.class.getDeclaredField("requestQueue");
        queueField.setAccessible(true);
        Object queue = queueField.get(null);
        if (queue == null) {
            return 0;
        }
        // Volley's private set of current requests; its size is read under the set's lock, which
        // Volley's threads also hold while changing it.
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> requests = (Set<?>) current.get(queue);
        synchronized (requests) {
            return requests.size();
        }
    }

    /**
     * The last message sent to Unity, or null.
     */
    public String last() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * One call line: "ClassName.method arg1 arg2" (a static method of a Unity bridge, or of a class
     * named in full), or a host line. "" stands for an empty argument.
     */
    public void run(String line) throws Exception {
        // Splitting on whitespace means an argument can't hold spaces; a bare "" token becomes the
        // empty string, so Foo.bar "" 3 gives args {"", "3"}.
        String[] words = line.trim().split("\\s+");
        String[] args = new String[words.length - 1];
        for (int i = 1; i < words.length; i++) {
            args[i - 1] = "\"\"".equals(words[i]) ? "" : words[i];
        }
        switch (words[0]) {
            case "twitter.account": // userId screenName: who signs in on Twitter from now on
                KGShareSDK.getInstance().setSignInAccount("twitter", args[0], args[1]);
                break;
            case "twitter.cancel":
                KGShareSDK.getInstance().setSignInAccount("twitter", null, null);
                break;
            case "google.signin": // id name email: the Google sign-in activity's answer
                // Needs an earlier line to have made the SDK start an activity for result; that
                // request is consumed and answered with RESULT_OK under its own request code, so
                // ObterexSdk routes it back, with its intent copied and the extras added.
                ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
                ObterexSdk.onActivityResult(signIn.requestCode, Activity.RESULT_OK, new Intent(signIn.intent)
                        .putExtra(GoogleSignInApi.EXTRA_ID, args[0]).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, args[1])
                        .putExtra(GoogleSignInApi.EXTRA_EMAIL, args[2]));
                break;
            case "google.cancel": // the user backs out of the Google sign-in activity
                ObterexSdk.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
                break;
            case "page.callSdk": // cmd: the page calls JsHandler.callSdk(cmd), on the WebView's bridge thread
                Object js = shadowOf(webView()).getJavascriptInterface("JsHandler");
                Method callSdk = js.getClass().getMethod("callSdk", String.class);
                callSdk.setAccessible(true);
                // A new thread named JavaBridge keeps the call off the main looper, as a page's
                // call would be; get() waits and rethrows its failure wrapped in
                // ExecutionException, and whatever it posts to the main looper runs in settle.
                FutureTask<Object> bridge = new FutureTask<>(() -> callSdk.invoke(js, args[0]));
                new Thread(bridge, "JavaBridge").start();
                bridge.get();
                break;
            case "page.finished":
                shadowOf(webView()).getWebViewClient().onPageFinished(webView(), webView().getUrl());
                break;
            case "page.failed":
                // -2 is WebViewClient.ERROR_HOST_LOOKUP.
                shadowOf(webView()).getWebViewClient().onReceivedError(webView(), -2, "failed", webView().getUrl());
                break;
            case "webview.tapClose":
                for (int i = 0; i < window(SdkWebView.class).getChildCount(); i++) {
                    if (window(SdkWebView.class).getChildAt(i) instanceof ImageView) {
                        window(SdkWebView.class).getChildAt(i).performClick();
                        break;
                    }
                }
                break;
            case "window.type": // tag text: types into the field of an open window
                ((TextView) view(args[0])).setText(args.length > 1 ? args[1] : "");
                break;
            case "window.tap": // tag: taps the view of an open window
                view(args[0]).performClick();
                break;
            default:
                call(words[0], args);
        }
    }

    private void call(String name, String[] args) throws Exception {
        // Splits at the last dot: UnityBridge.setUpdateNativeDataHandler gives UnityBridge, which
        // the loop widens to its full name, while a.b.C.m keeps a.b.C; the leading dot in the
        // match stops Bridge from matching UnityBridge.
        int dot = name.lastIndexOf('.');
        String className = name.substring(0, dot);
        for (String bridge : BRIDGES) {
            if (bridge.endsWith("." + className)) {
                className = bridge;
            }
        }
        // Takes the first public method, inherited ones included, with this name and argument
        // count, in getMethods order, which Java leaves unspecified; the null target below needs a
        // static method.
        for (Method method : Class.forName(className).getMethods()) {
            if (method.getName().equals(name.substring(dot + 1)) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // int parameters are parsed, throwing NumberFormatException on non-numbers;
                    // all others get the string as is.
                    values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
                }
                Object result = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    messages.add("(returns) " + result);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no such call: " + name + " with " + args.length + " args");
    }

    /**
     * New lines of the SDK modules' version log.
     */
    public List<String> versionLogs() {
        List<String> lines = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("sdk-log-version");
        for (; printedLogs < logs.size(); printedLogs++) {
            lines.add("(log) " + logs.get(printedLogs).msg);
        }
        return lines;
    }

    /**
     * The open SDK window of this class, or null.
     */
    public KGViewGroup window(Class<? extends KGViewGroup> type) {
        // SDK windows are added by addContentView, so only the content view's direct children are
        // checked, and the first instance of type wins.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return (KGViewGroup) content.getChildAt(i);
            }
        }
        return null;
    }

    private WebView webView() {
        for (int i = 0; i < window(SdkWebView.class).getChildCount(); i++) {
            if (window(SdkWebView.class).getChildAt(i) instanceof WebView) {
                return (WebView) window(SdkWebView.class).getChildAt(i);
            }
        }
        throw new IllegalStateException("no web window is open");
    }

    private View view(String tag) {
        // Searches the whole decor view tree, so a view of any open window counts; with a repeated
        // tag the first one found wins.
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (view == null) {
            throw new IllegalStateException("no open window has a view tagged " + tag);
        }
        return view;
    }
}
