/*
 * Stand-in for the provider's API server, which can't be had here: the calls of
 * com.priredex.common.rest.Api, served on this machine with the JDK's HttpServer. It keeps its
 * users, sessions, purchases and received reports in memory, and ships its locations, port map and
 * OpenVPN config as data files beside this class. Runs and tests change a user or the locations
 * through its own methods.
 */
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priredex.Config;
import com.priredex.common.utils.MD5Helper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves every call on one HttpServer context: handle records "METHOD /path", sleeps while the
 * delayNext count lasts, then runs answer under the instance lock, so requests and the
 * synchronized test methods never interleave on users, sessions or paidTokens. answer sends the
 * four POST routes to register, login, verifyPayment and report, and every GET needs a known
 * session_auth_hash query value. Sessions map a random hash to a username; addUser and login each
 * add one, and none is removed. A token given to markPaid verifies once, as verifyPayment removes
 * it when making the user premium.
 */
public class ApiServer {
    public static final int STATUS_FINE = 1;
    public static final int STATUS_EXPIRED = 2;
    public static final int STATUS_BANNED = 3;
    static final long FREE_TRAFFIC = 2L * 1024 * 1024 * 1024;

    static class User {
        String username;
        String password;
        String userId;
        int status = STATUS_FINE;
        long trafficMax = FREE_TRAFFIC;
        long trafficUsed;
        boolean premium;
        long regDate = System.currentTimeMillis() / 1000;
        String vpnUsername;
        String vpnPassword;
    }

    private final HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> paidTokens = new HashSet<>();
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger delayed = new AtomicInteger();
    private volatile long delayMs;
    private JsonObject locations;
    private final JsonObject portMap;
    private final String ovpnConfig;

