/*
 * Keeps the token, device id and session string in SharedPreferences, with an in-memory copy of
 * each. Getters read storage only while the copy is null, and setters and clear methods update the
 * copy and storage together. Writes use apply, which updates the in-memory preferences at once and
 * saves to disk in the background. appendValue adds key-value entries to one stored string without
 * repeating an entry.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import net.pelvevik.android.core.events.EventTask;

/**
 * Stores the token, the id and the session info in shared preferences.
 */
final class TokenStore {
    private String cachedToken;
    private String cachedId;
    private String cachedSession;

    public String getToken(Context context) {
        // A missing value reads back as null and is not cached, so storage is read again on every
        // call until a token is set.
        if (cachedToken == null) {
            cachedToken = readValue(context, Location.decode(""));
        }

        return cachedToken;
    }

    public void clearId(Context context) {
        cachedId = null;
        this.removeValue(context, EventTask.decode(""));
    }

    private void removeValue(Context c, String key) {
        SharedPreferences settings = c.getSharedPreferences(
                EventTask.decode(""), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }

    public String loadStoredString(Context c) {
        return this.readValue(c, EventTask.decode(""));
    }

    public void appendValue(Context c, String key, String value) {
        String storedString = loadStoredString(c);
        if (storedString == null) {
            storedString = "";
        }
        // Builds the entry as key, a separator, value and a terminator. If the stored text already
        // contains that exact entry, nothing is written, so repeated calls with the same pair
        // leave it unchanged.
        key = key + Location.decode("") + value + EventTask.decode("");
        if (!storedString.contains(key)) {
            this.writeValue(c, Location.decode(""),
                    storedString + key);
        }
    }

    private String readValue(Context c, String key) {
        SharedPreferences settings = c.getSharedPreferences(
                Location.decode(""), 0);
        return settings.getString(key, null);
    }

    public void setToken(Context context, String token) {
        cachedToken = token;
        this.writeValue(context, EventTask.decode(""), token);
    }

    private void writeValue(Context c, String key, String value) {
        SharedPreferences settings = c.getSharedPreferences(
                EventTask.decode(""), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public SessionInfo getSessionInfo(Context context) {
        if (cachedSession == null) {
            cachedSession = readValue(context, Location.decode(""));
        }

        // Parsed on every call; a missing or malformed stored string yields null.
        return SessionInfo.fromString(cachedSession);
    }

    public void saveSessionInfo(Context context, SessionInfo sessionInfo) {
        // sessionInfo must not be null, since toString is called on it.
        cachedSession = sessionInfo.toString();
        writeValue(context, EventTask.decode(""), cachedSession);
    }

    public void clearSessionInfo(Context context) {
        cachedSession = null;
        this.removeValue(context, Location.decode(""));
    }

    public String getId(Context context) {
        if (cachedId == null) {
            cachedId = readValue(context, Location.decode(""));
        }

        return cachedId;
    }

    public void setId(Context context, String deviceId) {
        cachedId = deviceId;
        this.writeValue(context, EventTask.decode(""), deviceId);
    }
}
