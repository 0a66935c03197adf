/*
 * Merges each POST into one shared entry per user id, locking that profile while it adds unseen
 * artists, so the profile it answers grows across calls; other methods get null.
 */
package com.briterio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the festival API's user profile sync (part of the festival API stand-in): keeps in memory, per
 * user_id, the recommended artists posted (each artist and source once), and answers the stored profile.
 */
public final class UserProfiles implements FestivalApiServer.Handler {
    static final String PATH = "events/[^/]+/editions/[^/]+/user_profile";

    private static final Map<String, JsonObject> PROFILES = new ConcurrentHashMap<>();

    /** The profile stored for a user id (null: posted without one), or null. */
    public static JsonObject stored(String userId) {
        return PROFILES.get(String.valueOf(userId));
    }

    @Override
    public String handle(FestivalApiServer server, String method, String path, Map<String, List<String>> query, String body) {
        if (!"POST".equals(method)) return null;
        JsonObject posted = JsonParser.parseString(body).getAsJsonObject();
        JsonElement userId = posted.get("user_id");
        String key = userId == null || userId.isJsonNull() ? "null" : userId.getAsString();
        JsonObject profile = PROFILES.computeIfAbsent(key, k -> {
            JsonObject created = new JsonObject();
            created.add("user_id", userId);
            created.add("recommended_artists", new JsonArray());
            return created;
        });
        synchronized (profile) {
            JsonArray artists = profile.getAsJsonArray("recommended_artists");
            if (posted.has("recommended_artists")) {
                for (JsonElement artist : posted.getAsJsonArray("recommended_artists")) {
                    if (!artists.contains(artist)) artists.add(artist);
                }
            }
            return profile.toString();
        }
    }
}
