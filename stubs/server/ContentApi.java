// Part of the server replacement: the catalogue's contents, and each user's inbox.
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ContentApi {

    private final PlatformServer server;
    private final Map<Long, List<Map<String, Object>>> inboxes = new HashMap<>();

    private ContentApi(PlatformServer server) {
        this.server = server;
    }

    static void register(PlatformServer server) {
        final ContentApi api = new ContentApi(server);
        server.route("GET", PlatformServer.APP + "/contents", api::contents);
        server.route("GET", PlatformServer.APP + "/internal/contents/([^/]+)", call -> api.content("id", call.path.group(1)));
        server.route("GET", PlatformServer.APP + "/external/contents/([^/]+)", call -> api.content("external_id", call.path.group(1)));
        server.route("GET", PlatformServer.APP + "/messages", api::messages);
        server.route("PUT", PlatformServer.APP + "/messages", api::updateMessages);
        server.route("POST", PlatformServer.APP + "/messages", api::createMessage);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> catalogueContents() {
        return (List<Map<String, Object>>) server.catalogue.getOrDefault("contents", new ArrayList<>());
    }

    /** The placement's contents, heaviest first, a page at a time (pages count from 1). */
    private PlatformServer.Reply contents(PlatformServer.Call call) {
        final String placement = call.query.get("placement");
        final List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> content : catalogueContents()) {
            if (placement == null || placement.equals(content.get("placement"))) {
                matching.add(content);
            }
        }
        matching.sort(Comparator.comparingDouble(content -> -((Number) content.getOrDefault("weight", 0)).doubleValue()));
        final Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("contents", PlatformServer.page(matching, call));
        payload.put("placement", placement);
        return PlatformServer.ok(payload);
    }

    private PlatformServer.Reply content(String key, String value) {
        for (Map<String, Object> content : catalogueContents()) {
            if (value.equals(PlatformServer.text(content.get(key)))) {
                return PlatformServer.ok("content", content);
            }
        }
        return PlatformServer.error("content_not_found", "No content " + value + ".");
    }

    private List<Map<String, Object>> inbox(PlatformServer.Account account) {
        return inboxes.computeIfAbsent(account.id, k -> new ArrayList<>());
    }

    private PlatformServer.Reply messages(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        synchronized (server) {
            final List<Map<String, Object>> messages = new ArrayList<>(inbox(account));
            final Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("messages", messages);
            payload.put("pagination", Map.of("page", 1, "total", messages.size()));
            return PlatformServer.ok(payload);
        }
    }

    /** Sets the state of each named message; a deleted one leaves the inbox. */
    @SuppressWarnings("unchecked")
    private PlatformServer.Reply updateMessages(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final Object given = call.body.get("messages");
        if (!(given instanceof List) || ((List<?>) given).isEmpty()) {
            return PlatformServer.error("missing_message_ids", "No messages were given.");
        }
        final List<Map<String, Object>> changed = new ArrayList<>();
        synchronized (server) {
            for (Map<String, Object> update : (List<Map<String, Object>>) given) {
                final String state = String.valueOf(update.get("state"));
                if (!state.equals("new") && !state.equals("read") && !state.equals("deleted")) {
                    return PlatformServer.error("invalid_state", "Unknown state " + state + ".");
                }
                for (Map<String, Object> message : new ArrayList<>(inbox(account))) {
                    if (PlatformServer.text(message.get("id")).equals(PlatformServer.text(update.get("id")))) {
                        message.put("state", state);
                        if (state.equals("deleted")) {
                            inbox(account).remove(message);
                        }
                        final Map<String, Object> result = new LinkedHashMap<>();
                        result.put("id", message.get("id"));
                        result.put("state", state);
                        changed.add(result);
                    }
                }
            }
        }
        return PlatformServer.ok("messages", changed);
    }

    private PlatformServer.Reply createMessage(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final Map<String, Object> given = call.map("message");
        if (given.get("subject") == null) {
            return PlatformServer.error("missing_subject", "A message needs a subject.");
        }
        final Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", server.nextId());
        message.put("external_id", given.get("externalID"));
        message.put("created_at", PlatformServer.now());
        message.put("state", "new");
        message.put("type", "message");
        message.put("subject", given.get("subject"));
        message.put("image", given.get("imageURL"));
        message.put("metadata", given.getOrDefault("metadata", new HashMap<>()));
        message.put("data", given.getOrDefault("data", new HashMap<>()));
        synchronized (server) {
            inbox(account).add(message);
        }
        return PlatformServer.ok("message", message);
    }
}
