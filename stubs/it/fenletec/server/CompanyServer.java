// Stand-in for the company server, which can't be had here: see the class comment.
package it.fenletec.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the company server (the REST service of the app's SyncDownService and
 * ActivationService, plus the reachability probe, the reading photos and the app updates). A
 * plain HTTP server on 127.0.0.1 whose whole state is a data folder of JSON files:
 * <ul>
 * <li>utenti.json: [{username, password, letturista_id}] who may log in; oauth2_clients.json:
 * [{client_id, client_secret}] the OAuth2 clients accepted (when the file lists any);</li>
 * <li>{entity}.json: the list that GET api/mobile/v2/{entity} hands out, and that
 * POST api/mobile/v2/{entity} updates (items with the same key are replaced, others are added);</li>
 * <li>tokens.json (tokens issued), dispositivi.json (devices activated), photos/ (reading photos
 * received), update/ (app updates, as {version}.apk).</li>
 * </ul>
 * Start: {@code java -cp <classes and gson> it.fenletec.server.CompanyServer <data folder> [port]}.
 */
public class CompanyServer {

    public static final int DEFAULT_PORT = 8089;

    private static final String API = "/api/mobile/v2/";
    private static final Pattern PHOTO = Pattern.compile("letture/(\\d+)/photos/(\\w+)");
    private static final Pattern ENTITY = Pattern.compile("[a-z_]+");
    /** Key by which an upload replaces a stored item; entities not listed are only added. */
    private static final Map<String, String> KEYS = new HashMap<>();