    public ApiServer(int port) throws IOException {
        locations = JsonParser.parseString(resource("locations.json")).getAsJsonObject();
        portMap = JsonParser.parseString(resource("portmap.json")).getAsJsonObject();
        ovpnConfig = resource("server.ovpn");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on the port of Config.API_ENDPOINT.
     */
    public static ApiServer start() throws IOException {
        ApiServer apiServer = new ApiServer(URI.create(Config.API_ENDPOINT).getPort());
        apiServer.server.start();
        return apiServer;
    }

    public void stop() {
        server.stop(0);
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---- what runs and tests change or read ----

    /**
     * A registered user with an open session, as a previous run of the app leaves it; returns the
     * session's hash.
     */
    public synchronized String addUser(String username, String password) {
        User user = new User();
        user.username = username;
        user.password = password;
        user.userId = String.valueOf(users.size() + 1);
        user.vpnUsername = "vpn-" + username;
        user.vpnPassword = UUID.randomUUID().toString().substring(0, 12);
        users.put(username, user);
        return newSession(user);
    }

    public synchronized void setStatus(String username, int status) {
        users.get(username).status = status;
    }

    public synchronized boolean isPremium(String username) {
        return users.get(username).premium;
    }

    public synchronized JsonObject getLocations() {
        return locations.deepCopy();
    }

    public synchronized void setLocations(JsonObject newLocations) {
        locations = newLocations.deepCopy();
    }

    /**
     * Marks a store purchase token as paid, so that its verification succeeds.
     */
    public synchronized void markPaid(String purchaseToken) {
        paidTokens.add(purchaseToken);
    }

    public List<Map<String, String>> getReports() {
        return new ArrayList<>(reports);
    }

    /**
     * "METHOD /Path" of each request received, in order.
     */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * The next count requests are answered only after ms milliseconds.
     */
    public void delayNext(int count, long ms) {
        delayMs = ms;
        delayed.set(count);
    }

    // ---- the API ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            if (delayed.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                Thread.sleep(delayMs);
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Answer answer;
            synchronized (this) {
                answer = answer(method, path, query, body);
            }
            byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            exchange.sendResponseHeaders(answer.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    static class Answer {
        final int status;
        final String body;
        final String contentType;

        Answer(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Answer json(int status, JsonElement body) {
            return new Answer(status, body.toString(), "application/json");
        }

        static Answer error(int status, int errorCode, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("errorCode", errorCode);
            body.addProperty("errorMessage", message);
            return json(status, body);
        }

        static Answer data(JsonElement data) {
            JsonObject body = new JsonObject();
            body.add("data", data);
            return json(200, body);
        }
    }

    private Answer answer(String method, String path, Map<String, String> query, String body) {
        String route = method + " " + path;
        switch (route) {
            case "POST /Users":
                return register(JsonParser.parseString(body).getAsJsonObject());
            case "POST /Session":
                return login(JsonParser.parseString(body).getAsJsonObject());
            case "POST /AndroidIPN":
                return verifyPayment(JsonParser.parseString(body).getAsJsonObject());
            case "POST /Report/applog":
                return report(parseForm(body));
        }
        if (!method.equals("GET")) {
            return Answer.error(404, 404, "no such call");
        }
        User user = users.get(sessions.get(query.get("session_auth_hash")));
        if (user == null) {
            return Answer.error(400, 701, "invalid session_auth_hash");
        }
        switch (path) {
            case "/Session":
                return Answer.data(userFields(user, query.get("session_auth_hash")));
            case "/ServerCredentials":
                JsonObject credentials = new JsonObject();
                credentials.addProperty("username", base64(user.vpnUsername));
                credentials.addProperty("password", base64(user.vpnPassword));
                return Answer.data(credentials);
            case "/ServerLocations":
                return Answer.json(200, locations);
            case "/PortMap":
                return Answer.json(200, portMap);
            case "/ServerConfigs":
                return new Answer(200, base64(ovpnConfig), "text/plain");
        }
        return Answer.error(404, 404, "no such call");
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean clientAuthorized(JsonObject request) {
        return request.has("time") && request.has("client_auth_hash")
                && MD5Helper.md5(Config.AUTHORIZATION_KEY + request.get("time").getAsString())
                .equals(request.get("client_auth_hash").getAsString());
    }

    private Answer register(JsonObject request) {
        if (!clientAuthorized(request)) {
            return Answer.error(401, 501, "client not authorized");
        }
        String username = request.get("username").getAsString();
        if (users.containsKey(username)) {
            return Answer.error(409, 409, "username already taken");
        }
        String session = addUser(username, request.get("password").getAsString());
        return Answer.data(userFields(users.get(username), session));
    }

    private Answer login(JsonObject request) {
        if (!clientAuthorized(request)) {
            return Answer.error(401, 501, "client not authorized");
        }
        User user = users.get(request.get("username").getAsString());
        if (user == null) {
            return Answer.error(403, 403, "no such user");
        }
        if (!user.password.equals(request.get("password").getAsString())) {
            return Answer.error(400, 702, "wrong password");
        }
        if (user.status == STATUS_BANNED) {
            return Answer.error(400, 706, "user is banned");
        }
        return Answer.data(userFields(user, newSession(user)));
    }

    private Answer verifyPayment(JsonObject request) {
        User user = users.get(sessions.get(request.get("session_auth_hash").getAsString()));
        if (!clientAuthorized(request)) {
            return Answer.error(401, 501, "client not authorized");
        }
        if (user == null) {
            return Answer.error(400, 701, "invalid session_auth_hash");
        }
        if (!paidTokens.remove(request.get("purchase_token").getAsString())) {
            return Answer.error(402, 801, "purchase not verified");
        }
        user.premium = true;
        return Answer.data(userFields(user, request.get("session_auth_hash").getAsString()));
    }

    private Answer report(Map<String, String> form) {
        if (!sessions.containsKey(form.get("session_auth_hash"))) {
            return Answer.error(400, 701, "invalid session_auth_hash");
        }
        reports.add(form);
        JsonObject received = new JsonObject();
        received.addProperty("received", true);
        return Answer.data(received);
    }

    private String newSession(User user) {
        String hash = UUID.randomUUID().toString().replace("-", "");
        sessions.put(hash, user.username);
        return hash;
    }

    private static JsonObject userFields(User user, String sessionHash) {
        JsonObject fields = new JsonObject();
        fields.addProperty("session_auth_hash", sessionHash);
        fields.addProperty("user_id", user.userId);
        fields.addProperty("username", user.username);
        fields.addProperty("billing_plan_id", user.premium ? 2 : 1);
        fields.addProperty("is_premium", user.premium ? 1 : 0);
        fields.add("premium_expiry_date", com.google.gson.JsonNull.INSTANCE);
        fields.addProperty("rebill", 0);
        fields.addProperty("reg_date", user.regDate);
        fields.addProperty("status", user.status);
        fields.addProperty("traffic_max", user.trafficMax);
        fields.addProperty("traffic_used", user.trafficUsed);
        return fields;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> result = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }
}
