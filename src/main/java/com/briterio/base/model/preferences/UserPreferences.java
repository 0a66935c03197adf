/*
 * Stores the user's stage order and a login flag in the private shared-preferences file "user".
 * The order is kept as one comma-joined string.
 */
package com.briterio.base.model.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** The user's choices that the app keeps. */
public final class UserPreferences {

    private static final String STAGES_ORDER = "stagesOrder";
    private static final String SPOTIFY_LOGGED_IN = "spotifyLoggedIn";

    private UserPreferences() {
    }

    /** The stage ids in the order the user put them; empty when the user has not. */
    public static String[] getStagesOrder(Context context) {
        String order = prefs(context).getString(STAGES_ORDER, "");
        // The -1 limit keeps trailing empty pieces, so "a,," reads back as three ids, the last two
        // empty.
        return TextUtils.isEmpty(order) ? new String[0] : order.split(",", -1);
    }

    public static void setStagesOrder(Context context, String... stageIds) {
        String[] ids = new String[stageIds.length];
        for (int i = 0; i < ids.length; i++) {
            // A null id is stored as an empty entry so that positions stay put: (a, null) is saved
            // as "a," and read back as ["a", ""].
            ids[i] = stageIds[i] == null ? "" : stageIds[i];
        }
        prefs(context).edit().putString(STAGES_ORDER, TextUtils.join(",", ids)).apply();
    }

    public static void setSpotifyLoggedIn(Context context, boolean loggedIn) {
        prefs(context).edit().putBoolean(SPOTIFY_LOGGED_IN, loggedIn).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }
}
