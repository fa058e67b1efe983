// The server replacement: a small in-memory stand-in of the platform's API host and login host, on
// loopback, doing the real work (accounts, sessions, points, ...) from its catalogue file. The
// OAuth/login part is a plain sign-in stand-in: no real identity provider stands behind it.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {

    /** The app's API paths: /api/v1/apps/{app key}. */
    static final String APP = "/api/v1/apps/[^/]+";
    static final String SESSION_COOKIE = "_session2";
    static final String LOGIN_COOKIE = "_login_session";

    static final Path SETTINGS = Paths.get("src/main/assets/obvefen.properties");
    static final Path CATALOGUE = Paths.get("stubs/server/catalogue.json");

    final Gson gson = new GsonBuilder().create();
    final Map<String, Object> catalogue;
    final Properties settings = new Properties();
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);

    /** Every request as "METHOD /path?query", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Every feed-message action reported, as the body it came with and the user's id. */
    public final List<Map<String, Object>> actions = Collections.synchronizedList(new ArrayList<>());

    /** Each device push token the server keeps, with its user's id ("" for none). */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    /** How often each tracking path was hit. */
    public final Map<String, Integer> trackingHits = new ConcurrentHashMap<>();

    /** The stand-in SMS outbox: every text the server "sent" as {phone, text}, kept and logged. */
    public final List<String[]> smsOutbox = Collections.synchronizedList(new ArrayList<>());

    final Map<Long, Account> accounts = new HashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    LoginHost loginHost;
    IdentityApi identity;

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    /** One user of the app, with what the server keeps for it. */
    static class Account {
        final long id;
        final Map<String, Object> profile = new LinkedHashMap<>();
        String password;
        int points;
        int testPoints;
        final String createdAt;
        final List<Map<String, Object>> transactions = new ArrayList<>();

        Account(long id, String createdAt) {
            this.id = id;
            this.createdAt = createdAt;
        }
    }

    /** One request as the handlers see it. */
    class Call {
        final String method;
        final Matcher path;
        final Map<String, String> query;
        final Map<String, Object> body;
        final List<String> cookies;
        final String baseURL;

        Call(String method, Matcher path, Map<String, String> query, Map<String, Object> body, List<String> cookies, String baseURL) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.cookies = cookies;
            this.baseURL = baseURL;
        }

        /** The value of the named cookie, or null. */
        String cookie(String name) {
            for (String cookie : cookies) {
                if (cookie.startsWith(name + "=")) {
                    return cookie.substring(name.length() + 1);
                }
            }
            return null;
        }

        /** The account of the session this request carries, or null. */
        Account user() {
            synchronized (PlatformServer.this) {
                return sessions.get(cookie(SESSION_COOKIE));
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map(String key) {
            final Object value = body.get(key);
            return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
        }

        int intQuery(String key, int otherwise) {
            try {
                return Integer.parseInt(query.get(key));
            } catch (RuntimeException e) {
                return otherwise;
            }
        }
    }

    /** What a handler answers: a status, a JSON body (or text) and headers. */
    static class Reply {
        final int status;
        final Object body;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    public PlatformServer(int port) throws IOException {
        try (Reader in = Files.newBufferedReader(SETTINGS)) {
            settings.load(in);
        }
        catalogue = gson.fromJson(new String(Files.readAllBytes(CATALOGUE), StandardCharsets.UTF_8), Map.class);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::serve);
        LoginHost.register(this);
        IdentityApi.register(this);
        EventsApi.register(this);
        ContentApi.register(this);
        PushApi.register(this);
        RewardsApi.register(this);
        ReceiptsApi.register(this);
        PlacesApi.register(this);
        GeoApi.register(this);
    }

    /** The port the settings' API server URL names. */
    public static int settingsPort() throws IOException {
        final Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(SETTINGS)) {
            properties.load(in);
        }
        return java.net.URI.create(properties.getProperty("ServerURL")).getPort();
    }

    public PlatformServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : settingsPort();
        new PlatformServer(port).start();
        System.out.println("Server replacement listening on http://localhost:" + port);
    }

    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    // ---- replies ----

    static Reply ok(Map<String, Object> payload) {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "ok");
        body.putAll(payload);
        return new Reply(200, body);
    }

    static Reply ok(String key, Object value) {
        final Map<String, Object> payload = new LinkedHashMap<>();
        payload.put(key, value);
        return ok(payload);
    }

    /** An error the app sees: HTTP 200 with status "error" and the code and message. */
    static Reply error(String code, String message) {
        return error(code, "message", message);
    }

    /** An error whose code comes with one more entry, such as the fields a request got wrong. */
    static Reply error(String code, String key, Object detail) {
        final Map<String, Object> errors = new LinkedHashMap<>();
        errors.put("code", code);
        errors.put(key, detail);
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "error");
        body.put("errors", errors);
        return new Reply(200, body);
    }

    static Reply notLoggedIn() {
        return error("not_logged_in", "No user is signed in.");
    }

    /** A catalogue or JSON value as text; Gson reads numbers as doubles, so 1101.0 becomes "1101". */
    static String text(Object value) {
        return value instanceof Number ? String.valueOf(((Number) value).longValue()) : String.valueOf(value);
    }

    /** The page the request's "limit" and "page" ask for (pages count from 1; no limit is all). */
    static <T> List<T> page(List<T> items, Call call) {
        final int limit = call.intQuery("limit", 0) > 0 ? call.intQuery("limit", 0) : items.size();
        final int from = Math.min(items.size(), (Math.max(1, call.intQuery("page", 1)) - 1) * limit);
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + limit)));
    }

    // ---- state helpers ----

    synchronized Account newAccount() {
        final Account account = new Account(ids.incrementAndGet(), now());
        accounts.put(account.id, account);
        return account;
    }

    synchronized Account accountByEmail(String email) {
        for (Account account : accounts.values()) {
            if (email != null && email.equalsIgnoreCase((String) account.profile.get("email"))) {
                return account;
            }
        }
        return null;
    }

    long nextId() {
        return ids.incrementAndGet();
    }

    String token() {
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        final StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    static String now() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The user as the app reads it. */
    synchronized Map<String, Object> userJson(Account account, boolean withProfile) {
        final Map<String, Object> user = new LinkedHashMap<>(account.profile);
        user.remove("user_profile");
        if (withProfile) {
            user.put("user_profile", account.profile.getOrDefault("user_profile", new HashMap<>()));
        }
        user.put("id", account.id);
        user.put("available_points", account.points);
        user.put("test_points", account.testPoints);
        user.put("created_at", account.createdAt);
        user.put("updated_at", account.profile.getOrDefault("updated_at", account.createdAt));
        user.put("registered_at", account.createdAt);
        return user;
    }

    /**
     * Moves the user's balance by the points (a credit when positive, a debit when negative) and
     * records the transaction.
     */
    synchronized Map<String, Object> transaction(Account account, int points, String source, String type, String description, long recordModelId) {
        account.points += points;
        final Map<String, Object> transaction = new LinkedHashMap<>();
        transaction.put("record_id", String.valueOf(nextId()));
        transaction.put("record_model_id", recordModelId);
        transaction.put("transaction", points < 0 ? "debit" : "credit");
        transaction.put("points", Math.abs(points));
        transaction.put("balance", account.points);
        transaction.put("source", source);
        transaction.put("type", type);
        transaction.put("description", description);
        transaction.put("date", now());
        account.transactions.add(transaction);
        return transaction;
    }

    /** Opens a server session for the account: its cookie. */
    synchronized String openSession(Account account) {
        final String id = token();
        sessions.put(id, account);
        return SESSION_COOKIE + "=" + id + "; Path=/";
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            final String method = exchange.getRequestMethod();
            final String path = exchange.getRequestURI().getRawPath();
            final String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            Reply reply = new Reply(404, error("not_found", "No such path: " + path).body);
            for (Route route : routes) {
                final Matcher matcher = route.path.matcher(path);
                if (route.method.equals(method) && matcher.matches()) {
                    reply = route.handler.handle(new Call(method, matcher, query(rawQuery), body(exchange),
                            cookies(exchange), "http://localhost:" + http.getAddress().getPort()));
                    break;
                }
            }
            send(exchange, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, new Reply(500, error("server_error", String.valueOf(e)).body));
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, Reply reply) throws IOException {
        for (Map.Entry<String, List<String>> header : reply.headers.entrySet()) {
            for (String value : header.getValue()) {
                exchange.getResponseHeaders().add(header.getKey(), value);
            }
        }
        final byte[] bytes;
        if (reply.body instanceof String) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            bytes = ((String) reply.body).getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> query(String rawQuery) {
        final Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                final String key = eq < 0 ? pair : pair.substring(0, eq);
                final String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(key), decode(value));
            }
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> body(HttpExchange exchange) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        final String text = bytes.toString(StandardCharsets.UTF_8);
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
            return new HashMap<>(query(text));
        }
        try {
            final Map<String, Object> body = gson.fromJson(text, Map.class);
            return body == null ? new HashMap<>() : body;
        } catch (RuntimeException e) {
            return new HashMap<>();
        }
    }

    /** Every cookie the request carries, as "name=value" (or a bare value). */
    private static List<String> cookies(HttpExchange exchange) {
        final List<String> cookies = new ArrayList<>();
        final List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split(";")) {
                    if (!cookie.trim().isEmpty()) {
                        cookies.add(cookie.trim());
                    }
                }
            }
        }
        return cookies;
    }
}
