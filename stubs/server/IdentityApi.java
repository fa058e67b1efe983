// Part of the server replacement: the user's session, profile, SMS verification and tags.
package server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class IdentityApi {

    /** Seconds an SMS code stays good. */
    static final long CODE_LIFETIME = 600;

    private final PlatformServer server;
    private final Map<Long, Map<String, Object>> verifications = new HashMap<>();
    private final Map<Long, Map<String, Long>> tags = new HashMap<>();

    private IdentityApi(PlatformServer server) {
        this.server = server;
    }

    static void register(PlatformServer server) {
        final IdentityApi api = new IdentityApi(server);
        server.identity = api;
        server.route("POST", PlatformServer.APP + "/session", api::openSession);
        server.route("DELETE", PlatformServer.APP + "/session", api::closeSession);
        server.route("GET", PlatformServer.APP + "/me", api::me);
        server.route("PUT", PlatformServer.APP + "/me", api::updateMe);
        server.route("POST", PlatformServer.APP + "/verifications/sms", api::sendCode);
        server.route("POST", PlatformServer.APP + "/verifications/sms/verifycode", call -> api.verification(call, true));
        server.route("GET", PlatformServer.APP + "/verifications/sms", call -> api.verification(call, false));
        server.route("GET", PlatformServer.APP + "/tags", api::tags);
        server.route("POST", PlatformServer.APP + "/tags", api::updateTags);
    }

    private PlatformServer.Reply openSession(PlatformServer.Call call) {
        if (!"obvefen_oauth".equals(call.body.get("provider"))) {
            return PlatformServer.error("invalid_provider", "Unknown provider.");
        }
        final PlatformServer.Account account = server.loginHost.accountOf((String) call.body.get("token"));
        if (account == null) {
            return PlatformServer.error("invalid_token", "The token is not valid.");
        }
        return PlatformServer.ok("user", server.userJson(account, false)).header("Set-Cookie", server.openSession(account));
    }

    private PlatformServer.Reply closeSession(PlatformServer.Call call) {
        synchronized (server) {
            server.sessions.remove(call.cookie(PlatformServer.SESSION_COOKIE));
        }
        return PlatformServer.ok(new HashMap<>()).header("Set-Cookie",
                PlatformServer.SESSION_COOKIE + "=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
    }

    private PlatformServer.Reply me(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        return PlatformServer.ok("user", server.userJson(account, "true".equals(call.query.get("user[user_profile]"))));
    }

    private PlatformServer.Reply updateMe(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        synchronized (server) {
            for (Map.Entry<String, Object> field : call.map("user").entrySet()) {
                if (!field.getKey().equals("id") && field.getValue() != null) {
                    account.profile.put(field.getKey(), field.getValue());
                }
            }
            account.profile.put("updated_at", PlatformServer.now());
        }
        return PlatformServer.ok("user", server.userJson(account, true));
    }

    private PlatformServer.Reply sendCode(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final String phone = (String) call.map("user").get("phone");
        if (phone == null || phone.replaceAll("[^0-9]", "").length() < 7) {
            return PlatformServer.error("invalid_phone", "The phone number is not valid.");
        }
        final String code = String.format("%06d", (int) (Math.random() * 1000000));
        final Map<String, Object> verification = new LinkedHashMap<>();
        verification.put("id", server.nextId());
        verification.put("status", "pending");
        verification.put("mode", "sms");
        synchronized (this) {
            verifications.put(account.id, verification);
            verification.put("code", code);
            verification.put("sent_at", System.currentTimeMillis() / 1000);
            server.smsOutbox.add(new String[]{phone, "Your verification code is " + code});
        }
        System.out.println("SMS outbox: to " + phone + ": Your verification code is " + code);
        return PlatformServer.ok("verification", visible(verification));
    }

    /** The user's latest verification; checking a code first moves a pending or invalid one on. */
    private PlatformServer.Reply verification(PlatformServer.Call call, boolean check) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        synchronized (this) {
            final Map<String, Object> verification = verifications.get(account.id);
            if (verification == null) {
                return PlatformServer.error("no_verification", "No code was sent.");
            }
            final Object status = verification.get("status");
            if (check && ("pending".equals(status) || "invalid".equals(status))) {
                final long age = System.currentTimeMillis() / 1000 - (Long) verification.get("sent_at");
                if (age > CODE_LIFETIME) {
                    verification.put("status", "expired");
                } else {
                    verification.put("status", verification.get("code").equals(call.map("verification").get("code")) ? "valid" : "invalid");
                }
            }
            return PlatformServer.ok("verification", visible(verification));
        }
    }

    private static Map<String, Object> visible(Map<String, Object> verification) {
        final Map<String, Object> copy = new LinkedHashMap<>(verification);
        copy.remove("code");
        copy.remove("sent_at");
        return copy;
    }

    private PlatformServer.Reply tags(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        return PlatformServer.ok("tags", liveTags(account));
    }

    @SuppressWarnings("unchecked")
    private PlatformServer.Reply updateTags(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final Object given = call.body.get("tags");
        if (!(given instanceof List) || ((List<?>) given).isEmpty()) {
            return PlatformServer.error("invalid_tags", "No tags were given.");
        }
        final Object ttl = call.body.get("ttl");
        final long expires = ttl instanceof Number && ((Number) ttl).longValue() > 0
                ? System.currentTimeMillis() / 1000 + ((Number) ttl).longValue() : 0;
        synchronized (this) {
            final Map<String, Long> userTags = tags.computeIfAbsent(account.id, k -> new LinkedHashMap<>());
            for (Object tag : (List<Object>) given) {
                userTags.put(String.valueOf(tag), expires);
            }
        }
        return PlatformServer.ok("tags", liveTags(account));
    }

    /** The user's tags that have not expired, each with its expiry time (seconds), 0 for none. */
    private synchronized Map<String, Object> liveTags(PlatformServer.Account account) {
        final Map<String, Object> live = new LinkedHashMap<>();
        final long now = System.currentTimeMillis() / 1000;
        for (Map.Entry<String, Long> tag : tags.getOrDefault(account.id, new HashMap<>()).entrySet()) {
            if (tag.getValue() == 0 || tag.getValue() > now) {
                live.put(tag.getKey(), tag.getValue());
            }
        }
        return live;
    }
}
