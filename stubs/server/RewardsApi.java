// Part of the server replacement: offers and orders paid with points, skill-testing questions, the
// points transactions, loyalty cards linked to the catalogue's retailers, and referrals.
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class RewardsApi {

    private final PlatformServer server;
    private final Map<Long, List<Map<String, Object>>> orders = new HashMap<>();
    /** Challenge id to {user id, offer id, passed}. */
    private final Map<String, Object[]> challenges = new HashMap<>();
    private final Map<Long, List<Map<String, Object>>> cards = new HashMap<>();
    private final Map<Long, List<Map<String, Object>>> referrals = new HashMap<>();
    private int nextQuestion;

    private RewardsApi(PlatformServer server) {
        this.server = server;
    }

    static void register(PlatformServer server) {
        final RewardsApi api = new RewardsApi(server);
        server.route("GET", PlatformServer.APP + "/offers", api::offers);
        server.route("GET", PlatformServer.APP + "/orders", api::orders);
        server.route("POST", PlatformServer.APP + "/offers/([^/]+)/orders", api::placeOrder);
        server.route("GET", PlatformServer.APP + "/challenges/skills_test_question", api::question);
        server.route("POST", PlatformServer.APP + "/offers/([^/]+)/challenges/skills_test_questions/([^/]+)", api::answer);
        server.route("GET", PlatformServer.APP + "/points/transactions", api::transactions);
        server.route("GET", PlatformServer.APP + "/loyalty_retailers", api::retailers);
        server.route("GET", PlatformServer.APP + "/loyalty_links", api::linkedCards);
        server.route("POST", PlatformServer.APP + "/loyalty_links", api::linkCard);
        server.route("DELETE", PlatformServer.APP + "/loyalty_links/([^/]+)", api::unlinkCard);
        server.route("GET", PlatformServer.APP + "/loyalty_transactions", api::cardTransactions);
        server.route("GET", PlatformServer.APP + "/referrals", api::referrals);
        server.route("GET", PlatformServer.APP + "/referrals/([^/]+)", api::referral);
        server.route("POST", PlatformServer.APP + "/referrals", api::sendReferrals);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) server.catalogue.getOrDefault(key, new ArrayList<>());
    }

    private Map<String, Object> find(String list, String id) {
        for (Map<String, Object> item : list(list)) {
            if (PlatformServer.text(item.get("id")).equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static PlatformServer.Reply orderError(String code, String base) {
        return PlatformServer.error(code, "order", Collections.singletonMap("base", base));
    }

    // ---- offers, orders, skills ----

    /** The offers, each with the user's status: available, or insufficient_points. */
    private PlatformServer.Reply offers(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        final List<Object> offers = new ArrayList<>();
        synchronized (server) {
            for (Map<String, Object> offer : list("offers")) {
                final Map<String, Object> json = new LinkedHashMap<>(offer);
                json.put("status", account == null ? "user_required"
                        : account.points >= ((Number) offer.get("points")).intValue() ? "available" : "insufficient_points");
                offers.add(json);
            }
        }
        return PlatformServer.ok("offers", offers);
    }

    private PlatformServer.Reply orders(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        synchronized (server) {
            return PlatformServer.ok("orders", new ArrayList<>(orders.getOrDefault(account.id, new ArrayList<>())));
        }
    }

    /** Checks the offer, the skill challenge and the balance, then takes the points. */
    private PlatformServer.Reply placeOrder(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final Map<String, Object> offer = find("offers", call.path.group(1));
        if (offer == null) {
            return orderError("offer_not_found", "No such offer.");
        }
        final Map<String, Object> given = call.map("order");
        final int quantity = given.get("quantity") instanceof Number ? ((Number) given.get("quantity")).intValue() : 1;
        if (quantity < 1) {
            return orderError("invalid_quantity", "The quantity must be at least 1.");
        }
        final int cost = ((Number) offer.get("points")).intValue() * quantity;
        synchronized (server) {
            if (Boolean.TRUE.equals(offer.get("requires_skills_test"))) {
                final Object challenge = given.get("challenge") instanceof Map ? ((Map<?, ?>) given.get("challenge")).get("id") : null;
                final Object[] passed = challenges.get(String.valueOf(challenge));
                if (passed == null || !passed[0].equals(account.id) || !passed[1].equals(PlatformServer.text(offer.get("id"))) || !(Boolean) passed[2]) {
                    return orderError("skills_test_required", "Answer the skill-testing question first.");
                }
                challenges.remove(String.valueOf(challenge));
            }
            if (account.points < cost) {
                return orderError("insufficient_points", "Not enough points for this reward.");
            }
            final long id = server.nextId();
            server.transaction(account, -cost, "used", PlatformServer.text(offer.get("type")), "Ordered " + offer.get("name"), id);
            final Map<String, Object> user = new LinkedHashMap<>();
            user.put("id", account.id);
            user.put("available_points", account.points);
            user.put("test_points", account.testPoints);
            final Map<String, Object> order = new LinkedHashMap<>();
            order.put("id", id);
            order.put("user_id", account.id);
            order.put("offer_id", offer.get("id"));
            order.put("quantity", quantity);
            order.put("points", cost);
            order.put("status", "physical".equals(offer.get("type")) ? "pending_approval" : "approved");
            order.put("created_at", PlatformServer.now());
            order.put("name", offer.get("name"));
            order.put("logo", offer.get("logo"));
            order.put("description", offer.get("description"));
            order.put("data", offer.get("data"));
            if (given.get("shipping_address") != null) {
                order.put("shipping_address", given.get("shipping_address"));
            }
            orders.computeIfAbsent(account.id, k -> new ArrayList<>()).add(order);
            final Map<String, Object> reply = new LinkedHashMap<>(order);
            reply.put("user", user);
            return PlatformServer.ok("order", reply);
        }
    }

    private static Map<String, Object> challengeJson(String id, String status, Map<String, Object> question) {
        final Map<String, Object> questionJson = new LinkedHashMap<>();
        questionJson.put("id", question.get("id"));
        questionJson.put("question", question.get("question"));
        final Map<String, Object> challenge = new LinkedHashMap<>();
        challenge.put("id", id);
        challenge.put("status", status);
        challenge.put("skills_test_question", questionJson);
        return challenge;
    }

    /** The next of the catalogue's questions, in turn. */
    private PlatformServer.Reply question(PlatformServer.Call call) {
        if (call.user() == null) {
            return PlatformServer.notLoggedIn();
        }
        final List<Map<String, Object>> questions = list("skill_questions");
        synchronized (this) {
            final Map<String, Object> question = questions.get(nextQuestion++ % questions.size());
            return PlatformServer.ok("challenge", challengeJson(String.valueOf(server.nextId()), "pending", question));
        }
    }

    /** Checks the answer; a passed challenge's id lets one order of that offer through. */
    @SuppressWarnings("unchecked")
    private PlatformServer.Reply answer(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final Map<String, Object> question = find("skill_questions", call.path.group(2));
        if (question == null || find("offers", call.path.group(1)) == null) {
            return PlatformServer.error("challenge_not_found", "No such offer or question.");
        }
        final Map<String, Object> asked = (Map<String, Object>) call.map("challenge").getOrDefault("skills_test_question", new HashMap<>());
        final boolean passed = String.valueOf(question.get("answer")).equalsIgnoreCase(String.valueOf(asked.get("response")).trim());
        final String id = String.valueOf(server.nextId());
        synchronized (server) {
            challenges.put(id, new Object[]{account.id, call.path.group(1), passed});
        }
        return PlatformServer.ok("challenge", challengeJson(id, passed ? "passed" : "failed", question));
    }

    // ---- points transactions ----

    private static long parseDate(String text, String format) {
        try {
            final SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            return parser.parse(text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** A bound given as Date.toString() text; none when absent or unreadable. */
    private static long bound(PlatformServer.Call call, String key, long otherwise) {
        final String text = call.query.get(key);
        final long time = text == null ? -1 : parseDate(text, "EEE MMM dd HH:mm:ss zzz yyyy");
        return time < 0 ? otherwise : time;
    }

    /** The user's transactions, newest first, a page at a time after the cursor. */
    private PlatformServer.Reply transactions(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final long start = bound(call, "start_date", Long.MIN_VALUE);
        final long end = bound(call, "end_date", Long.MAX_VALUE);
        final List<Map<String, Object>> matching = new ArrayList<>();
        synchronized (server) {
            for (Map<String, Object> transaction : account.transactions) {
                final long time = parseDate((String) transaction.get("date"), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                if (time >= start && time <= end) {
                    matching.add(0, new LinkedHashMap<>(transaction));
                }
            }
        }
        final int from = Math.min(matching.size(), Math.max(0, call.intQuery("cursor", 0)));
        final int limit = call.intQuery("limit", 0) > 0 ? call.intQuery("limit", 0) : 25;
        final int to = Math.min(matching.size(), from + limit);
        final Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("transactions", matching.subList(from, to));
        payload.put("cursor", to < matching.size() ? String.valueOf(to) : null);
        return PlatformServer.ok(payload);
    }

    // ---- loyalty cards ----

    private Map<String, Object> retailerJson(Map<String, Object> retailer, PlatformServer.Account account) {
        final Map<String, Object> json = new LinkedHashMap<>(retailer);
        json.remove("zips");
        json.remove("transactions");
        boolean linked = false;
        if (account != null) {
            for (Map<String, Object> card : cards.getOrDefault(account.id, new ArrayList<>())) {
                linked |= PlatformServer.text(retailer.get("id")).equals(card.get("retailer_id"));
            }
        }
        json.put("linked", linked);
        return json;
    }

    /** The retailers serving the zip code (all of them without one), with their count as data. */
    @SuppressWarnings("unchecked")
    private PlatformServer.Reply retailers(PlatformServer.Call call) {
        final String zip = call.query.get("zip");
        final List<Object> retailers = new ArrayList<>();
        synchronized (server) {
            for (Map<String, Object> retailer : list("retailers")) {
                if (zip == null || ((List<String>) retailer.getOrDefault("zips", new ArrayList<>())).contains(zip)) {
                    retailers.add(retailerJson(retailer, call.user()));
                }
            }
        }
        final Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("retailers", retailers);
        payload.put("data", Map.of("total", retailers.size()));
        return PlatformServer.ok(payload);
    }

    private Map<String, Object> cardJson(Map<String, Object> card, PlatformServer.Account account) {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", card.get("id"));
        json.put("card_number", card.get("card_number"));
        json.put("retailer", retailerJson(find("retailers", (String) card.get("retailer_id")), account));
        return json;
    }

    private PlatformServer.Reply linkedCards(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final List<Object> linked = new ArrayList<>();
        synchronized (server) {
            for (Map<String, Object> card : cards.getOrDefault(account.id, new ArrayList<>())) {
                linked.add(cardJson(card, account));
            }
        }
        return PlatformServer.ok("loyalty_cards", linked);
    }

    private PlatformServer.Reply linkCard(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final Map<String, Object> given = call.map("loyalty_card");
        final String number = String.valueOf(given.get("card_number"));
        final String retailerId = String.valueOf(given.get("retailer_id"));
        if (find("retailers", retailerId) == null) {
            return PlatformServer.error("invalid_retailer_id", "No such retailer.");
        }
        if (!number.matches("[0-9 -]{4,30}")) {
            return PlatformServer.error("invalid_card_number", "The card number is not valid.");
        }
        synchronized (server) {
            final List<Map<String, Object>> linked = cards.computeIfAbsent(account.id, k -> new ArrayList<>());
            for (Map<String, Object> card : linked) {
                if (retailerId.equals(card.get("retailer_id"))) {
                    return PlatformServer.error("already_linked", "A card of this retailer is linked already.");
                }
            }
            final Map<String, Object> card = new LinkedHashMap<>();
            card.put("id", server.nextId());
            card.put("card_number", number);
            card.put("retailer_id", retailerId);
            card.put("linked_at", PlatformServer.now());
            linked.add(card);
            return PlatformServer.ok("loyalty_card", cardJson(card, account));
        }
    }

    private PlatformServer.Reply unlinkCard(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        synchronized (server) {
            if (cards.getOrDefault(account.id, new ArrayList<>()).removeIf(card -> PlatformServer.text(card.get("id")).equals(call.path.group(1)))) {
                return PlatformServer.ok(new HashMap<>());
            }
        }
        return PlatformServer.error("card_not_found", "No such linked card.");
    }

    /** The purchases made with the user's linked cards at their retailers. */
    @SuppressWarnings("unchecked")
    private PlatformServer.Reply cardTransactions(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final List<Map<String, Object>> purchases = new ArrayList<>();
        synchronized (server) {
            for (Map<String, Object> card : cards.getOrDefault(account.id, new ArrayList<>())) {
                final List<Map<String, Object>> made = (List<Map<String, Object>>) find("retailers", (String) card.get("retailer_id"))
                        .getOrDefault("transactions", new ArrayList<>());
                for (int i = 0; i < made.size(); i++) {
                    final Map<String, Object> purchase = new LinkedHashMap<>(made.get(i));
                    purchase.put("id", ((Number) card.get("id")).longValue() * 100 + i);
                    purchase.put("transaction_datetime", card.get("linked_at"));
                    purchase.put("created_at", card.get("linked_at"));
                    purchase.put("updated_at", card.get("linked_at"));
                    purchases.add(purchase);
                }
            }
        }
        return PlatformServer.ok("loyalty_transactions", PlatformServer.page(purchases, call));
    }

    // ---- referrals ----

    private PlatformServer.Reply referrals(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        synchronized (server) {
            return PlatformServer.ok("referrals", new ArrayList<>(referrals.getOrDefault(account.id, new ArrayList<>())));
        }
    }

    private PlatformServer.Reply referral(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        synchronized (server) {
            for (Map<String, Object> referral : referrals.getOrDefault(account.id, new ArrayList<>())) {
                if (PlatformServer.text(referral.get("id")).equals(call.path.group(1))) {
                    return PlatformServer.ok("referrals", Collections.singletonList(referral));
                }
            }
        }
        return PlatformServer.error("referral_not_found", "No such referral.");
    }

    /** Keeps each new referral; an email the user referred before comes back among the errors. */
    @SuppressWarnings("unchecked")
    private PlatformServer.Reply sendReferrals(PlatformServer.Call call) {
        final PlatformServer.Account account = call.user();
        if (account == null) {
            return PlatformServer.notLoggedIn();
        }
        final List<Object> created = new ArrayList<>();
        final List<Object> refused = new ArrayList<>();
        synchronized (server) {
            final List<Map<String, Object>> own = referrals.computeIfAbsent(account.id, k -> new ArrayList<>());
            for (Object given : (List<Object>) call.body.getOrDefault("referrals", new ArrayList<>())) {
                final Map<String, Object> referral = new LinkedHashMap<>((Map<String, Object>) given);
                referral.remove("extras");
                final String email = String.valueOf(referral.get("email"));
                if (own.stream().anyMatch(r -> email.equalsIgnoreCase(String.valueOf(r.get("email"))))) {
                    final Map<String, Object> errors = new LinkedHashMap<>();
                    errors.put("code", "already_referred");
                    errors.put("email", Collections.singletonList("has already been referred"));
                    referral.put("errors", errors);
                    refused.add(referral);
                    continue;
                }
                referral.put("id", server.nextId());
                referral.put("status", "pending");
                referral.put("pending_at", PlatformServer.now());
                referral.put("conversion_points", 100);
                own.add(referral);
                created.add(referral);
            }
        }
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("referrals", created);
        if (!refused.isEmpty()) {
            final Map<String, Object> errors = new LinkedHashMap<>();
            errors.put("code", "referrals_refused");
            errors.put("message", refused.size() + " referral(s) refused.");
            errors.put("referrals", refused);
            body.put("errors", errors);
        }
        return new PlatformServer.Reply(200, body);
    }
}
