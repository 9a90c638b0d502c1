// Stand-in for the passport (account) server: a small HTTP server on 127.0.0.1, built only on the
// JDK's HttpServer, that answers the SDK's signed form POSTs to /passport. It is not the real
// server; accounts, tokens and bindings are kept in memory and vanish when it stops.
package passport;

import com.obterex.sdk.ObterexError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PassportServer {

    private static class Account {
        String fpid, createdTs, email, password, token;
        Map<String, String> platforms = new LinkedHashMap<>(); // social_type -> platform_id
    }

    /** Thrown inside a handler to reply with an error. */
    private static class Fail extends Exception {
        final ObterexError error;
        Fail(ObterexError error) { this.error = error; }
    }

    private final String gameId;
    private final String gameKey;
    private final HttpServer server;
    private int nextFpid = 100001;
    private final Map<String, Account> accounts = new HashMap<>();   // fpid -> account
    private final Map<String, Account> tokens = new HashMap<>();     // current auth token -> account
    private final Map<String, String> devices = new HashMap<>();     // device id -> fpid
    private final Map<String, String> emails = new HashMap<>();      // email -> fpid
    private final Map<String, String> platforms = new HashMap<>();   // platform_id -> fpid
    private final Map<String, String> accessTokens = new HashMap<>(); // platform_id -> last access_token

    private PassportServer(String gameId, String gameKey) throws IOException {
        this.gameId = gameId;
        this.gameKey = gameKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/passport", this::handle);
    }

    public static PassportServer start(String gameId, String gameKey) throws IOException {
        PassportServer ps = new PassportServer(gameId, gameKey);
        ps.server.start();
        return ps;
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/passport";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = parseForm(body);
            synchronized (this) {
                JSONObject data = process(ex.getRequestHeaders().getFirst("Authorization"), params);
                reply = new JSONObject().put("status", 1).put("data", data).toString();
            }
        } catch (Fail f) {
            reply = error(f.error);
        } catch (Exception e) {
            reply = error(ObterexError.InvalidParameters);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(ObterexError error) {
        return "{\"status\":0,\"error\":" + error.getIntValue() + "}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private String sign(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(gameKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private JSONObject process(String auth, Map<String, String> p) throws Exception {
        String expected = "FP " + gameId + ":" + sign(p);
        if (auth == null || !auth.equals(expected)) {
            throw new Fail(ObterexError.InvalidSignature);
        }
        String method = get(p, "method");
        switch (method) {
            case "express_signin": {
                String imei = require(p, "imei");
                String fpid = devices.get(imei);
                if (fpid != null) {
                    return loginData(accounts.get(fpid), false, p);
                }
                Account a = newAccount();
                devices.put(imei, a.fpid);
                return loginData(a, true, p);
            }
            case "signin": {
                String email = require(p, "email");
                String password = require(p, "password");
                Account a = accounts.get(emails.get(email));
                if (a == null || !password.equals(a.password)) {
                    throw new Fail(ObterexError.InvalidEmailOrPassword);
                }
                return loginData(a, false, p);
            }
            case "register": {
                String email = require(p, "email");
                String password = require(p, "password");
                if (emails.containsKey(email)) {
                    throw new Fail(ObterexError.EmailAlreadyRegistered);
                }
                Account a = newAccount();
                a.email = email;
                a.password = password;
                emails.put(email, a.fpid);
                return loginData(a, true, p);
            }
            case "reset_password": {
                String email = require(p, "email");
                if (!emails.containsKey(email)) {
                    throw new Fail(ObterexError.InvalidEmailOrPassword);
                }
                return new JSONObject().put("email", email);
            }
            case "login_with_sns":
            case "social_login":
                return socialLogin(p);
            case "bind":
            case "bind_email":
                return bind(p);
            case "unbind":
                return unbind(p);
            case "token_login":
            case "refresh_session_key":
                return loginData(byToken(p), false, p);
            case "new_account":
            case "login":
                return loginData(newAccount(), true, p);
            default:
                throw new Fail(ObterexError.InvalidParameters);
        }
    }

    private JSONObject socialLogin(Map<String, String> p) throws Exception {
        String socialType = require(p, "social_type");
        String platformId = require(p, "platform_id");
        String accessToken = require(p, "access_token");
        String fpid = get(p, "fpid");
        String bound = platforms.get(platformId);
        Account a;
        boolean isNew = false;
        if (bound != null) {
            if ("token_login".equals(get(p, "action_type"))
                    && !accessToken.equals(accessTokens.get(platformId))) {
                throw new Fail(ObterexError.InvalidAuthToken);
            }
            if (!fpid.isEmpty() && !fpid.equals(bound)) {
                throw new Fail(ObterexError.RepeatBind);
            }
            a = accounts.get(bound);
        } else if (!fpid.isEmpty() && accounts.containsKey(fpid)) {
            a = accounts.get(fpid);
            bindPlatform(a, socialType, platformId);
        } else {
            a = newAccount();
            isNew = true;
            bindPlatform(a, socialType, platformId);
        }
        accessTokens.put(platformId, accessToken);
        return loginData(a, isNew, p);
    }

    private JSONObject bind(Map<String, String> p) throws Exception {
        Account a = byToken(p);
        String email = get(p, "email");
        if (!email.isEmpty()) {
            String password = require(p, "password");
            String owner = emails.get(email);
            if (owner != null && !owner.equals(a.fpid)) {
                throw new Fail(ObterexError.RepeatBind);
            }
            if (a.email != null) {
                emails.remove(a.email);
            }
            a.email = email;
            a.password = password;
            emails.put(email, a.fpid);
        } else {
            String socialType = require(p, "social_type");
            String platformId = require(p, "platform_id");
            String accessToken = require(p, "access_token");
            String owner = platforms.get(platformId);
            if (owner != null && !owner.equals(a.fpid)) {
                throw new Fail(ObterexError.RepeatBind);
            }
            bindPlatform(a, socialType, platformId);
            accessTokens.put(platformId, accessToken);
        }
        return loginData(a, false, p);
    }

    private JSONObject unbind(Map<String, String> p) throws Exception {
        Account a = byToken(p);
        String email = get(p, "email");
        String socialType = get(p, "social_type");
        if (!email.isEmpty() || socialType.equals("email")) {
            if (a.email == null || (!email.isEmpty() && !email.equals(a.email))) {
                throw new Fail(ObterexError.AccountNotBound);
            }
            emails.remove(a.email);
            a.email = null;
            a.password = null;
        } else {
            socialType = require(p, "social_type");
            String platformId = get(p, "platform_id");
            String current = a.platforms.get(socialType);
            if (current == null || (!platformId.isEmpty() && !platformId.equals(current))) {
                throw new Fail(ObterexError.AccountNotBound);
            }
            a.platforms.remove(socialType);
            platforms.remove(current);
            accessTokens.remove(current);
        }
        return loginData(a, false, p);
    }

    private void bindPlatform(Account a, String socialType, String platformId) {
        String old = a.platforms.put(socialType, platformId);
        if (old != null && !old.equals(platformId)) {
            platforms.remove(old);
            accessTokens.remove(old);
        }
        platforms.put(platformId, a.fpid);
    }

    private Account newAccount() {
        Account a = new Account();
        a.fpid = String.valueOf(nextFpid++);
        a.createdTs = String.valueOf(System.currentTimeMillis() / 1000);
        accounts.put(a.fpid, a);
        return a;
    }

    private Account byToken(Map<String, String> p) throws Fail {
        Account a = tokens.get(get(p, "auth_token"));
        if (a == null) {
            throw new Fail(ObterexError.InvalidAuthToken);
        }
        return a;
    }

    private JSONObject loginData(Account a, boolean isNew, Map<String, String> p) throws Exception {
        if (a.token != null) {
            tokens.remove(a.token);
        }
        a.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(a.token, a);
        JSONObject data = new JSONObject()
                .put("fpid", a.fpid)
                .put("auth_token", a.token)
                .put("session_key", a.token)
                .put("is_new", isNew)
                .put("game_id", get(p, "game_id"))
                .put("created_ts", a.createdTs);
        String platformId = get(p, "platform_id");
        if (!platformId.isEmpty()) {
            data.put("platform_id", platformId);
        }
        return data;
    }

    private static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static String require(Map<String, String> p, String key) throws Fail {
        String v = get(p, key);
        if (v.isEmpty()) {
            throw new Fail(ObterexError.InvalidParameters);
        }
        return v;
    }
}
