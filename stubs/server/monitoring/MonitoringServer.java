// Stand-in for the monitoring service that the app talks to (its sign-in server and REST API),
// which cannot be reached here. It serves the users, topics and documents of data.json beside it
// and computes every answer from that data and the request. Document ages are in hours before the
// server's start. Run it with main(port), or start(0) in-process on a free port.
package monitoring;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonitoringServer {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private static final Pattern MENTION = Pattern.compile("/rest-service/facet/topic/([^/]+)/mention/?");

    private final JsonArray users;
    private final List<JsonObject> documents = new ArrayList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> mobileSettings = new ConcurrentHashMap<>();
    private HttpServer server;

    public MonitoringServer() {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                MonitoringServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        users = data.getAsJsonArray("users");
        long started = System.currentTimeMillis();
        for (JsonElement element : data.getAsJsonArray("documents")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject document = source.deepCopy();
            JsonArray duplicates = source.has("duplicates") ? source.getAsJsonArray("duplicates") : new JsonArray();
            document.remove("ageHours");
            document.remove("duplicates");
            document.addProperty("date", started - source.get("ageHours").getAsLong() * HOUR);
            document.addProperty("childrenCount", duplicates.size());
            document.add("childrenDomain", duplicates);
            documents.add(document);
        }
        documents.sort(Comparator.comparingLong((JsonObject d) -> d.get("date").getAsLong()).reversed());
    }

    public MonitoringServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 400, e.toString());
            }
        });
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last settings that the app posted for this login, or null. */
    public Map<String, String> getMobileSettings(String login) {
        return mobileSettings.get(login);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new MonitoringServer().start(port);
        System.out.println("Monitoring stand-in on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");

        if (path.equals("/auth-server/login.do")) {
            Map<String, String> form = parseForm(body);
            JsonObject user = findUser(form.get("username"));
            String location = host + "/login?error=bad_credentials";
            if (user != null && user.get("password").getAsString().equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, form.get("username"));
                location = host + "/#access_token=" + token + "&token_type=bearer";
            }
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, 302, "");
            return;
        }
        if (!path.startsWith("/rest-service/")) {
            send(exchange, 404, "");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String login = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
        if (login == null) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }

        Matcher mention = MENTION.matcher(path);
        if (path.equals("/rest-service/me/topic")) {
            JsonArray topics = findUser(login).getAsJsonArray("topics");
            int start = Integer.parseInt(query.getOrDefault("start", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
            JsonArray page = new JsonArray();
            for (int i = start; i < topics.size() && i < start + limit; i++) {
                page.add(topics.get(i));
            }
            sendData(exchange, page);
        } else if (mention.matches()) {
            // One entry per day that has mentions of the topic in the request's window.
            Map<Long, Integer> perDay = new TreeMap<>();
            for (JsonObject document : select(mention.group(1), JsonParser.parseString(body).getAsJsonObject())) {
                perDay.merge(document.get("date").getAsLong() / DAY * DAY, 1, Integer::sum);
            }
            JsonArray days = new JsonArray();
            for (Map.Entry<Long, Integer> day : perDay.entrySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("date", day.getKey());
                entry.addProperty("count", day.getValue());
                days.add(entry);
            }
            sendData(exchange, days);
        } else if (path.startsWith("/rest-service/search/searchTopic")) {
            List<JsonObject> found = select(query.get("id"), JsonParser.parseString(body).getAsJsonObject());
            int numRows = Integer.parseInt(query.getOrDefault("numRows", "30"));
            int from = (Integer.parseInt(query.getOrDefault("pageNum", "1")) - 1) * numRows;
            JsonObject result = new JsonObject();
            result.add("data", new Gson().toJsonTree(found.subList(Math.min(from, found.size()),
                    Math.min(from + numRows, found.size()))));
            sendData(exchange, result);
        } else if (path.equals("/rest-service/user/mobilesettings")) {
            Map<String, String> form = parseForm(body);
            mobileSettings.put(form.getOrDefault("login", login), form);
            System.out.println("mobilesettings from " + login + ": " + form);
            send(exchange, 200, "{}");
        } else {
            send(exchange, 404, "");
        }
    }

    /** The topic's documents in [startDate, endDate] of the request's media types and sentiment, newest first. */
    private List<JsonObject> select(String topicId, JsonObject request) {
        long startDate = request.get("startDate").getAsLong();
        long endDate = request.get("endDate").getAsLong();
        List<String> mediaTypes = new ArrayList<>();
        if (request.has("mediaTypeList") && request.get("mediaTypeList").isJsonArray()) {
            for (JsonElement mediaType : request.getAsJsonArray("mediaTypeList")) {
                mediaTypes.add(mediaType.getAsString());
            }
        }
        JsonElement sentiment = request.get("sentiment");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject document : documents) {
            long date = document.get("date").getAsLong();
            if (document.get("topic").getAsString().equals(topicId)
                    && date >= startDate && date <= endDate
                    && (mediaTypes.isEmpty() || mediaTypes.contains(document.get("mediaType").getAsString()))
                    && (sentiment == null || sentiment.isJsonNull()
                        || sentiment.getAsString().equalsIgnoreCase(document.get("sentiment").getAsString()))) {
                found.add(document);
            }
        }
        return found;
    }

    private JsonObject findUser(String login) {
        for (JsonElement user : users) {
            if (user.getAsJsonObject().get("login").getAsString().equals(login)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void sendData(HttpExchange exchange, JsonElement data) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        send(exchange, 200, answer.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
