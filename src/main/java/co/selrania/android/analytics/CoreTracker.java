/*
 * Holds one logging flag and one debug log format for every tracker; loading, config, variables,
 * the user id, non-fatal errors and events are each tracker's own.
 */
package co.selrania.android.analytics;

import android.util.Log;

import java.util.Map;

/**
 * An analytics tracker: loaded once with its config properties, then given variables and events.
 * With logging enabled, trackers log what they send.
 */
public abstract class CoreTracker {

    private boolean mLoggingEnabled;

    public abstract boolean isLoaded();

    public abstract void load();

    public abstract void setConfigProperty(String key, Object value);

    public abstract void setVariable(String key, Object value);

    public abstract CoreTracker setHashedUserId(String hashedUserId);

    public abstract void trackNonFatal(Throwable throwable);

    public abstract void track(String eventName, String type, Map<String, String> properties);

    public boolean isLoggingEnabled() {
        return mLoggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        mLoggingEnabled = loggingEnabled;
    }

    /**
     * Logs at debug level with target as the tag; e.g. type "event" with {screen=home} gives
     * "event {screen=home}". It logs on every call, so checking isLoggingEnabled is the caller's
     * part.
     */
    protected void log(String target, String type, Map<String, String> properties) {
        Log.d(target, type + " " + properties);
    }
}
