/*
 * Adds stored variables and a hashed user id to the base environment. The constructor reloads what
 * onAppLeaveForeground wrote. The hash is held apart from the variables and reaches events through
 * getEventValues and trackers through applyTo.
 */
package com.briterio.base.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import co.selrania.android.analytics.CoreTracker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * The app's analytics environment: its version, the selected edition and the user's id beside the
 * base values. The values are kept across starts: they are stored when the app leaves the foreground
 * and read back when the environment is made. Trackers get the user's id hashed (SHA-256), and log
 * what they send when logging is enabled.
 */
public class BriterioAnalyticsEnvironment extends AnalyticsEnvironment {

    private final SharedPreferences mPrefs;
    private final boolean mLoggingEnabled;
    private String mHashedUserId;

    public BriterioAnalyticsEnvironment(Context context, boolean loggingEnabled) {
        mPrefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        mLoggingEnabled = loggingEnabled;
        for (Map.Entry<String, ?> stored : mPrefs.getAll().entrySet()) {
            // This runs before the object is set in Analytics, so setVariable only fills the map
            // here; stored values are read as strings through String.valueOf.
            setVariable(stored.getKey(), String.valueOf(stored.getValue()));
        }
    }

    public void setAppVersion(String appVersion) {
        setVariable("app_version", appVersion);
    }

    public String getSelectedEditionRouteIdentifier() {
        return getVariable("edition_route_identifier");
    }

    public void setSelectedEditionRouteIdentifier(String routeIdentifier) {
        setVariable("edition_route_identifier", routeIdentifier);
    }

    public void setAppUserId(String appUserId) {
        // Only the hash is kept, not the raw id. A null id clears the hash, but trackers are
        // pushed only a non-null one.
        mHashedUserId = appUserId == null ? null : sha256(appUserId);
        if (mHashedUserId != null && Analytics.getAnalyticsEnvironment() == this) {
            for (CoreTracker tracker : Analytics.getTrackers()) {
                tracker.setHashedUserId(mHashedUserId);
            }
        }
    }

    @Override
    public void onAppLeaveForeground() {
        // The file is cleared first, so a variable removed since the last save does not come back.
        // The hashed id is not a variable, so it is not saved; after a restart there is none until
        // setAppUserId runs again.
        SharedPreferences.Editor editor = mPrefs.edit().clear();
        for (Map.Entry<String, String> variable : getVariables().entrySet()) {
            editor.putString(variable.getKey(), variable.getValue());
        }
        // apply writes in the background and reports no failure.
        editor.apply();
    }

    @Override
    Map<String, String> getEventValues() {
        Map<String, String> values = super.getEventValues();
        if (mHashedUserId != null) {
            // Added to the copy only, so the hash goes out with each event but never into the
            // stored variables.
            values.put("hasheduserid", mHashedUserId);
        }
        return values;
    }

    @Override
    void applyTo(CoreTracker tracker) {
        super.applyTo(tracker);
        tracker.setLoggingEnabled(mLoggingEnabled);
        if (mHashedUserId != null) {
            tracker.setHashedUserId(mHashedUserId);
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Writes two lowercase hex digits per byte, a negative byte as its unsigned value
                // (-1 gives "ff"), so the result is 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
