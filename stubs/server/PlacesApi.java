// Part of the server replacement: the catalogue's places near the user, and check-ins that award
// a place's points once a day.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class PlacesApi {

    /** Seconds before a place can be checked in at again. */
    static final long CHECK_IN_AGAIN_AFTER = 24 * 3600;

    private final PlatformServer server;
    /** Per user: the last location it asked from, {lat, lng}. */
    private final Map<Long, double[]> lastLocation = new HashMap<>();
    /** Per user and place: when it may check in again (seconds). */
    private final Map<String, Long> blockedUntil = new HashMap<>();

    private PlacesApi(PlatformServer server) {
        this.server = server;
    }

    static void register(PlatformServer server) {
        final PlacesApi api = new PlacesApi(server);
        server.route("GET", PlatformServer.APP + "/places", api::places);
        server.route("POST", PlatformServer.APP + "/places/([^/]+)/check_ins", api::checkIn);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> catalogue() {
        return (List<Map<String, Object>>) server.catalogue.getOrDefault("places", new ArrayList<>());
    }

    private static double number(Map<String, Object> map, String key) {
        return ((Number) map.get(key)).doubleValue();
    }

    /** Metres between two points, on a sphere of the earth's mean radius. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLng = Math.toRadians(lng2 - lng1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String time(long seconds) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    /** The place as the user sees it from where it is: distance, state and its check-in. */
    private Map<String, Object> placeJson(PlatformServer.Account account, Map<String, Object> place, int distance) {
        final long now = System.currentTimeMillis() / 1000;
        final long again = blockedUntil.getOrDefault(account.id + ":" + place.get("id"), 0L);
        final boolean near = distance <= number(place, "accepted_distance");
        final String state = again > now ? (near ? "blocked_checkable" : "blocked_toofar")
                : again > 0 ? (near ? "alreadycheckedin_checkable" : "alreadycheckedin_toofar")
                : near ? "checkable" : "toofar";
        final Map<String, Object> location = new LinkedHashMap<>();
        for (String key : new String[]{"lat", "lng", "address", "city", "state"}) {
            location.put(key, place.get(key));
        }
        final Map<String, Object> checkIn = new LinkedHashMap<>();
        checkIn.put("place_id", place.get("id"));
        checkIn.put("venue_id", place.get("venue_id"));
        checkIn.put("creative_id", place.get("creative_id"));
        checkIn.put("state", state);
        checkIn.put("distance", distance);
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", place.get("id"));
        json.put("name", place.get("name"));
        json.put("state", state);
        json.put("can_check_in_again_at", again > now ? again : 0);
        json.put("distance", distance);
        json.put("distance_label", distance + " m");
        json.put("accepted_distance", (int) number(place, "accepted_distance"));
        json.put("promoted", Boolean.TRUE.equals(place.get("promoted")));
        json.put("points", (int) number(place, "points"));
        json.put("icon", place.get("icon"));
        json.put("location", location);
        json.put("check_in", checkIn);
        return json;
    }

    /** The places within the radius of the given location, nearest first. */
    private PlatformServer.Reply places(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final double lat;
        final double lng;
        final double radius;
        try {
            lat = Double.parseDouble(call.query.get("location[latitude]"));
            lng = Double.parseDouble(call.query.get("location[longitude]"));
            radius = Double.parseDouble(call.query.get("location[radius]"));
        } catch (RuntimeException e) {
            return PlatformServer.error("invalid_location", "A location and radius are required.");
        }
        final String adUnit = call.query.get("filter_by");
        final List<Map<String, Object>> near = new ArrayList<>();
        synchronized (server) {
            lastLocation.put(account.id, new double[]{lat, lng});
            for (Map<String, Object> place : catalogue()) {
                final int distance = (int) Math.round(distance(lat, lng, number(place, "lat"), number(place, "lng")));
                if (distance <= radius && (adUnit == null || adUnit.equals(place.get("ad_unit_id")))) {
                    near.add(placeJson(account, place, distance));
                }
            }
        }
        near.sort(Comparator.comparingInt(place -> (Integer) place.get("distance")));
        final int limit = call.intQuery("limit", 0);
        return PlatformServer.ok("places", limit > 0 && limit < near.size() ? near.subList(0, limit) : near);
    }

    private static PlatformServer.Reply checkInError(String code, String field, String message) {
        return PlatformServer.error(code, "check_in", Map.of(field, message));
    }

    /** Checks the user's distance from its last location, then awards the place's points. */
    private PlatformServer.Reply checkIn(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        Map<String, Object> place = null;
        for (Map<String, Object> each : catalogue()) {
            if (String.valueOf(((Number) each.get("id")).longValue()).equals(call.path.group(1))) {
                place = each;
            }
        }
        if (place == null) {
            return PlatformServer.error("place_not_found", "No such place.");
        }
        synchronized (server) {
            final double[] at = lastLocation.get(account.id);
            if (at == null) {
                return checkInError("location_unknown", "location", "is unknown");
            }
            final int distance = (int) Math.round(distance(at[0], at[1], number(place, "lat"), number(place, "lng")));
            if (distance > number(place, "accepted_distance")) {
                return checkInError("too_far", "distance", "is too far");
            }
            final long now = System.currentTimeMillis() / 1000;
            final String key = account.id + ":" + place.get("id");
            if (blockedUntil.getOrDefault(key, 0L) > now) {
                return checkInError("already_checked_in", "place", "can be checked in at again at " + time(blockedUntil.get(key)));
            }
            blockedUntil.put(key, now + CHECK_IN_AGAIN_AFTER);
            final int points = (int) number(place, "points");
            server.transaction(account, points, "achievement", "achievement", "Checked in at " + place.get("name"), ((Number) place.get("id")).longValue());
            final Map<String, Object> checkIn = new LinkedHashMap<>((Map<String, Object>) placeJson(account, place, distance).get("check_in"));
            checkIn.put("can_check_in_again_at", time(now + CHECK_IN_AGAIN_AFTER));
            final Map<String, Object> user = new LinkedHashMap<>();
            user.put("id", account.id);
            user.put("available_points", account.points);
            user.put("test_points", account.testPoints);
            final Map<String, Object> notification = new LinkedHashMap<>();
            notification.put("title", "Checked in");
            notification.put("body", "You earned " + points + " points at " + place.get("name") + ".");
            final Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("check_in", checkIn);
            payload.put("user", user);
            payload.put("notification", notification);
            return PlatformServer.ok(payload);
        }
    }
}
