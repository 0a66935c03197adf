package com.briterio.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the festival content API (the server behind R.string.api_url_v6), which can't be had here.
 * It serves the API's resources from JSON files in a data folder: a GET of {@code /a/b/c} answers the file
 * {@code a/b/c.json}. A file that holds a JSON array is a paged list: it is answered as an ApiResult page
 * ({@code data}, {@code current_page}, {@code last_page}, {@code per_page}, {@code total}) chosen by the
 * query parameters {@code p} (1 when absent) and {@code maxperpage} (50 when absent). Any other JSON is
 * answered as it is. The images that the data names are served from its {@code images} folder, the radio stream from its {@code radio} folder. What the app posts or asks to validate is handled by the {@link Handler}s in {@link #ROUTES}.
 */
public final class FestivalApiServer {
    /** The port that the app's api_url_v6 setting names (loopback). */
    public static final int PORT = 18089;
    public static final File DEFAULT_DATA = new File("stubs/server/festival-data");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX][X]");

    /** Work for a path that is more than a file: answers the body, or null to fall back to the file. */
    public interface Handler {
        String handle(FestivalApiServer server, String method, String path, Map<String, List<String>> query, String body) throws IOException;
    }

    /** path pattern (regex over the path without the leading '/') → handler */
    static final Map<String, Handler> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put(TicketValidation.PATH, new TicketValidation());
        ROUTES.put(UserProfiles.PATH, new UserProfiles());
    }

    private static FestivalApiServer running;

    final File dataDir;
    private final HttpServer http;

    private FestivalApiServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server on {@link #PORT} over the given folder, unless one already runs in this process. */
    public static synchronized FestivalApiServer start(File dataDir) throws IOException {
        if (running == null) {
            try {
                running = new FestivalApiServer(dataDir, PORT);
            } catch (BindException e) {
                return null; // one started by another class loader of this process (or another run) answers
            }
        }
        return running;
    }

    public void stop() {
        http.stop(0);
        synchronized (FestivalApiServer.class) {
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : DEFAULT_DATA.getPath());
        start(data);
        System.out.println("Festival API stand-in on http://127.0.0.1:" + PORT + "/ serving " + data.getAbsolutePath());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            query.putAll(parseQuery(body));
        }
        // the files of the data folder: its images, the radio stream and the privacy statement (privacy_statement_url), a plain page
        File file = new File(dataDir, path.equals("privacy") ? "privacy.html" : path);
        if (path.matches("privacy|images/[\\w.-]+\\.(png|jpg)|radio/[\\w.-]+\\.wav") && file.isFile()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav" : "image/jpeg");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
            return;
        }
        int status = 200;
        String answer = null;
        try {
            for (Map.Entry<String, Handler> route : ROUTES.entrySet()) {
                if (path.matches(route.getKey())) {
                    answer = route.getValue().handle(this, exchange.getRequestMethod(), path, query, body);
                    if (answer != null) break;
                }
            }
            if (answer == null) {
                JsonElement json = read(path);
                if (json == null) {
                    status = 404;
                    answer = "{\"error\":\"not found\",\"path\":\"" + path + "\"}";
                } else {
                    answer = json.isJsonArray() ? page(json.getAsJsonArray(), query).toString() : json.toString();
                }
            }
        } catch (HttpError e) {
            status = e.status;
            answer = e.body;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The JSON of a data file, or null when there is none (paths never leave the data folder). */
    public JsonElement read(String path) throws IOException {
        if (path.contains("..")) return null;
        File file = new File(dataDir, path + ".json");
        if (!file.isFile()) return null;
        return JsonParser.parseString(Files.readString(file.toPath()));
    }

    public void write(String path, JsonElement json) throws IOException {
        File file = new File(dataDir, path + ".json");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Gson().toJson(json));
    }

    /** A page of the list, newest change first (as the API lists changes; undated items last). */
    static JsonObject page(JsonArray list, Map<String, List<String>> query) {
        List<JsonElement> items = new ArrayList<>(list.asList());
        items.sort(Comparator.comparing(FestivalApiServer::changedAt, Comparator.nullsLast(Comparator.reverseOrder())));
        int perPage = Math.max(1, intParam(query, "maxperpage", 50));
        int page = Math.max(1, intParam(query, "p", 1));
        int lastPage = Math.max(1, (items.size() + perPage - 1) / perPage);
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(items.size(), page * perPage); i++) data.add(items.get(i));
        JsonObject result = new JsonObject();
        result.add("data", data);
        result.addProperty("current_page", page);
        result.addProperty("last_page", lastPage);
        result.addProperty("per_page", perPage);
        result.addProperty("total", items.size());
        return result;
    }

    /** The later of an item's modified_at, updated_at and deleted_at; null when it has none. */
    private static OffsetDateTime changedAt(JsonElement item) {
        OffsetDateTime latest = null;
        for (String field : new String[]{"modified_at", "updated_at", "deleted_at"}) {
            JsonElement date = item.isJsonObject() ? item.getAsJsonObject().get(field) : null;
            if (date == null || !date.isJsonPrimitive()) continue;
            try {
                OffsetDateTime at = OffsetDateTime.parse(date.getAsString(), DATE);
                if (latest == null || at.isAfter(latest)) latest = at;
            } catch (DateTimeParseException e) {
                // unreadable: not a change date
            }
        }
        return latest;
    }

    private static int intParam(Map<String, List<String>> query, String name, int fallback) {
        List<String> values = query.get(name);
        try {
            return values == null || values.isEmpty() ? fallback : Integer.parseInt(values.get(0));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return query;
    }

    /** An answer other than 200, with its JSON body. */
    public static final class HttpError extends IOException {
        final int status;
        final String body;

        public HttpError(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }
    }
}
