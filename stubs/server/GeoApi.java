// Part of the server replacement: the catalogue's geo events near a location, each as
// {"<event id>": [[latitude, longitude, radius, trigger, delay]]}.
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class GeoApi {

    @SuppressWarnings("unchecked")
    static void register(PlatformServer server) {
        server.route("GET", PlatformServer.APP + "/geo_events", call -> {
            final double lat;
            final double lng;
            try {
                lat = Double.parseDouble(call.query.get("latitude"));
                lng = Double.parseDouble(call.query.get("longitude"));
            } catch (RuntimeException e) {
                return PlatformServer.error("invalid_location", "A latitude and longitude are required.");
            }
            final int range = call.intQuery("range", Integer.MAX_VALUE);
            final List<Object[]> near = new ArrayList<>();
            for (Map<String, Object> event : (List<Map<String, Object>>) server.catalogue.getOrDefault("geo_events", new ArrayList<>())) {
                final double distance = PlacesApi.distance(lat, lng, ((Number) event.get("lat")).doubleValue(), ((Number) event.get("lng")).doubleValue());
                if (distance <= range) {
                    near.add(new Object[]{distance, event});
                }
            }
            near.sort(Comparator.comparingDouble(pair -> (Double) pair[0]));
            final int limit = call.intQuery("limit", near.size());
            final Map<String, Object> events = new LinkedHashMap<>();
            for (Object[] pair : near.subList(0, Math.min(limit, near.size()))) {
                final Map<String, Object> event = (Map<String, Object>) pair[1];
                events.put((String) event.get("id"), List.of(List.of(event.get("lat"), event.get("lng"), event.get("radius"),
                        event.get("trigger"), event.get("delay"))));
            }
            return new PlatformServer.Reply(200, events);
        });
    }
}
