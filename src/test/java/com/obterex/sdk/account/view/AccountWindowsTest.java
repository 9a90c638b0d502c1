/*
 * Checks the account windows the wrapper opens (the user center, the account manager and the email
 * login window) by sending wrapper calls plus window.tap and window.type commands through a Host,
 * then reading the recorded messages. host.window gives the open window for a view class, and its
 * parts are found by tag. A null window means that view has closed. Each test starts logged out.
 */
package com.obterex.sdk.account.view;

import android.widget.TextView;

import com.lorlabex.tools.widget.KGViewGroup;
import com.obterex.example.Host;
import com.obterex.sdk.account.dwcn.AccountManager;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountWindowsTest {

    private Host host;

    @Before
    public void openSession() throws Exception {
        host = new Host();
        ObterexAccountWrapper.setGameObject("Account");
        ObterexAccountWrapper.openSession();
        host.settle();
        assertEquals("Account.OnAccountOpenSession {\"is_logged_in\":false}", host.last());
    }

    @After
    public void stop() {
        // Closing the group before stopping the server keeps a window that a test leaves open from
        // reaching the next test.
        KGViewGroup.closeGroup(AccountManager.WINDOW_GROUP);
        host.server.stop();
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            // Lines go to the host as written, so wrapper calls here spell out the
            // ObterexAccountWrapper. prefix.
            host.run(line);
            host.settle();
        }
    }

    /**
     * A back of 0 is the newest message and 1 the one before it.
     */
    private JSONObject last(int back, String method) throws Exception {
        String m = host.messages.get(host.messages.size() - 1 - back);
        assertTrue(m, m.startsWith("Account." + method + " "));
        return new JSONObject(m.substring(m.indexOf(' ') + 1));
    }

    @Test
    public void userCenterShowsTheSessionAndBinds() throws Exception {
        run("ObterexAccountWrapper.login 0", "ObterexAccountWrapper.showUserCenter");
        String fpid = last(0, "OnAccountLoginSuccess").getString("fpid");
        KGViewGroup window = host.window(UserCenterView.class);
        // The view tagged account_info shows the fpid of the login that came first.
        assertTrue(((TextView) window.findViewWithTag("account_info")).getText().toString().contains("fpid: " + fpid));
        for (String tag : new String[]{"bind_email", "bind_twitter", "bind_gp"}) {
            assertNotNull(tag, window.findViewWithTag(tag));
        }
        // Closing reports the session's fpid and removes the window.
        run("window.tap close");
        assertEquals(fpid, last(0, "OnAccountCloseUserCenter").getString("fpid"));
        assertNull(host.window(UserCenterView.class));
        // A bind with no arguments must reopen the user center, because its buttons are tapped
        // next and it is still open at the end. The Twitter user is scripted before the tap.
        run("ObterexAccountWrapper.bind", "twitter.account 9001 alice", "window.tap bind_twitter");
        assertEquals("twitter:9001", last(0, "OnAccountBindAccountSuccess").getString("sns_id"));
        // The bind uses the email and password typed into the fields with those tags.
        run("window.type email me@example.com", "window.type password pw", "window.tap bind_email");
        assertEquals("Email", last(0, "OnAccountBindAccountSuccess").getString("account_type"));
        assertNotNull(host.window(UserCenterView.class)); // a bind leaves the window open
    }

    @Test
    public void accountManagerListsAndSwitchesLorlaBexAccounts() throws Exception {
        run("ObterexAccountWrapper.login 0", "ObterexAccountWrapper.showAccountManagerView");
        // An account with no LorlaBex accounts shows the view tagged empty.
        assertNotNull(host.window(AccountManagerView.class).findViewWithTag("empty"));
        run("window.tap close",
                "ObterexAccountWrapper.bind 7 {\"uid\":\"7001\",\"token\":\"kg\",\"name\":\"Hero\",\"level\":\"3\"}");
        String fpid = last(0, "OnAccountBindAccountSuccess").getString("fpid");
        // The new express account moves the session to another fpid, so tapping the entry below is
        // a real switch back.
        run("ObterexAccountWrapper.createNewExpressAccount", "ObterexAccountWrapper.showAccountManagerView");
        assertNull(host.window(AccountManagerView.class).findViewWithTag("empty"));
        // Entries are tagged account_ followed by the uid.
        run("window.tap account_7001");
        // The whole callback is compared as text, so it may carry no other key.
        assertEquals("{\"action\":\"switch_role\",\"success\":true}", last(1, "OnAccountManagerCallback").toString());
        assertEquals("kg:7001", last(0, "OnAccountLoginSuccess").getString("sns_id"));
        assertEquals(fpid, last(0, "OnAccountLoginSuccess").getString("fpid"));
        assertNull(host.window(AccountManagerView.class));
    }

    @Test
    public void fpLoginWindowRetriesAndCancels() throws Exception {
        // Registering also logs in, which gives the fpid that the window's login must reach.
        run("ObterexAccountWrapper.registerWithEmail player@example.com secret");
        String fpid = last(0, "OnAccountLoginSuccess").getString("fpid");
        run("ObterexAccountWrapper.loginWithFPWindow", "window.type email player@example.com",
                "window.type password wrong", "window.tap login");
        // A wrong password reports 1021 and leaves the window open for another try.
        assertEquals(1021, last(0, "OnAccountLoginError").getInt("code"));
        assertNotNull(host.window(FPLoginView.class));
        // The count before the retry, so the test can check that exactly one message follows.
        int seen = host.messages.size();
        run("window.type password secret", "window.tap login");
        // Success from this window comes as a social auth success carrying the registered fpid.
        assertEquals(fpid, last(0, "OnSocialAuthSuccessCallback").getString("fpid"));
        assertEquals(seen + 1, host.messages.size()); // neither a login success nor a cancel besides
        assertNull(host.window(FPLoginView.class));
        run("ObterexAccountWrapper.loginWithFPWindow", "window.tap close");
        // Closing the window without logging in reports 1027 as a login error.
        assertEquals(1027, last(0, "OnAccountLoginError").getInt("code"));
    }
}
