// Part of the server replacement: the devices' push tokens, and the tracking URLs it hands out in
// pushes (each hit counted).
package server;

import java.util.Collections;

class PushApi {

    static void register(PlatformServer server) {
        server.route("POST", PlatformServer.APP + "/push_token", call -> {
            final Object token = call.body.get("token");
            if (!(token instanceof String) || ((String) token).isEmpty()) {
                return PlatformServer.error("invalid_token", "No push token was given.");
            }
            final PlatformServer.Account account = call.user();
            server.pushTokens.put((String) token, account == null ? "" : String.valueOf(account.id));
            return PlatformServer.ok("push_token", Collections.singletonMap("token", token));
        });
        server.route("GET", "/track/.+", call -> {
            server.trackingHits.merge(call.path.group(), 1, Integer::sum);
            return PlatformServer.ok(Collections.emptyMap());
        });
    }
}
