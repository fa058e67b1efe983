// Part of the server replacement: receipt image validations, one image a request, incomplete
// until all the images the upload announced have arrived.
package server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ReceiptsApi {

    private final PlatformServer server;
    private final Map<Long, List<Map<String, Object>>> validations = new HashMap<>();

    private ReceiptsApi(PlatformServer server) {
        this.server = server;
    }

    static void register(PlatformServer server) {
        final ReceiptsApi api = new ReceiptsApi(server);
        server.route("POST", PlatformServer.APP + "/image_validations", api::start);
        server.route("POST", PlatformServer.APP + "/image_validations/([^/]+)/images", api::addImage);
        server.route("GET", PlatformServer.APP + "/image_validations", api::list);
    }

    /** The image as the validation keeps it; null when its data is no JPEG. */
    private Map<String, Object> image(Map<String, Object> given) {
        try {
            final byte[] jpeg = Base64.getDecoder().decode(String.valueOf(given.get("base64_data")));
            if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
                return null;
            }
            final Map<String, Object> image = new LinkedHashMap<>();
            image.put("id", given.get("id"));
            image.put("mime_type", given.get("mime_type"));
            image.put("size", jpeg.length);
            image.put("url", "http://localhost/receipts/" + server.nextId() + ".jpg");
            return image;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void updateStatus(Map<String, Object> validation) {
        final int count = ((List<Object>) validation.get("images")).size();
        validation.put("status", count < (Integer) validation.get("image_count") ? "incomplete" : "pending");
        validation.put("updated_at", PlatformServer.now());
    }

    @SuppressWarnings("unchecked")
    private PlatformServer.Reply start(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final Map<String, Object> given = call.map("image_validation");
        final List<Map<String, Object>> images = (List<Map<String, Object>>) given.getOrDefault("images", new ArrayList<>());
        if (images.size() != 1 || given.get("external_id") == null) {
            return PlatformServer.error("invalid_upload", "An upload starts with one image and its group id.");
        }
        final Map<String, Object> image = image(images.get(0));
        if (image == null) {
            return PlatformServer.error("invalid_image", "The image is no JPEG.");
        }
        final Map<String, Object> validation = new LinkedHashMap<>();
        validation.put("id", server.nextId());
        validation.put("external_id", given.get("external_id"));
        validation.put("user_id", account.id);
        validation.put("campaign_id", given.get("campaign_id"));
        validation.put("placement_id", given.get("placement_id"));
        validation.put("validation_type", given.get("validation_type"));
        validation.put("image_count", Math.max(1, given.get("image_count") instanceof Number ? ((Number) given.get("image_count")).intValue() : 1));
        validation.put("created_at", PlatformServer.now());
        validation.put("data", given.getOrDefault("data", new HashMap<>()));
        validation.put("images", new ArrayList<>(List.of(image)));
        updateStatus(validation);
        synchronized (server) {
            validations.computeIfAbsent(account.id, k -> new ArrayList<>()).add(validation);
            return PlatformServer.ok("image_validation", new LinkedHashMap<>(validation));
        }
    }

    @SuppressWarnings("unchecked")
    private PlatformServer.Reply addImage(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final Map<String, Object> image = image(call.map("image"));
        if (image == null) {
            return PlatformServer.error("invalid_image", "The image is no JPEG.");
        }
        synchronized (server) {
            for (Map<String, Object> validation : validations.getOrDefault(account.id, new ArrayList<>())) {
                if (String.valueOf(validation.get("id")).equals(call.path.group(1))) {
                    if (!"incomplete".equals(validation.get("status"))) {
                        return PlatformServer.error("upload_complete", "All the images have arrived already.");
                    }
                    ((List<Object>) validation.get("images")).add(image);
                    updateStatus(validation);
                    return PlatformServer.ok("image_validation", new LinkedHashMap<>(validation));
                }
            }
        }
        return PlatformServer.error("validation_not_found", "No such image validation.");
    }

    private PlatformServer.Reply list(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        synchronized (server) {
            final List<Object> page = new ArrayList<>();
            for (Map<String, Object> validation : PlatformServer.page(validations.getOrDefault(account.id, new ArrayList<>()), call)) {
                page.add(new LinkedHashMap<>(validation));
            }
            return PlatformServer.ok("image_validations", page);
        }
    }
}