    static {
        KEYS.put("letturista", "letturista_id");
        KEYS.put("letture", "id");
        KEYS.put("messaggi", "id");
        KEYS.put("magazzino", "id");
        KEYS.put("magazzino_consumabili", "id");
        KEYS.put("punti_presa", "punto_presa_id");
        KEYS.put("dispositivi", "uid");
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    private final File data;
    private final HttpServer http;

    private CompanyServer(File data, int port) throws IOException {
        this.data = data;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static CompanyServer start(File data, int port) throws IOException {
        CompanyServer server = new CompanyServer(data, port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/server-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        CompanyServer server = start(data, port);
        System.out.println("Company server on " + server.getUrl() + " with data " + data.getAbsolutePath());
    }

    /** The address the devices use as rest_server. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/")) {
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/oauth/token") && method.equals("POST")) {
                token(exchange);
            } else if (path.startsWith("/update/") && method.equals("GET")) {
                file(exchange, new File(new File(data, "update"), new File(path).getName()));
            } else if (path.startsWith(API)) {
                api(exchange, path.substring(API.length()), method);
            } else {
                error(exchange, 404, "Not found");
            }
        } catch (RuntimeException e) {
            error(exchange, 400, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /** OAuth2 password grant against utenti.json (and oauth2_clients.json when it lists any). */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject user = find(read("utenti"), "username", form.get("username"));
        JsonArray clients = read("oauth2_clients");
        JsonObject client = find(clients, "client_id", form.get("client_id"));
        if (!"password".equals(form.get("grant_type")) || user == null
                || !user.get("password").getAsString().equals(form.get("password"))
                || (clients.size() > 0 && (client == null || !client.get("client_secret").getAsString().equals(form.get("client_secret"))))) {
            error(exchange, 401, "invalid_grant");
            return;
        }
        String token = UUID.randomUUID().toString();
        JsonObject tokens = readObject("tokens");
        tokens.addProperty(token, form.get("username"));
        write("tokens", tokens);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "bearer");
        json(exchange, 200, answer);
    }

    private void api(HttpExchange exchange, String entity, String method) throws IOException {
        JsonObject user = user(exchange);
        if (user == null) {
            error(exchange, 401, "Unauthorized");
            return;
        }
        Matcher photo = PHOTO.matcher(entity);
        if (photo.matches() && method.equals("GET")) {
            file(exchange, new File(new File(data, "photos"), photo.group(1) + "_" + photo.group(2) + ".jpg"));
        } else if (entity.equals("attivazione") && method.equals("POST")) {
            activate(exchange, user);
        } else if (!ENTITY.matcher(entity).matches()) {
            error(exchange, 404, "Not found");
        } else if (method.equals("GET")) {
            JsonArray list = new JsonArray();
            boolean tutte = "true".equals(query(exchange.getRequestURI().getRawQuery()).get("tutte"));
            for (JsonElement item : read(entity)) {
                // A device gets its own letturista only, and the readings already sent only when asked.
                if (entity.equals("letturista") && !item.getAsJsonObject().get("letturista_id").equals(user.get("letturista_id"))) continue;
                if (entity.equals("letture") && !tutte && "SPE".equals(string(item.getAsJsonObject(), "stato"))) continue;
                list.add(item);
            }
            answer(exchange, list);
        } else if (method.equals("POST")) {
            JsonElement body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonArray items = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
            if (body.isJsonObject()) items.add(body);
            if (entity.equals("letture")) {
                for (JsonElement item : items) received(item.getAsJsonObject());
            }
            JsonArray stored = read(entity);
            merge(stored, items, KEYS.get(entity));
            write(entity, stored);
            answer(exchange, new com.google.gson.JsonPrimitive(items.size()));
        } else {
            error(exchange, 405, "Method not allowed");
        }
    }

    /** Records the device (X-Device-UID) as activated for the user and answers its letturista. */
    private void activate(HttpExchange exchange, JsonObject user) throws IOException {
        String uid = exchange.getRequestHeaders().getFirst("X-Device-UID");
        JsonObject letturista = find(read("letturista"), "letturista_id", user.get("letturista_id").getAsString());
        if (uid == null || uid.isEmpty() || letturista == null) {
            error(exchange, uid == null || uid.isEmpty() ? 400 : 404, "Device or letturista unknown");
            return;
        }
        JsonObject device = new JsonObject();
        device.addProperty("uid", uid);
        device.add("letturista_id", user.get("letturista_id"));
        device.addProperty("attivato", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JsonArray devices = read("dispositivi");
        JsonArray one = new JsonArray();
        one.add(device);
        merge(devices, one, KEYS.get("dispositivi"));
        write("dispositivi", devices);
        JsonArray list = new JsonArray();
        list.add(letturista);
        answer(exchange, list);
    }

    /** A reading received: its photos go to photos/, and a reading done (LET) is now sent (SPE). */
    private void received(JsonObject lettura) throws IOException {
        String id = string(lettura, "id");
        for (String field : new String[]{"foto_1", "foto_2", "foto_3", "foto_4", "foto_5", "foto_6", "foto_cert"}) {
            String content = string(lettura, field);
            if (content != null && !content.isEmpty()) {
                File photos = new File(data, "photos");
                photos.mkdirs();
                String index = field.equals("foto_cert") ? "999" : field.substring(5);
                Files.write(new File(photos, id + "_" + index + ".jpg").toPath(), Base64.getMimeDecoder().decode(content));
            }
            lettura.remove(field);
        }
        if ("LET".equals(string(lettura, "stato"))) {
            lettura.addProperty("stato", "SPE");
        }
    }

    /** Items with the same key replace the stored ones (nested punti erogazione likewise), others are added. */
    private static void merge(JsonArray stored, JsonArray items, String key) {
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            JsonObject old = key == null ? null : find(stored, key, string(item, key));
            if (old == null) {
                stored.add(item);
                continue;
            }
            for (Map.Entry<String, JsonElement> field : item.entrySet()) {
                if (field.getKey().equals("punti_erogazione") && old.has("punti_erogazione")) {
                    merge(old.getAsJsonArray("punti_erogazione"), field.getValue().getAsJsonArray(), "punto_erogazione_id");
                } else {
                    old.add(field.getKey(), field.getValue());
                }
            }
        }
    }

    private JsonObject user(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        JsonElement username = readObject("tokens").get(authorization.substring(7));
        return username == null ? null : find(read("utenti"), "username", username.getAsString());
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement element : list) {
            JsonObject item = element.getAsJsonObject();
            if (value != null && value.equals(string(item, key))) {
                return item;
            }
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> query(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private JsonArray read(String name) throws IOException {
        File file = new File(data, name + ".json");
        return file.isFile() ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray() : new JsonArray();
    }

    private JsonObject readObject(String name) throws IOException {
        File file = new File(data, name + ".json");
        return file.isFile() ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject() : new JsonObject();
    }

    private void write(String name, JsonElement content) throws IOException {
        data.mkdirs();
        Files.writeString(new File(data, name + ".json").toPath(), GSON.toJson(content));
    }

    private static void answer(HttpExchange exchange, JsonElement content) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("data", content);
        json(exchange, 200, answer);
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        json(exchange, code, answer);
    }

    private static void json(HttpExchange exchange, int code, JsonElement content) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", GSON.toJson(content).getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            error(exchange, 404, "Not found");
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
