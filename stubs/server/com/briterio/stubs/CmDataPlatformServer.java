package com.briterio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the CM.com data platform's events API (api.cm.com, which the app's R.string.cmcdp_endpoint
 * replaces with this server), an outside service that can't be had here. It takes the batches of events that
 * the app posts to cdp/events/v1/tenants/&lt;tenant&gt;/events with a product token (header X-CM-PRODUCTTOKEN),
 * keeps them in memory and prints each one. A batch without a token is refused (401), one that is no JSON list
 * of events, each with an eventId, too (400).
 */
public final class CmDataPlatformServer {
    /** The port that the app's cmcdp_endpoint setting names (loopback). */
    public static final int PORT = 18092;
    private static final Pattern PATH = Pattern.compile("/cdp/events/v1/tenants/([^/]+)/events");

    private static CmDataPlatformServer running;

    private final HttpServer http;
    private final List<JsonArray> batches = new ArrayList<>();

    private CmDataPlatformServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server on {@link #PORT}, unless one already runs in this process. */
    public static synchronized CmDataPlatformServer start() throws IOException {
        if (running == null) {
            try {
                running = new CmDataPlatformServer(PORT);
            } catch (BindException e) {
                return null; // one started by another class loader of this process (or another run) answers
            }
        }
        return running;
    }

    /** The batches taken so far, oldest first. */
    public synchronized List<JsonArray> batches() {
        return new ArrayList<>(batches);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        String token = exchange.getRequestHeaders().getFirst("X-CM-PRODUCTTOKEN");
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
            status = 404;
        } else if (token == null || token.isEmpty()) {
            status = 401;
        } else {
            JsonArray events = events(body);
            status = events == null ? 400 : 202;
            if (events != null) {
                synchronized (this) {
                    batches.add(events);
                }
                System.out.println("CM data platform, tenant " + path.group(1) + ": " + events.size() + " event(s) " + events);
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The posted events, or null when the body is no list of events with an eventId. */
    private static JsonArray events(String body) {
        try {
            JsonArray events = JsonParser.parseString(body).getAsJsonArray();
            for (JsonElement event : events) {
                if (!event.getAsJsonObject().has("eventId")) return null;
            }
            return events;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
