/*
 * Holds static state shared by the whole app: one event builder, the current environment and the
 * registered trackers. Events flow from BriterioAnalytics into track, which sends each one to
 * every tracker. Environments push their own changes to the trackers through getTrackers, and a
 * new environment is applied to every tracker when it is set.
 */
package com.briterio.base.analytics;

import co.selrania.android.analytics.CoreTracker;
import co.selrania.android.analytics.cmcdp.CmCdpAnalytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's analytics: its events ({@link BriterioAnalytics}), its environment (the values that go
 * with every event) and the trackers that both are handed to.
 */
public final class Analytics {

    private static final String CDP_EVENT_TYPE_ID = "event_type_id";

    private static final BriterioAnalytics sAnalytics = new BriterioAnalytics();
    private static final List<CoreTracker> sTrackers = new CopyOnWriteArrayList<>();
    private static AnalyticsEnvironment sEnvironment = new AnalyticsEnvironment();

    private Analytics() {
    }

    public static BriterioAnalytics getAnalytics() {
        return sAnalytics;
    }

    public static AnalyticsEnvironment getAnalyticsEnvironment() {
        return sEnvironment;
    }

    public static void setAnalyticsEnvironment(AnalyticsEnvironment environment) {
        sEnvironment = environment;
        for (CoreTracker tracker : sTrackers) {
            environment.applyTo(tracker);
        }
    }

    /**
     * Registers a tracker, configured already; it is loaded if need be and given the environment.
     * It takes the place of a tracker of its class registered before.
     */
    public static void addTracker(CoreTracker tracker) {
        if (!tracker.isLoaded()) {
            tracker.load();
        }
        sEnvironment.applyTo(tracker);
        // The list is copy-on-write, so removing while iterating is allowed; the loop walks the
        // snapshot taken when it began.
        for (CoreTracker registered : sTrackers) {
            if (registered.getClass() == tracker.getClass()) {
                sTrackers.remove(registered);
            }
        }
        sTrackers.add(tracker);
    }

    /**
     * Hands an event to every tracker twice: first as a data platform event ({@link CmCdpAnalytics#EVENT}),
     * its event type id the event's name, with the environment's values among its properties (the data
     * platform keeps no variables), then as it is. Each tracker takes the types it handles.
     */
    static void track(String eventName, String type, Map<String, String> properties) {
        // getEventValues returns a fresh map, so adding to it leaves the environment as it was.
        Map<String, String> cdpProperties = sEnvironment.getEventValues();
        // Event properties overwrite environment values under the same key, and the event type id
        // goes in last, so it wins over both. For example, environment {push_token} with
        // properties {event_title, app_version} gives {push_token, event_title, app_version,
        // event_type_id}.
        cdpProperties.putAll(properties);
        cdpProperties.put(CDP_EVENT_TYPE_ID, eventName);
        for (CoreTracker tracker : sTrackers) {
            tracker.track(eventName, CmCdpAnalytics.EVENT, cdpProperties);
            tracker.track(eventName, type, properties);
        }
    }

    static List<CoreTracker> getTrackers() {
        return sTrackers;
    }
}
