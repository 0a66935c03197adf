package com.briterio.base.analytics;

import co.selrania.android.analytics.CoreTracker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's analytics: its events ({@link BriterioAnalytics}), its environment (the values that go
 * with every event) and the trackers that both are handed to.
 */
public final class Analytics {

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

    /** Registers a tracker, configured already; it is loaded if need be and given the environment. */
    public static void addTracker(CoreTracker tracker) {
        if (!tracker.isLoaded()) {
            tracker.load();
        }
        sEnvironment.applyTo(tracker);
        sTrackers.add(tracker);
    }

    static void track(String eventName, String type, Map<String, String> properties) {
        for (CoreTracker tracker : sTrackers) {
            tracker.track(eventName, type, properties);
        }
    }

    static List<CoreTracker> getTrackers() {
        return sTrackers;
    }
}
