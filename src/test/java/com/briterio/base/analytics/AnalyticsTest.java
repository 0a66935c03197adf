/*
 * Checks the Analytics facade with a RecordingTracker in place of real trackers. Adding a tracker
 * loads it and pushes the environment's variables and hashed user id into it. Each
 * BriterioAnalytics call then becomes one track call with an event name, a type and a property
 * map. The test also checks that values stored when the app leaves the foreground are read back by
 * a new BriterioAnalyticsEnvironment.
 */
package com.briterio.base.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import co.selrania.android.analytics.CoreTracker;
import co.selrania.android.analytics.cmcdp.CmCdpAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {

    /**
     * Keeps the load flag, variables and hashed id, and records each track call as "name type
     * properties" text, so one string compares the whole call.
     */
    static class RecordingTracker extends CoreTracker {
        boolean loaded;
        final Map<String, Object> variables = new HashMap<>();
        final List<String> tracked = new ArrayList<>();
        String hashedUserId;

        @Override public boolean isLoaded() { return loaded; }
        @Override public void load() { loaded = true; }
        @Override public void setConfigProperty(String key, Object value) { }
        @Override public void setVariable(String key, Object value) { variables.put(key, value); }
        @Override public CoreTracker setHashedUserId(String id) { hashedUserId = id; return this; }
        @Override public void trackNonFatal(Throwable throwable) { }
        @Override public void track(String eventName, String type, Map<String, String> properties) {
            // Calls typed CmCdpAnalytics.EVENT are ignored and not recorded.
            if (CmCdpAnalytics.EVENT.equals(type)) return;
            tracked.add(eventName + " " + type + " " + properties);
        }
    }

    @Test
    public void eachCallIsAnEventForEveryTrackerWhichAlsoGetsTheEnvironment() {
        Context context = RuntimeEnvironment.getApplication();
        BriterioAnalyticsEnvironment environment = new BriterioAnalyticsEnvironment(context, false);
        environment.setAppVersion("5.0.1");
        environment.setAppUserId("user");
        Analytics.setAnalyticsEnvironment(environment);
        RecordingTracker tracker = new RecordingTracker();
        Analytics.addTracker(tracker);
        // Set after the tracker was added, yet the tracker is expected to hold
        // permission_location, so environment changes reach trackers already added.
        Analytics.getAnalyticsEnvironment().setPermissionLocation(AnalyticsEnvironment.PermissionLocation.INAPP);

        assertTrue(tracker.loaded);
        assertEquals("5.0.1", tracker.variables.get("app_version"));
        assertEquals("inapp", tracker.variables.get("permission_location"));
        // Only the length is checked; the raw id "user" does not reach the tracker unchanged.
        assertEquals(64, tracker.hashedUserId.length());

        Analytics.getAnalytics().trackLineupView("1", "Friday", "10072026");
        Analytics.getAnalytics().trackPermissionAccepted(BriterioAnalytics.PermissionAcceptedPermissionType.LOCATION);
        Analytics.getAnalytics().trackArtistSelected(null, "12");
        assertEquals("lineup_view view {view_title=lineup_view, day_id=1, day_name=Friday, date=10072026}", tracker.tracked.get(0));
        assertEquals("permission_accepted event {event_title=permission_accepted, permission_type=location}", tracker.tracked.get(1));
        // The null first argument of trackArtistSelected adds no entry to the properties; only
        // artist_id appears.
        assertEquals("artist_selected event {event_title=artist_selected, artist_id=12}", tracker.tracked.get(2));

        // The values outlast the process: stored when the app leaves the foreground, read at the next start.
        Analytics.getAnalyticsEnvironment().onAppLeaveForeground();
        // A new environment and tracker act as the next app start; nothing sets
        // permission_location on them directly.
        Analytics.setAnalyticsEnvironment(new BriterioAnalyticsEnvironment(context, false));
        RecordingTracker next = new RecordingTracker();
        Analytics.addTracker(next);
        assertEquals("inapp", next.variables.get("permission_location"));
    }
}
