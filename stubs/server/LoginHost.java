// Part of the server replacement: the login host, a plain sign-in stand-in (no real identity
// provider): accounts with a password, OAuth tokens, authorization codes, a sign-in page and the web
// profile page.
package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class LoginHost {

    /** Seconds a token lives. */
    static final int EXPIRES_IN = 7200;

    private final PlatformServer server;
    private final Map<String, PlatformServer.Account> accessTokens = new HashMap<>();
    private final Map<String, PlatformServer.Account> refreshTokens = new HashMap<>();
    private final Map<String, PlatformServer.Account> loginSessions = new HashMap<>();
    private final Map<String, PlatformServer.Account> providerAccounts = new HashMap<>();
    private final Map<String, PlatformServer.Account> codes = new HashMap<>();

    private LoginHost(PlatformServer server) {
        this.server = server;
    }

    static void register(PlatformServer server) {
        final LoginHost host = new LoginHost(server);
        final String login = "/login";
        server.route("POST", login + "/[^/]+/accounts", host::createAccount);
        server.route("POST", login + "/oauth/token", host::token);
        server.route("GET", login + "/oauth/authorize", host::authorize);
        server.route("POST", login + "/oauth/authorize", host::signIn);
        server.route("GET", login + "/[^/]+/accounts/update", host::profilePage);
        server.loginHost = host;
    }

    /** The account an access token belongs to, or null. */
    synchronized PlatformServer.Account accountOf(String accessToken) {
        return accessTokens.get(accessToken);
    }

    private PlatformServer.Reply createAccount(PlatformServer.Call call) {
        final Map<String, Object> user = call.map("user");
        final String email = (String) user.get("email");
        final String password = (String) user.get("password");
        if (email == null || password == null || password.isEmpty()) {
            return userError("email", "and password are required");
        }
        if (server.accountByEmail(email) != null) {
            return userError("email", "has already been taken");
        }
        final PlatformServer.Account account = server.newAccount();
        synchronized (server) {
            account.profile.put("email", email);
            account.password = password;
        }
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("user", server.userJson(account, false));
        body.put("oauth", newToken(account));
        return withLoginSession(new PlatformServer.Reply(200, body), account);
    }

    private PlatformServer.Reply token(PlatformServer.Call call) {
        final String grant = (String) call.body.get("grant_type");
        PlatformServer.Account account = null;
        if ("password".equals(grant)) {
            account = server.accountByEmail((String) call.body.get("email"));
            if (account == null || !account.password.equals(call.body.get("password"))) {
                return oauthError("Invalid email or password.");
            }
        } else if ("token_provider".equals(grant)) {
            final String token = (String) call.body.get("token");
            final String provider = (String) call.body.get("provider");
            if (token == null || token.isEmpty()) {
                return oauthError("The provider token is missing.");
            }
            synchronized (this) {
                account = providerAccounts.get(provider + ":" + token);
                if (account == null) {
                    account = server.newAccount();
                    providerAccounts.put(provider + ":" + token, account);
                }
            }
        } else if ("authorization_code".equals(grant)) {
            synchronized (this) {
                account = codes.remove((String) call.body.get("code"));
            }
            if (account == null) {
                return oauthError("The authorization code is invalid.");
            }
        } else if ("refresh_token".equals(grant)) {
            synchronized (this) {
                account = refreshTokens.remove((String) call.body.get("refresh_token"));
            }
            if (account == null) {
                return oauthError("The refresh token is invalid.");
            }
        } else {
            return oauthError("Unsupported grant type.");
        }
        return withLoginSession(new PlatformServer.Reply(200, newToken(account)), account);
    }

    private PlatformServer.Reply authorize(PlatformServer.Call call) {
        PlatformServer.Account account = null;
        synchronized (this) {
            for (String cookie : call.cookies) {
                final String value = cookie.substring(cookie.indexOf('=') + 1);
                if (cookie.startsWith(PlatformServer.LOGIN_COOKIE + "=") && loginSessions.containsKey(value)) {
                    account = loginSessions.get(value);
                }
            }
        }
        return account == null ? signInPage(call.query, "") : redirect(call.query, account);
    }

    /** The sign-in form's post: the right password starts a login session and goes on as authorize does. */
    private PlatformServer.Reply signIn(PlatformServer.Call call) {
        final Map<String, String> fields = new LinkedHashMap<>();
        call.body.forEach((key, value) -> fields.put(key, String.valueOf(value)));
        final PlatformServer.Account account = server.accountByEmail(fields.get("email"));
        final String password = fields.get("password");
        if (account == null || password == null || !password.equals(account.password)) {
            return signInPage(fields, "Invalid email or password.");
        }
        return withLoginSession(redirect(fields, account), account);
    }

    /** Sends the browser on to the redirect URI with a code, or with a token for response_type=token. */
    private PlatformServer.Reply redirect(Map<String, String> query, PlatformServer.Account account) {
        final String redirect = query.get("redirect_uri");
        if (redirect == null) {
            return oauthError("invalid_request");
        }
        final String location;
        if ("token".equals(query.get("response_type"))) {
            final Map<String, Object> token = newToken(account);
            location = redirect + "#access_token=" + token.get("access_token") + "&token_type=bearer&expires_in="
                    + EXPIRES_IN + "&refresh_token=" + token.get("refresh_token") + "&created_at=" + token.get("created_at");
        } else {
            final String code = server.token();
            synchronized (this) {
                codes.put(code, account);
            }
            location = redirect + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
        }
        return new PlatformServer.Reply(302, new HashMap<>()).header("Location", location);
    }

    /** The sign-in form: email and password, with the authorize query carried along in hidden fields. */
    private static PlatformServer.Reply signInPage(Map<String, String> query, String message) {
        final StringBuilder page = new StringBuilder("<html><body><h1>Sign in</h1><p>").append(escape(message))
                .append("</p><form method=\"post\" action=\"/login/oauth/authorize\">");
        for (Map.Entry<String, String> field : query.entrySet()) {
            if (!field.getKey().equals("email") && !field.getKey().equals("password")) {
                page.append("<input type=\"hidden\" name=\"").append(escape(field.getKey()))
                        .append("\" value=\"").append(escape(field.getValue())).append("\">");
            }
        }
        page.append("<input type=\"email\" name=\"email\" value=\"").append(escape(query.getOrDefault("email", "")))
                .append("\"><input type=\"password\" name=\"password\"><button type=\"submit\">Sign in</button></form></body></html>");
        return new PlatformServer.Reply(200, page.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private PlatformServer.Reply profilePage(PlatformServer.Call call) {
        final PlatformServer.Account account = accountOf(call.query.get("access_token"));
        if (account == null) {
            return new PlatformServer.Reply(401, "<html><body><h1>Please sign in</h1></body></html>");
        }
        return new PlatformServer.Reply(200, "<html><body><h1>Your profile</h1><p>"
                + account.profile.getOrDefault("email", "user " + account.id) + "</p></body></html>");
    }

    private synchronized Map<String, Object> newToken(PlatformServer.Account account) {
        final Map<String, Object> token = new LinkedHashMap<>();
        final String access = server.token();
        final String refresh = server.token();
        accessTokens.put(access, account);
        refreshTokens.put(refresh, account);
        token.put("access_token", access);
        token.put("token_type", "bearer");
        token.put("created_at", System.currentTimeMillis() / 1000);
        token.put("expires_in", EXPIRES_IN);
        token.put("refresh_token", refresh);
        return token;
    }

    private PlatformServer.Reply withLoginSession(PlatformServer.Reply reply, PlatformServer.Account account) {
        final String id = server.token();
        synchronized (this) {
            loginSessions.put(id, account);
        }
        return reply.header("Set-Cookie", PlatformServer.LOGIN_COOKIE + "=" + id + "; Path=/");
    }

    private static PlatformServer.Reply oauthError(String message) {
        final Map<String, Object> body = new HashMap<>();
        body.put("error", message);
        return new PlatformServer.Reply(200, body);
    }

    private static PlatformServer.Reply userError(String field, String message) {
        return PlatformServer.error("validation_failed", "user", Collections.singletonMap(field, Collections.singletonList(message)));
    }
}
