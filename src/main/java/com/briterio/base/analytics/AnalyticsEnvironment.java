/*
 * Keeps the variables in one map guarded by this object's lock. The typed setters all go through
 * setVariable, and copies of the map feed event properties and newly added trackers. On a change,
 * only the environment Analytics currently holds passes the new value to the trackers.
 */
package com.briterio.base.analytics;

import co.selrania.android.analytics.CoreTracker;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The values that go with every analytics event (the trackers' variables), such as the push token
 * and the location permission the user gave. A change is handed to every tracker at once.
 */
public class AnalyticsEnvironment {

    public enum PermissionLocation { ALWAYS, INAPP, DECLINED }

    /**
     * Insertion-ordered, so copies and trackers get the variables in the order they were first
     * set.
     */
    private final Map<String, String> mVariables = new LinkedHashMap<>();

    public String getPushToken() {
        return getVariable("push_token");
    }

    public void setPushToken(String pushToken) {
        setVariable("push_token", pushToken);
    }

    public String getPushArn() {
        return getVariable("push_arn");
    }

    public void setPushArn(String pushArn) {
        setVariable("push_arn", pushArn);
    }

    public void setPermissionLocation(PermissionLocation permissionLocation) {
        // The enum name in lower case, so INAPP is stored as "inapp"; null removes the variable.
        setVariable("permission_location", permissionLocation == null ? null : permissionLocation.name().toLowerCase(Locale.ROOT));
    }

    /** When the app leaves the foreground (and may be ended). */
    public void onAppLeaveForeground() {
    }

    protected synchronized String getVariable(String key) {
        return mVariables.get(key);
    }

    /** Sets a variable (a null value is left out) and hands it to the trackers. */
    protected void setVariable(String key, String value) {
        // Only the map change is under the lock; the trackers are called outside it.
        synchronized (this) {
            if (value == null) {
                mVariables.remove(key);
            } else {
                mVariables.put(key, value);
            }
        }
        // A removal changes only this map; trackers are told of set values only.
        if (value != null && Analytics.getAnalyticsEnvironment() == this) {
            for (CoreTracker tracker : Analytics.getTrackers()) {
                tracker.setVariable(key, value);
            }
        }
    }

    /**
     * A copy, so callers may change it freely.
     */
    protected synchronized Map<String, String> getVariables() {
        return new LinkedHashMap<>(mVariables);
    }

    /** The values that go with an event as its properties. */
    Map<String, String> getEventValues() {
        return getVariables();
    }

    /** Gives a tracker every variable. */
    void applyTo(CoreTracker tracker) {
        // Walks a copy, so a change made meanwhile cannot upset the loop.
        for (Map.Entry<String, String> variable : getVariables().entrySet()) {
            tracker.setVariable(variable.getKey(), variable.getValue());
        }
    }
}
