/*
 * Serves every request through one synchronized handler, which routes sign-in, the token exchange
 * and the Web API paths, while codes, tokens, playlists and the library live in maps only for the
 * life of the process. Unlike Spotify, the sign-in shows no consent page and nothing is saved.
 */
package com.briterio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Spotify's servers, which can't be had here: the accounts sign-in (the sign-in page is
 * not rebuilt: {@link #signIn} approves at once for the one account of its data), the app's token
 * exchange ({@code {app}/auth}, {@code {app}/refresh}: R.string.spotify_token_exchange_url) and the
 * Web API calls the app makes (R.string.spotify_api_url): the user, the artists they follow, their
 * playlists, following a playlist, creating one and adding tracks. An HTTP server on 127.0.0.1:18091
 * over the account in {@code stubs/server/spotify-data/account.json}; what the app changes is kept in memory.
 */
public final class SpotifyServer {
    public static final int PORT = 18091;
    public static final File DEFAULT_DATA = new File("stubs/server/spotify-data/account.json");

    private static SpotifyServer running;

    private final HttpServer http;
    private final JsonObject user;
    private final List<String> following = new ArrayList<>();
    /** playlist id → playlist (id, name, owner, tracks) */
    public final Map<String, JsonObject> playlists = new LinkedHashMap<>();
    /** the user's playlists: their own and those they follow */
    public final Set<String> library = new LinkedHashSet<>();
    /** sign-in code, refresh token or access token → the scopes granted */
    private final Map<String, String> codes = new HashMap<>(), refreshTokens = new HashMap<>(), accessTokens = new HashMap<>();

    private SpotifyServer(File data) throws IOException {
        JsonObject account = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        user = account.getAsJsonObject("user");
        account.getAsJsonArray("following").forEach(id -> following.add(id.getAsString()));
        for (JsonElement p : account.getAsJsonArray("playlists")) {
            JsonObject playlist = p.getAsJsonObject();
            playlists.put(playlist.get("id").getAsString(), playlist);
            if (owner(playlist).equals(userId())) library.add(playlist.get("id").getAsString());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server over the default account, unless one already runs in this process. */
    public static synchronized SpotifyServer start() throws IOException {
        if (running == null) {
            try {
                running = new SpotifyServer(DEFAULT_DATA);
            } catch (BindException e) {
                return null;
            }
        }
        return running;
    }

    public void stop() {
        http.stop(0);
        synchronized (SpotifyServer.class) {
            running = null;
        }
    }

    /**
     * The user approves the sign-in that the activity opened (the auth SDK's login screen, started
     * for a result): the request goes to the accounts stand-in, whose redirect with the code is
     * handed back to the activity as the login screen would.
     */
    public static void signIn(Activity activity) throws IOException {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        AuthorizationRequest request = login.intent.getBundleExtra("EXTRA_AUTH_REQUEST").getParcelable("request");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/authorize?" + request.toUri().getEncodedQuery()).openConnection();
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        c.disconnect();
        Bundle answer = new Bundle();
        answer.putParcelable("response", AuthorizationResponse.fromUri(Uri.parse(redirect)));
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_AUTH_RESPONSE", answer));
    }

    private String userId() {
        return user.get("id").getAsString();
    }

    private static String owner(JsonObject playlist) {
        return playlist.get("owner").getAsString();
    }

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            query.putAll(form(body));
        }
        int status = 200;
        String answer;
        try {
            if (path.equals("/authorize")) {
                exchange.getResponseHeaders().set("Location", authorize(query));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            Matcher m;
            if ((m = Pattern.compile("/[^/]+/(auth|refresh)").matcher(path)).matches() && method.equals("POST")) {
                answer = token(m.group(1).equals("auth") ? codes.remove(query.get("code")) : refreshTokens.get(query.get("refresh_token")), m.group(1).equals("auth")).toString();
            } else {
                answer = api(method, path, query, body, exchange.getRequestHeaders().getFirst("Authorization"));
                if (method.equals("POST")) status = 201;
            }
        } catch (HttpError e) {
            status = e.status;
            answer = "{\"error\":{\"status\":" + e.status + ",\"message\":\"" + e.getMessage() + "\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The sign-in: a code for the scopes asked, sent back to the app's redirect. */
    private String authorize(Map<String, String> query) throws HttpError {
        String redirect = query.get("redirect_uri");
        if (redirect == null || query.get("client_id") == null || !"code".equals(query.get("response_type"))) {
            throw new HttpError(400, "client_id, redirect_uri and response_type=code are needed");
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, query.getOrDefault("scope", ""));
        return redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
    }

    /** A new access token for the scopes of a code (with a refresh token) or of a refresh token. */
    private JsonObject token(String scopes, boolean withRefreshToken) throws HttpError {
        if (scopes == null) throw new HttpError(400, "invalid_grant");
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, scopes);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("token_type", "Bearer");
        token.addProperty("expires_in", 3600);
        if (withRefreshToken) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, scopes);
            token.addProperty("refresh_token", refresh);
        }
        return token;
    }

    private String api(String method, String path, Map<String, String> query, String body, String authorization) throws HttpError {
        String scopes = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        // Access tokens never expire here despite expires_in 3600, unlike Spotify, which rejects
        // them after an hour; a missing or unknown token always gets the expired message, where
        // Spotify answers a missing token with "No token provided".
        if (scopes == null) throw new HttpError(401, "The access token expired");
        Matcher m;
        if (method.equals("GET") && path.equals("/v1/me")) {
            return user.toString();
        }
        if (method.equals("GET") && path.equals("/v1/me/following")) {
            need(scopes, "user-follow-read");
            // Spotify pages followed artists by cursor (after) and returns full artist objects;
            // here paging is by offset, each artist carries only its id, and the type parameter is
            // not checked.
            return "{\"artists\":" + page(following, query, "v1/me/following?type=artist", id -> {
                JsonObject artist = new JsonObject();
                artist.addProperty("id", id);
                return artist;
            }) + "}";
        }
        if (method.equals("GET") && path.equals("/v1/me/playlists")) {
            return page(new ArrayList<>(library), query, "v1/me/playlists?", id -> {
                JsonObject playlist = playlists.get(id).deepCopy();
                JsonObject owner = new JsonObject();
                owner.addProperty("id", owner(playlist));
                playlist.add("owner", owner);
                // Spotify's playlist objects carry a tracks object with href and total; here
                // tracks is dropped entirely and owner holds only an id.
                playlist.remove("tracks");
                return playlist;
            }).toString();
        }
        if (method.equals("PUT") && (m = Pattern.compile("/v1/playlists/([^/]+)/followers").matcher(path)).matches()) {
            need(scopes, "playlist-modify-public");
            library.add(playlist(m.group(1)).get("id").getAsString());
            return "";
        }
        if (method.equals("POST") && (m = Pattern.compile("/v1/users/([^/]+)/playlists").matcher(path)).matches()) {
            need(scopes, "playlist-modify-public");
            if (!m.group(1).equals(userId())) throw new HttpError(403, "You cannot create a playlist for another user");
            JsonObject playlist = new JsonObject();
            playlist.addProperty("id", UUID.randomUUID().toString());
            playlist.addProperty("name", JsonParser.parseString(body).getAsJsonObject().get("name").getAsString());
            playlist.addProperty("owner", userId());
            playlist.add("tracks", new JsonArray());
            playlists.put(playlist.get("id").getAsString(), playlist);
            library.add(playlist.get("id").getAsString());
            return playlist.toString();
        }
        if (method.equals("POST") && (m = Pattern.compile("/v1/playlists/([^/]+)/tracks").matcher(path)).matches()) {
            need(scopes, "playlist-modify-public");
            JsonObject playlist = playlist(m.group(1));
            if (!owner(playlist).equals(userId())) throw new HttpError(403, "You cannot add tracks to a playlist you don't own");
            playlist.getAsJsonArray("tracks").addAll(JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("uris"));
            // Spotify's snapshot_id is an opaque version string; here it is the track count after
            // adding, e.g. "3" after adding three tracks to an empty playlist.
            return "{\"snapshot_id\":\"" + playlist.getAsJsonArray("tracks").size() + "\"}";
        }
        throw new HttpError(404, "Service not found");
    }

    private JsonObject playlist(String id) throws HttpError {
        JsonObject playlist = playlists.get(id);
        if (playlist == null) throw new HttpError(404, "Not found");
        return playlist;
    }

    private static void need(String scopes, String scope) throws HttpError {
        if (!(" " + scopes + " ").contains(" " + scope + " ")) throw new HttpError(403, "Insufficient client scope");
    }

    /** A page of ids (offset, limit) as Spotify pages its lists: items, total and the next page's address. */
    private static JsonObject page(List<String> ids, Map<String, String> query, String base, java.util.function.Function<String, JsonObject> item) {
        // Spotify rejects a limit above 50 with a 400; here any limit is accepted, and a
        // non-numeric one throws NumberFormatException out of the handler instead of an error
        // body.
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JsonArray items = new JsonArray();
        ids.stream().skip(offset).limit(limit).forEach(id -> items.add(item.apply(id)));
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("total", ids.size());
        page.addProperty("next", offset + limit < ids.size()
                ? "http://127.0.0.1:" + PORT + "/" + base + "&limit=" + limit + "&offset=" + (offset + limit) : null);
        return page;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
