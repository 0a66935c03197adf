/*
 * Runs push and reminder flows against a local festival API server and an SnsServer, reading
 * results through Robolectric shadows of NotificationManager and AlarmManager. The SNS test syncs
 * the edition, refreshes the app and uses AppWait until the endpoint exists and is subscribed to
 * the edition topic, then checks that a later refresh drops an extra topic. Push tests hand a data
 * map to FcmStandIn and read the newest notification. The reminder test bookmarks a performance,
 * reads the scheduled alarm and starts the service each pending intent names, as the system would.
 */
package com.briterio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import com.briterio.base.model.database.DatabaseStorage;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.edition.model.provider.EditionDataProvider;
import com.briterio.performers.model.database.entity.Performance;
import com.briterio.performers.model.database.entity.Reminder;
import com.briterio.performers.model.provider.ArtistDataProvider;
import com.briterio.performers.model.provider.FavoritesDataProvider;
import com.briterio.stubs.FcmStandIn;
import com.briterio.stubs.FestivalApiServer;
import com.briterio.stubs.SnsServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.briterio.run.AppWait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Push registration, push messages and performance reminders, as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * The topic expected for the synced edition; after refresh it must be the endpoint's only
     * topic.
     */
    private static final String EDITION_TOPIC = "arn:aws:sns:eu-west-1:000000000000:briterio-fest-2026";

    private final Context context = RuntimeEnvironment.getApplication();
    private FestivalApiServer api;
    private SnsServer sns;

    @Before
    public void startServers() throws Exception {
        api = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        sns = SnsServer.start();
        shadowOf(Looper.getMainLooper()).idle(); // the app's first-start wipe
    }

    @After
    public void stopServers() {
        // Both servers are stopped after each test, so the next test's @Before can start them
        // again.
        api.stop();
        sns.stop();
    }

    @Test
    public void aRefreshRegistersTheEndpointAndKeepsOnlyTheEditionTopic() throws Exception {
        DataProviders.from(context).get(EditionDataProvider.class).sync();
        CoreApp app = CoreApp.from(context);
        app.refresh(false);
        // Waits up to 30 seconds, because registration and subscription finish off the test thread
        // and the endpoint ARN is checked for null first.
        AppWait.until(() -> app.getAmazonSnsManager().getPlatformEndpointArn() != null
                && sns.topicsOf(app.getAmazonSnsManager().getPlatformEndpointArn()).contains(EDITION_TOPIC), 30000);
        String endpoint = app.getAmazonSnsManager().getPlatformEndpointArn();
        assertNotNull(sns.endpoint(endpoint));

        // Subscribes to a second topic directly, so the next refresh has one to remove; the wait
        // then needs the topic list to equal exactly the edition topic.
        app.getAmazonSnsManager().subscribe("arn:aws:sns:eu-west-1:000000000000:briterio-fest-2025");
        app.refresh(false);
        AppWait.until(() -> sns.topicsOf(endpoint).equals(Collections.singletonList(EDITION_TOPIC)), 30000);
    }

    @Test
    public void aPushMessageWithAnImageShowsANotificationWithThePictureThatOpensItsLink() throws Exception {
        Map<String, String> message = new HashMap<>();
        message.put("title", "Doors open");
        message.put("message", "Gates open at noon");
        // link and attachment are JSON text inside the data map, which is how the payload carries
        // them.
        message.put("link", "{\"kind\":\"internal_link\",\"internal_url\":\"briterio://lineup\"}");
        message.put("attachment", "{\"type\":\"image\",\"url\":\"http://127.0.0.1:18089/images/photo.png\"}");
        // deliver reports whether the message was handled; only this test asserts it.
        assertTrue(FcmStandIn.deliver(context, message));

        Notification shown = latestNotification();
        assertEquals("Doors open", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gates open at noon", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(160, ((Bitmap) shown.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth()); // photo.png
        // The content intent's saved intent carries the link's internal URL as its data.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("briterio://lineup", tap.getDataString());
    }

    @Test
    public void aPushWhoseImageFailsToDownloadStillShows() throws Exception {
        Map<String, String> message = new HashMap<>();
        message.put("title", "Doors open");
        // The test expects this image download to fail; the notification must still appear, with
        // its title.
        message.put("attachment", "{\"type\":\"image\",\"url\":\"http://127.0.0.1:18089/images/missing.png\"}");
        FcmStandIn.deliver(context, message);
        assertEquals("Doors open", latestNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tappingAnOlderPushOpensItsOwnTexts() throws Exception {
        FcmStandIn.deliver(context, Collections.singletonMap("title", "First"));
        PendingIntent first = latestNotification().contentIntent;
        // Moves the Robolectric clock a second ahead before the second push. The first
        // notification's pending intent must still carry "First" and not be replaced by the second
        // push.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
        FcmStandIn.deliver(context, Collections.singletonMap("title", "Second"));
        assertEquals("First", shadowOf(first).getSavedIntent().getStringExtra(AppNotificationManagerKt.NOTIFICATION_EXTRA_TITLE));
    }

    @Test
    public void aBookmarkedPerformanceGetsAReminderThatShowsSnoozesAndDismisses() throws Exception {
        ArtistDataProvider artists = DataProviders.from(context).get(ArtistDataProvider.class);
        artists.sync();
        Performance performance = artists.findPerformance("11");
        // Both times are set far ahead, so the reminder alarm lies in the future.
        performance.start_time = "2099-07-10T20:00:00+0200";
        performance.end_time = "2099-07-10T21:00:00+0200";
        // Saved back, so the bookmark below works with the changed times.
        DatabaseStorage.get(context).getRepository(Performance.class).addOrReplace(performance);

        DataProviders.from(context).get(FavoritesDataProvider.class).setBookmarkedPerformance(11, true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm fires 15 minutes before the start: the start in millis minus 900000.
        assertEquals(performance.getStartMillis() - 15 * 60 * 1000L, alarm.getTriggerAtMs());

        // The alarm's pending intent starts the reminder service. Its notification has two
        // actions: snooze first, dismiss second.
        Notification reminder = runService(alarm.operation);
        assertEquals(2, reminder.actions.length);
        long before = System.currentTimeMillis();
        runService(reminder.actions[0].actionIntent); // snooze
        Reminder snoozed = DatabaseStorage.get(context).getRepository(Reminder.class).findById("11");
        // Snooze must store a reminder time at least 300000 ms, which is five minutes, after the
        // moment taken just before the call.
        assertTrue(snoozed.time >= before + 5 * 60 * 1000L);
        runService(reminder.actions[1].actionIntent); // dismiss
        // Dismiss removes the reminder stored under id "11".
        assertNull(DatabaseStorage.get(context).getRepository(Reminder.class).findById("11"));
    }

    /** Starts the reminder service with a pending intent's saved intent, as the system does; the notification on top after it. */
    private Notification runService(PendingIntent operation) throws Exception {
        Intent intent = shadowOf(operation).getSavedIntent();
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        // create, then startCommand with flags 0 and start id 1, as the system starts a service;
        // idling the main looper then runs any work it posted.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return latestNotification();
    }

    private Notification latestNotification() throws Exception {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 100 times at 50 ms while no notification exists; it returns the last posted
        // one, or null if none appeared.
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

}
