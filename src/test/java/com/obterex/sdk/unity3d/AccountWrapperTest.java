/*
 * Calls the static ObterexAccountWrapper methods directly against a Host and checks the messages
 * they send back. It covers session opening, express, email and U8 logins, logout, session
 * cleaning, session key refresh and the request signature. Each test begins with a fresh Host and
 * an open session that nobody is logged in to. last settles the host before reading, so it sees
 * the reply to the call just made. Some tests also read the stored session through
 * LocalStorageUtils to check what it keeps.
 */
package com.obterex.sdk.unity3d;

import com.obterex.example.Host;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static com.obterex.sdk.unity3d.ObterexAccountWrapper.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AccountWrapperTest {

    private Host host;

    @Before
    public void open() throws Exception {
        host = new Host();
        setGameObject("Account");
        openSession();
        host.settle();
        // This checks the very first message, so nothing may come before the open-session reply.
        assertEquals("Account.OnAccountOpenSession {\"is_logged_in\":false}", host.messages.get(0));
    }

    @After
    public void stop() {
        host.server.stop();
    }

    /**
     * Settles, checks the last message's method and returns its payload as JSON.
     */
    private JSONObject last(String method) throws Exception {
        host.settle();
        String msg = host.last();
        // On a mismatch, the failure text shows the whole message list.
        assertTrue(host.messages.toString(), msg.startsWith("Account." + method + " "));
        return new JSONObject(msg.substring(msg.indexOf(' ') + 1));
    }

    private JSONObject loginExpress() throws Exception {
        login(0);
        return last("OnAccountLoginSuccess");
    }

    /**
     * A failed open sends is_logged_in false and an error_msg that is itself JSON text holding the
     * code.
     */
    private int errorCode(JSONObject openResult) throws Exception {
        assertFalse(openResult.getBoolean("is_logged_in"));
        return new JSONObject(openResult.getString("error_msg")).getInt("code");
    }

    @Test
    public void openSessionTokenLoginAndInvalidTokenRelogin() throws Exception {
        String fpid = loginExpress().getString("fpid");
        // With a valid stored token, opening again reports logged in.
        openSession();
        assertTrue(last("OnAccountOpenSession").getBoolean("is_logged_in"));

        // With a bad token, openSession logs out and then logs in again as express with the same
        // fpid.
        ObterexSession.getInstance().setAuthToken("bad");
        int from = host.messages.size();
        openSession();
        JSONObject relogin = last("OnAccountLoginSuccess");
        assertEquals("Account.OnAccountLogout ", host.messages.get(from));
        // Exactly two messages follow: the logout and the relogin.
        assertEquals(from + 2, host.messages.size());
        assertEquals(fpid, relogin.getString("fpid"));
        assertEquals("Express", relogin.getString("account_type"));
        assertTrue(isUserLoggedIn());
    }

    @Test
    public void globalAndCNSessionReportErrors() throws Exception {
        // Nobody has logged in yet, so the global open fails with 1000.
        openGlobalSession();
        assertEquals(1000, errorCode(last("OnAccountOpenSession")));

        loginExpress();
        openGlobalSession();
        assertTrue(last("OnAccountOpenSession").getBoolean("is_logged_in"));
        openCNSession();
        assertTrue(last("OnAccountOpenSession").getBoolean("is_logged_in"));

        // Unlike openSession, the CN open answers a bad token only with 1004 and leaves the user
        // logged out.
        ObterexSession.getInstance().setAuthToken("bad");
        int from = host.messages.size();
        openCNSession();
        assertEquals(1004, errorCode(last("OnAccountOpenSession")));
        assertEquals(from + 1, host.messages.size()); // no logout, no new login
        assertFalse(isUserLoggedIn());
    }

    @Test
    public void expressLoginAndNewAccounts() throws Exception {
        // A login with no type acts as express. The later type-0 login returns the same fpid, now
        // with is_new_user "0".
        login();
        JSONObject first = last("OnAccountLoginSuccess");
        assertEquals("1", first.getString("is_new_user"));
        JSONObject again = loginExpress();
        assertEquals(first.getString("fpid"), again.getString("fpid"));
        assertEquals("0", again.getString("is_new_user"));

        String fpid = first.getString("fpid");
        Set<String> fpids = new HashSet<>();
        fpids.add(fpid);
        // Each create variant, with or without an fpid, ids, keys, platform and app, must give a
        // new account.
        Runnable[] creations = {
                ObterexAccountWrapper::createNewExpressAccount,
                () -> createNewExpressAccount("id-1", "key-1"),
                () -> createNewExpressAccount(fpid, "id-1", "key-1", "google", "app-1"),
                ObterexAccountWrapper::createNewAccountInFp,
                () -> createNewAccountInFp(fpid, "id-1", "key-1", "google", "app-1"),
        };
        for (Runnable create : creations) {
            create.run();
            JSONObject created = last("OnAccountLoginSuccess");
            // Set.add returns false for a repeat, so each fpid must differ from the express one
            // and from every earlier creation.
            assertTrue(created.toString(), fpids.add(created.getString("fpid")));
            assertEquals("1", created.getString("is_new_user"));
        }
    }

    @Test
    public void emailRegisterLoginErrorsAndPasswordReset() throws Exception {
        registerWithEmail("p@example.com", "secret");
        String fpid = last("OnAccountLoginSuccess").getString("fpid");

        // A wrong password gives 1021 and leaves nobody logged in. An empty password gives 1023,
        // and registering the same address again gives 1022.
        loginWithEmail("p@example.com", "wrong");
        assertEquals(1021, last("OnAccountLoginError").getInt("code"));
        assertFalse(isUserLoggedIn());
        loginWithEmail("p@example.com", "");
        assertEquals(1023, last("OnAccountLoginError").getInt("code"));
        registerWithEmail("p@example.com", "other");
        assertEquals(1022, last("OnAccountLoginError").getInt("code"));

        // The right password returns to the registered account, now of type Email.
        loginWithEmail("p@example.com", "secret");
        JSONObject session = last("OnAccountLoginSuccess");
        assertEquals(fpid, session.getString("fpid"));
        assertEquals("Email", session.getString("account_type"));

        resetPassword("p@example.com");
        assertEquals("p@example.com", last("OnAccountResetPasswordSuccess").getString("email"));
        // An unknown address fails the reset with 1021, the same code a wrong password gets.
        resetPassword("nobody@example.com");
        assertEquals(1021, last("OnAccountResetPasswordError").getInt("code"));
    }

    @Test
    public void logoutCleanSessionAndSocialInfo() throws Exception {
        loginExpress();
        // An express account has no social info, so the payload is the bare word error.
        getCurrentUserSocialInfo();
        host.settle();
        assertEquals("Account.OnGetCurrentUserSocialInfo error", host.last());

        logout();
        host.settle();
        assertEquals("Account.OnAccountLogout ", host.last());
        assertFalse(isUserLoggedIn());
        // Logout keeps the stored session object but clears its auth token.
        assertNull(((ObterexSession) LocalStorageUtils.readObject("session")).getAuthToken());
        openSession();
        assertFalse(last("OnAccountOpenSession").getBoolean("is_logged_in"));

        loginExpress();
        // cleanSession likewise leaves the next open logged out.
        cleanSession();
        host.settle();
        openSession();
        assertFalse(last("OnAccountOpenSession").getBoolean("is_logged_in"));
        assertFalse(isUserLoggedIn());
    }

    @Test
    public void refreshSessionKey() throws Exception {
        // Without a login, the refresh fails with 1003.
        ObterexAccountWrapper.refreshSessionKey();
        assertEquals(1003, last("OnRefreshSessionKeyErrorCallback").getInt("code"));

        JSONObject session = loginExpress();
        ObterexAccountWrapper.refreshSessionKey();
        JSONObject refreshed = last("OnRefreshSessionKeySuccessCallback");
        assertEquals(session.getString("fpid"), refreshed.getString("fpid"));
        // The fpid stays the same but the key changes, and the session still opens afterwards.
        assertNotEquals(session.getString("session_key"), refreshed.getString("session_key"));
        openSession();
        assertTrue(last("OnAccountOpenSession").getBoolean("is_logged_in"));
    }

    @Test
    public void storedSessionSurvivesRestart() throws Exception {
        String fpid = loginExpress().getString("fpid");
        ObterexSession stored = (ObterexSession) LocalStorageUtils.readObject("session");
        assertEquals(fpid, stored.getFpid());

        ObterexAccountWrapper.refreshSessionKey();
        String key = last("OnRefreshSessionKeySuccessCallback").getString("session_key");
        // The stored auth token becomes the refreshed session key.
        assertEquals(key, ((ObterexSession) LocalStorageUtils.readObject("session")).getAuthToken());

        cleanSession();
        host.settle();
        // Like logout, cleanSession leaves the stored object in place with a null token.
        assertNull(((ObterexSession) LocalStorageUtils.readObject("session")).getAuthToken());
    }

    @Test
    public void loginWithU8IsSigned() throws Exception {
        loginWithU8("u8-app", "555", "u8-token");
        JSONObject first = last("OnAccountLoginSuccess");
        // The reply holds exactly three keys, session_key and is_new_user among them.
        assertEquals(3, first.length());
        assertEquals("1", first.getString("is_new_user"));
        assertTrue(first.has("session_key"));
        loginWithU8("u8-app", "555", "u8-token");
        JSONObject again = last("OnAccountLoginSuccess");
        assertEquals(first.getString("fpid"), again.getString("fpid"));
        assertEquals("0", again.getString("is_new_user"));

        // LinkedHashMap keeps insertion order. The expected value shows that the pairs are joined
        // as "b=2&a=x y", in that order, unsorted and with the space left as it is. The result is
        // then "FP ", the game id, a colon, and the HMAC-SHA256 of that text under the game key.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("b", "2");
        params.put("a", "x y");
        assertEquals("FP " + Host.GAME_ID + ":" + DeviceUtils.encryptHmacSha256("b=2&a=x y", Host.GAME_KEY),
                makeSignatureV3(params));

        // Changing only the game key makes the same U8 login fail with 1024.
        ContextUtils.setGame(Host.GAME_ID, "other-key");
        loginWithU8("u8-app", "555", "u8-token");
        assertEquals(1024, last("OnAccountLoginError").getInt("code"));
    }
}
