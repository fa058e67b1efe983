// Part of the server replacement: events move the user's progress on the catalogue's behaviour
// rules (count, unique, composite) and award their points; campaigns and feed-message actions.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EventsApi {

    /** One user's progress on one rule. */
    private static class Progress {
        int current;
        int achieved;
        final Set<String> uniques = new LinkedHashSet<>();
        final Map<String, Integer> goals = new HashMap<>();
    }

    private final PlatformServer server;
    private final Map<Long, Map<Long, Progress>> progress = new HashMap<>();

    private EventsApi(PlatformServer server) {
        this.server = server;
    }

    static void register(PlatformServer server) {
        final EventsApi api = new EventsApi(server);
        server.route("POST", PlatformServer.APP + "/events", call -> api.post(call, null));
        server.route("POST", PlatformServer.APP + "/campaigns/([^/]+)/events", call -> api.post(call, api.campaign("campaign_id", call.path.group(1))));
        server.route("POST", PlatformServer.APP + "/external/campaigns/([^/]+)/events", call -> api.post(call, api.campaign("permalink", call.path.group(1))));
        server.route("GET", PlatformServer.APP + "/events", call -> api.progress(call, null));
        server.route("GET", PlatformServer.APP + "/campaigns/([^/]+)/events", call -> api.progress(call, api.campaign("campaign_id", call.path.group(1))));
        server.route("GET", PlatformServer.APP + "/campaigns\\.json", api::campaigns);
        server.route("POST", PlatformServer.APP + "/actions", api::action);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) server.catalogue.getOrDefault(key, new ArrayList<>());
    }

    private static long id(Object value) {
        return ((Number) value).longValue();
    }

    private static int number(Map<String, Object> map, String key, int otherwise) {
        final Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : otherwise;
    }

    /** The catalogue's campaign whose key has this value; an empty one when there is none. */
    private Map<String, Object> campaign(String key, String value) {
        for (Map<String, Object> campaign : list("campaigns")) {
            final Object own = campaign.get(key);
            if (own != null && value.equals(own instanceof Number ? String.valueOf(id(own)) : own)) {
                return campaign;
            }
        }
        return new HashMap<>();
    }

    /** The rules the campaign counts, or all of them. */
    private List<Map<String, Object>> rules(Map<String, Object> campaign) {
        final List<Map<String, Object>> rules = new ArrayList<>();
        for (Map<String, Object> rule : list("behaviors")) {
            if (campaign == null || ((List<?>) campaign.getOrDefault("behaviors", new ArrayList<>())).contains(rule.get("id"))) {
                rules.add(rule);
            }
        }
        return rules;
    }

    @SuppressWarnings("unchecked")
    private PlatformServer.Reply post(PlatformServer.Call call, Map<String, Object> campaign) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        if (campaign != null && campaign.isEmpty()) {
            return PlatformServer.error("campaign_not_found", "No such campaign.");
        }
        final List<Map<String, Object>> notifications = new ArrayList<>();
        synchronized (server) {
            for (Map.Entry<String, Object> event : call.map("events").entrySet()) {
                for (Object item : (List<Object>) event.getValue()) {
                    for (Map<String, Object> rule : rules(campaign)) {
                        if (apply(account, rule, event.getKey(), (Map<String, Object>) item)) {
                            notifications.add(achievement(account, rule, campaign));
                        }
                    }
                }
            }
        }
        final Map<String, Object> payload = progressPayload(account, campaign);
        payload.put("notifications", notifications);
        final Map<String, Object> user = new LinkedHashMap<>();
        user.put("available_points", account.points);
        user.put("tier", "member");
        payload.put("user", user);
        payload.put("deltas", Collections.singletonMap("available_points", account.points));
        return PlatformServer.ok(payload);
    }

    /** Moves the rule on by one event item; true when that achieved it. */
    @SuppressWarnings("unchecked")
    private boolean apply(PlatformServer.Account account, Map<String, Object> rule, String eventName, Map<String, Object> item) {
        final Progress state = state(account, rule);
        final int max = number(rule, "max_times_repeatable", -1);
        if (max >= 0 && state.achieved >= max) {
            return false;
        }
        final int total = number(rule, "total_count", 1);
        switch ((String) rule.get("type")) {
            case "count":
                if (!eventName.equals(rule.get("event_name"))) {
                    return false;
                }
                if (++state.current < total) {
                    return false;
                }
                state.current = 0;
                break;
            case "unique":
                final Object value = item.get((String) rule.get("unique_key"));
                if (!eventName.equals(rule.get("event_name")) || value == null) {
                    return false;
                }
                state.uniques.add(String.valueOf(value));
                if (state.uniques.size() < total) {
                    return false;
                }
                state.uniques.clear();
                break;
            case "composite":
                boolean moved = false;
                final Map<String, Map<String, Object>> goals = (Map<String, Map<String, Object>>) rule.get("goals");
                for (Map.Entry<String, Map<String, Object>> goal : goals.entrySet()) {
                    if (eventName.equals(goal.getValue().get("event_name"))) {
                        state.goals.merge(goal.getKey(), 1, Integer::sum);
                        moved = true;
                    }
                }
                for (Map.Entry<String, Map<String, Object>> goal : goals.entrySet()) {
                    if (Boolean.TRUE.equals(goal.getValue().get("required")) && !goalDone(state, goal.getKey(), goal.getValue())) {
                        return false;
                    }
                }
                if (!moved) {
                    return false;
                }
                state.goals.clear();
                break;
            default:
                return false;
        }
        state.achieved++;
        server.transaction(account, number(rule, "points", 0), "achievement", "achievement", "Achieved " + rule.get("name"), id(rule.get("id")));
        return true;
    }

    private static boolean goalDone(Progress state, String name, Map<String, Object> goal) {
        return state.goals.getOrDefault(name, 0) >= number(goal, "total_count", 1);
    }

    private Progress state(PlatformServer.Account account, Map<String, Object> rule) {
        return progress.computeIfAbsent(account.id, k -> new HashMap<>()).computeIfAbsent(id(rule.get("id")), k -> new Progress());
    }

    private Map<String, Object> achievement(PlatformServer.Account account, Map<String, Object> rule, Map<String, Object> campaign) {
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put("action_type", "none");
        data.put("message", "You earned " + number(rule, "points", 0) + " points: " + rule.get("name"));
        final Map<String, Object> notification = new LinkedHashMap<>();
        notification.put("id", server.nextId());
        notification.put("type", "behavior_achieved");
        if (campaign != null) {
            notification.put("campaign_id", campaign.get("campaign_id"));
        }
        notification.put("behavior_name", rule.get("name"));
        notification.put("data", data);
        return notification;
    }

    private PlatformServer.Reply progress(PlatformServer.Call call, Map<String, Object> campaign) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        if (campaign != null && campaign.isEmpty()) {
            return PlatformServer.error("campaign_not_found", "No such campaign.");
        }
        synchronized (server) {
            return PlatformServer.ok(progressPayload(account, campaign));
        }
    }

    private Map<String, Object> progressPayload(PlatformServer.Account account, Map<String, Object> campaign) {
        final Map<String, Object> behaviors = new LinkedHashMap<>();
        for (Map<String, Object> rule : rules(campaign)) {
            behaviors.put((String) rule.get("name"), behaviorJson(account, rule));
        }
        final Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("available_points", account.points);
        payload.put("behaviors", behaviors);
        return payload;
    }

    /** The rule with the user's progress, as the app's behaviour parsers read it. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> behaviorJson(PlatformServer.Account account, Map<String, Object> rule) {
        final Progress state = state(account, rule);
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", rule.get("type"));
        json.put("id", rule.get("id"));
        json.put("points", number(rule, "points", 0));
        json.put("achieved", state.achieved);
        json.put("max_times_repeatable", number(rule, "max_times_repeatable", -1));
        if ("composite".equals(rule.get("type"))) {
            final Map<String, Map<String, Object>> goals = (Map<String, Map<String, Object>>) rule.get("goals");
            final Map<String, Object> goalsJson = new LinkedHashMap<>();
            final Map<String, int[]> groupCounts = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> goal : goals.entrySet()) {
                final boolean done = goalDone(state, goal.getKey(), goal.getValue());
                final Map<String, Object> goalProgress = new LinkedHashMap<>();
                goalProgress.put("type", "count");
                goalProgress.put("event_name", goal.getValue().get("event_name"));
                goalProgress.put("current_count", Math.min(state.goals.getOrDefault(goal.getKey(), 0), number(goal.getValue(), "total_count", 1)));
                goalProgress.put("total_count", number(goal.getValue(), "total_count", 1));
                final Map<String, Object> goalJson = new LinkedHashMap<>();
                goalJson.put("type", "count");
                goalJson.put("points", number(goal.getValue(), "points", 0));
                goalJson.put("completed", done);
                goalJson.put("required", Boolean.TRUE.equals(goal.getValue().get("required")));
                goalJson.put("group_id", goal.getValue().get("group_id"));
                goalJson.put("progress", goalProgress);
                goalsJson.put(goal.getKey(), goalJson);
                final int[] counts = groupCounts.computeIfAbsent((String) goal.getValue().get("group_id"), k -> new int[2]);
                counts[0] += done ? 1 : 0;
                counts[1]++;
            }
            final Map<String, Object> groupsJson = new LinkedHashMap<>();
            for (Map.Entry<String, Object> group : ((Map<String, Object>) rule.get("groups")).entrySet()) {
                final int[] counts = groupCounts.getOrDefault(group.getKey(), new int[2]);
                final String type = (String) ((Map<String, Object>) group.getValue()).get("type");
                final Map<String, Object> groupJson = new LinkedHashMap<>();
                groupJson.put("type", type);
                groupJson.put("current_count", counts[0]);
                groupJson.put("total_count", counts[1]);
                groupJson.put("num_goals", counts[1]);
                groupJson.put("completed", "any".equals(type) ? counts[0] > 0 : counts[0] == counts[1]);
                groupsJson.put(group.getKey(), groupJson);
            }
            json.put("goals", goalsJson);
            json.put("groups", groupsJson);
        } else {
            json.put("event_name", rule.get("event_name"));
            json.put("total_count", number(rule, "total_count", 1));
            if ("unique".equals(rule.get("type"))) {
                json.put("current_count", state.uniques.size());
                json.put("data", new ArrayList<>(state.uniques));
            } else {
                json.put("current_count", state.current);
            }
        }
        return json;
    }

    /** The catalogue's campaign tiles, each with the user's progress on its rules. */
    @SuppressWarnings("unchecked")
    private PlatformServer.Reply campaigns(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        final List<Object> tiles = new ArrayList<>();
        synchronized (server) {
            for (Map<String, Object> campaign : list("campaigns")) {
                final Map<String, Object> tile = new LinkedHashMap<>(campaign);
                tile.remove("behaviors");
                tile.remove("permalink");
                if (account != null) {
                    final List<Object> behaviors = new ArrayList<>();
                    boolean completed = true;
                    for (Map<String, Object> rule : rules(campaign)) {
                        final Map<String, Object> json = behaviorJson(account, rule);
                        final Map<String, Object> behavior = new LinkedHashMap<>();
                        behavior.put("behavior_id", rule.get("id"));
                        behavior.put("event_name", rule.get("event_name"));
                        behavior.put("name", rule.get("name"));
                        behavior.put("progress", json.getOrDefault("current_count", 0));
                        behavior.put("goal", json.getOrDefault("total_count", 1));
                        behaviors.add(behavior);
                        completed &= (Integer) json.get("achieved") > 0;
                    }
                    final Map<String, Object> tileProgress = new LinkedHashMap<>();
                    tileProgress.put("opted_in", true);
                    tileProgress.put("state", completed ? "completed" : "in_progress");
                    tileProgress.put("behaviors", behaviors);
                    tile.put("progress", tileProgress);
                }
                tiles.add(tile);
            }
        }
        return PlatformServer.ok("campaigns", Collections.singletonMap("tiles", tiles));
    }

    private PlatformServer.Reply action(PlatformServer.Call call) {
        if (call.body.get("action") == null) {
            return PlatformServer.error("invalid_action", "No action was given.");
        }
        final Map<String, Object> action = new LinkedHashMap<>(call.body);
        final PlatformServer.Account account = call.user();
        action.put("user_id", account == null ? null : account.id);
        server.actions.add(action);
        return PlatformServer.ok("action", action);
    }
}
