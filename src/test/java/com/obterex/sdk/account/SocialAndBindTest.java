/*
 * Drives the account wrapper through a Host, feeding it text commands and reading back the
 * messages it records, to check social login, social auth, and the binding and unbinding of
 * Twitter, Google, email and LorlaBex accounts. Each message is the game object name, a dot, a
 * method name, a space and a payload. Every test starts from an open session with nobody logged
 * in, and the Host's server is stopped after it. run sends commands one at a time and settles the
 * host after each one. msg and last pick a message counted back from the newest, check its method
 * and parse its payload as JSON.
 */
package com.obterex.sdk.account;

import com.obterex.example.Host;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.googleplus.ObterexGoogleplusHelper;
import com.obterex.sdk.social.googleplus.listeners.OnGoogleplusGetUserDataListener;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocialAndBindTest {

    /**
     * This is a type-7 bind whose JSON names a LorlaBex account, with %s filled by the name. Two
     * binds can therefore share uid 7001 and differ only by name. The bound account then shows up
     * as sns id kg:7001.
     */
    private static final String KG = "bind 7 {\"uid\":\"7001\",\"token\":\"kg\",\"name\":\"%s\",\"level\":\"3\"}";
    /**
     * This is the Google sign-in answer: id g-42, a display name and an email. In each use here it
     * comes after the login 5, bind 5 or socialAuth 5 that asks for it, and the resulting sns id
     * is gp:g-42. The Twitter user is the other way round: it is scripted with twitter.account
     * before the request.
     */
    private static final String GOOGLE = "google.signin g-42 Bob bob@example.com";

    private Host host;

    @Before
    public void openSession() throws Exception {
        host = new Host();
        // This must be set before openSession. Every helper below expects each message to begin
        // with "Account.".
        ObterexAccountWrapper.setGameObject("Account");
        ObterexAccountWrapper.openSession();
        host.settle();
        // This guards the starting state: the stored session, if any, is not logged in.
        assertEquals("Account.OnAccountOpenSession {\"is_logged_in\":false}", host.last());
    }

    @After
    public void stop() {
        host.server.stop();
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            // Lines for the scripted Twitter and Google platforms are passed on unchanged. Any
            // other line is taken as a wrapper call, so "login 11" becomes
            // "ObterexAccountWrapper.login 11".
            host.run(line.startsWith("twitter.") || line.startsWith("google.") ? line : "ObterexAccountWrapper." + line);
            // Settling after each line lets the next command see what the one before produced. For
            // example, login 11 finds the Twitter user that twitter.account set up.
            host.settle();
        }
    }

    /** The message `back` places before the newest, checked to be `method`, as JSON. */
    private JSONObject msg(int back, String method) throws Exception {
        // A back of 0 is the newest message and 1 the one before it. With 10 messages, msg(1, ...)
        // reads index 8.
        String m = host.messages.get(host.messages.size() - 1 - back);
        // The message itself is the failure text, so a mismatch shows what arrived instead.
        assertTrue(m, m.startsWith("Account." + method + " "));
        // The payload is everything after the first space. Method names hold no space, so only the
        // prefix is cut off.
        return new JSONObject(m.substring(m.indexOf(' ') + 1));
    }

    private JSONObject last(String method) throws Exception {
        return msg(0, method);
    }

    @Test
    public void socialLoginsCarryThePlatformIdentity() throws Exception {
        // login 11 signs in with the Twitter user just scripted, as the twitter:9001 sns id shows.
        run("twitter.account 9001 alice", "login 11");
        JSONObject alice = last("OnAccountLoginSuccess");
        assertEquals("twitter:9001", alice.getString("sns_id"));
        assertEquals("alice", alice.getString("sns_name"));
        run("getCurrentUserSocialInfo");
        assertEquals("twitter:9001", last("OnGetCurrentUserSocialInfo").getString("sns_id"));
        assertTrue(last("OnGetCurrentUserSocialInfo").has("created_ts"));
        // login 5 starts the Google sign-in, which GOOGLE then answers. Google identities get the
        // prefix gp: and also carry the email.
        run("login 5", GOOGLE);
        JSONObject bob = last("OnAccountLoginSuccess");
        assertEquals("gp:g-42", bob.getString("sns_id"));
        assertEquals("bob@example.com", bob.getString("email"));
        // Here the platform data arrive as JSON with an empty fpid rather than from a scripted
        // sign-in. They still give a twitter: sns id and the name.
        ObterexAccountWrapper.socialLogin("", "{\"social_type\":\"twitter\",\"user_id\":\"9002\",\"token\":\"t\",\"name\":\"carol\"}");
        host.settle();
        JSONObject carol = last("OnAccountLoginSuccess");
        assertEquals("twitter:9002", carol.getString("sns_id"));
        assertEquals("carol", carol.getString("sns_name"));
        // An fpid given to socialLogin is sent along: the new platform joins that account.
        ObterexAccountWrapper.socialLogin(bob.getString("fpid"), "{\"social_type\":\"twitter\",\"user_id\":\"9003\",\"token\":\"t\"}");
        host.settle();
        assertEquals(bob.getString("fpid"), last("OnAccountLoginSuccess").getString("fpid"));
        // The Twitter user is still scripted as 9001, so switching with type 11 returns the
        // session to the first account's fpid.
        run("switchAccount 11");
        // msg(1) is the manager callback sent just before the login success.
        assertEquals("switch_social_account", msg(1, "OnAccountManagerCallback").getString("action"));
        assertEquals(alice.getString("fpid"), last("OnAccountLoginSuccess").getString("fpid"));
        run("unbind 11", "getCurrentUserSocialInfo"); // no social account is left
        // With no social account, the payload is the bare word error rather than JSON, so the
        // whole message is compared.
        assertEquals("Account.OnGetCurrentUserSocialInfo error", host.last());
    }

    @Test
    public void failedSignInsReportTheirErrorAndKeepTheSession() throws Exception {
        // twitter.cancel makes the scripted Twitter sign-in fail. The switch then reports 1019,
        // while the express session from login 0 stays.
        run("login 0", "twitter.cancel", "switchAccount 11");
        assertEquals(1019, last("OnAccountSwitchAccountError").getInt("code"));
        // The cancel still holds, so this Twitter login fails with the same code.
        run("login 11"); // the switch is over: a plain login error now
        assertEquals(1019, last("OnAccountLoginError").getInt("code"));
        run("login 5", "google.cancel");
        assertEquals(1017, last("OnAccountLoginError").getInt("code"));
        // Both login 2 and a socialLogin with social type email get 1026.
        run("login 2");
        assertEquals(1026, last("OnAccountLoginError").getInt("code"));
        ObterexAccountWrapper.socialLogin("", "{\"social_type\":\"email\",\"user_id\":\"1\"}");
        host.settle();
        assertEquals(1026, last("OnAccountLoginError").getInt("code"));
        // None of these failures ends the express session.
        assertTrue(ObterexAccountWrapper.isUserLoggedIn());
    }

    @Test
    public void bindsAndUnbindsSocialAndLorlaBexAccounts() throws Exception {
        // Twitter is bound to the express account from login 0, which keeps its fpid. The manager
        // callback just before the success carries the Twitter uid.
        run("login 0", "twitter.account 9001 alice", "bind 11");
        String fpid = last("OnAccountBindAccountSuccess").getString("fpid");
        assertEquals("twitter:9001", last("OnAccountBindAccountSuccess").getString("sns_id"));
        assertEquals("9001", msg(1, "OnAccountManagerCallback").getString("uid"));
        run("unbind 11");
        JSONObject unbound = last("OnAccountUnbindAccountSuccess");
        // Once Twitter is unbound, the account reads as Express again and has no sns id.
        assertEquals("Express", unbound.getString("account_type"));
        assertFalse(unbound.has("sns_id"));
        // A LorlaBex bind first sends a bind_role manager callback, then a bind success for
        // kg:7001 on the same fpid.
        run(String.format(KG, "Hero"));
        assertTrue(msg(1, "OnAccountManagerCallback").getBoolean("success"));
        assertEquals("bind_role", msg(1, "OnAccountManagerCallback").getString("action"));
        assertEquals("kg:7001", last("OnAccountBindAccountSuccess").getString("sns_id"));
        assertEquals(fpid, last("OnAccountBindAccountSuccess").getString("fpid"));
        run(String.format(KG, "Hero2")); // a second bind of the same uid replaces its entry
        // This is read straight from the account singleton, not from a message. It must hold only
        // the Hero2 entry, with its uid, token and level.
        JSONArray stored = ObterexAccount.getInstance().getLorlaBexAccounts();
        assertEquals(1, stored.length());
        assertEquals("7001", stored.getJSONObject(0).getString("uid"));
        assertEquals("kg", stored.getJSONObject(0).getString("token"));
        assertEquals("Hero2", stored.getJSONObject(0).getString("name"));
        assertEquals("3", stored.getJSONObject(0).getString("level"));
    }

    @Test
    public void emailBindAndUnbind() throws Exception {
        run("registerWithEmail other@example.com pw", "login 0", "bind 1 {\"email\":\"me@example.com\",\"password\":\"pw\"}");
        assertEquals("Email", last("OnAccountBindAccountSuccess").getString("account_type"));
        // Binding the address that the other account already holds fails with 1010.
        run("bind 1 {\"email\":\"other@example.com\",\"password\":\"pw\"}");
        assertEquals(1010, last("OnAccountBindAccountError").getInt("code"));
        // Unbinding an address that is not bound fails with 1025. With no address given, the bound
        // email is removed.
        run("unbind 1 nobody@example.com");
        assertEquals(1025, last("OnAccountUnbindAccountError").getInt("code"));
        run("unbind 1");
        assertEquals("Express", last("OnAccountUnbindAccountSuccess").getString("account_type"));
    }

    @Test
    public void platformAccountsOfAnotherFpidAreRefused() throws Exception {
        // Twitter 9001 and Google g-42 are each logged in on their own first, so each already has
        // an account. The express account from login 0 may then bind neither.
        run("twitter.account 9001 alice", "login 11", "login 5", GOOGLE, "login 0", "bind 11");
        JSONObject twitter = last("OnAccountBindAccountError");
        assertEquals(1015, twitter.getInt("code"));
        // extra names the platform identity that was refused.
        assertEquals("twitter:9001", twitter.getString("extra"));
        run("bind 5", GOOGLE);
        JSONObject google = last("OnAccountBindAccountError");
        // Google's refusal carries 1012, unlike Twitter's 1015.
        assertEquals(1012, google.getInt("code"));
        assertEquals("gp:g-42", google.getString("extra"));
        assertTrue(ObterexAccountWrapper.isUserLoggedIn());
    }

    @Test
    public void socialAuthSignsInToThePlatformOnly() throws Exception {
        // socialAuth only signs in to the platform. The reply holds the raw user id and social
        // type, and no account session starts, as the check further down shows.
        run("twitter.account 9001 alice", "socialAuth 11");
        JSONObject twitter = last("OnSocialAuthSuccessCallback");
        assertEquals("9001", twitter.getString("user_id"));
        assertEquals("twitter", twitter.getString("social_type"));
        run("socialAuth 5", GOOGLE);
        JSONObject google = last("OnSocialAuthSuccessCallback");
        assertEquals("g-42", google.getString("user_id"));
        assertEquals("gp", google.getString("social_type"));
        // The cancel is scripted before the request, as Twitter answers always are here.
        run("twitter.cancel", "socialAuth 11");
        assertEquals(1019, last("OnSocialAuthErrorCallback").getInt("code"));
        run("socialAuth 2");
        assertEquals(1026, last("OnSocialAuthErrorCallback").getInt("code"));
        assertFalse(ObterexAccountWrapper.isUserLoggedIn());
        // What socialAuth gives is what socialLogin takes.
        ObterexAccountWrapper.socialLogin("", google.toString());
        host.settle();
        assertEquals("gp:g-42", last("OnAccountLoginSuccess").getString("sns_id"));
        assertEquals("bob@example.com", last("OnAccountLoginSuccess").getString("email"));
    }

    @Test
    public void logoutAndUnbindSignOutOfGoogle() throws Exception {
        // This puts the helper in the state where signOut reports a status other than success.
        ObterexGoogleplusHelper.getInstance().onDestroy(); // the client is not connected
        run("login 5", GOOGLE);
        // googleSignedOut looks in the captured log for the Google helper's logout result line.
        assertFalse(googleSignedOut());
        assertEquals("g-42", googleUser());
        run("logout");
        // The logout payload is empty, so only the trailing space follows the method.
        assertEquals("Account.OnAccountLogout ", host.last());
        assertTrue(googleSignedOut());
        // After sign-out the helper reports an error instead of a user, and googleUser returns
        // that error's name.
        assertEquals("GooglePlusCurrentPersonIsNull", googleUser());

        // Clearing the log means only a sign-out caused by the steps below can count.
        ShadowLog.clear();
        // The session is the Google login, with Twitter bound to it afterwards. Unbinding type 5
        // therefore removes Google from an account that still has Twitter.
        run("twitter.account 9001 alice", "login 5", GOOGLE, "bind 11", "unbind 5");
        // This checks only that the unbind succeeded; its payload is not looked at.
        last("OnAccountUnbindAccountSuccess");
        assertTrue(googleSignedOut()); // the unbound platform's, not the session's Twitter
    }

    /** The id of the user that the Google helper gives, or its error. */
    private static String googleUser() {
        // A local captured by the anonymous class must be effectively final, hence the one-slot
        // array. answer[0] is read as soon as getUserData returns, so a callback that has not yet
        // run leaves null.
        String[] answer = new String[1];
        ObterexGoogleplusHelper.getInstance().getUserData(new OnGoogleplusGetUserDataListener() {
            public void onSuccess(SocialUser user) {
                answer[0] = user.toJson().optString("user_id");
            }

            public void onError(ObterexError error) {
                // Gives the error's name, for example GooglePlusCurrentPersonIsNull after a
                // sign-out.
                answer[0] = error.name();
            }
        });
        return answer[0];
    }

    /**
     * This is true once any line under the helper's tag begins with its logout result prefix.
     * Earlier lines count too unless the log is cleared, as the test does before its second part.
     */
    private static boolean googleSignedOut() {
        return ShadowLog.getLogsForTag("ObterexGoogleplusHelper").stream()
                .anyMatch(item -> item.msg.startsWith("[ObterexGoogleplusHelper|logout|onResult]"));
    }
}
