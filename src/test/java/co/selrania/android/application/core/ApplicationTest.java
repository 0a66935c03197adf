/*
 * Runs the application hooks under Robolectric with a subclass that logs every hook call in order,
 * then drives activities through their lifecycles and checks the log. The first test shows that
 * recreating an activity or starting a second one adds no calls, and that going to background and
 * foreground follows the last started activity. The second test shows that the upgrade hook
 * receives the version stored in preferences.
 */
package co.selrania.android.application.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationTest.App.class)
public class ApplicationTest {

    public static class App extends Application {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreateWithUi() {
            calls.add("ui");
        }

        @Override
        protected void onAppEnterForeground() {
            calls.add("foreground");
        }

        @Override
        protected void onAppLeaveForeground() {
            calls.add("background");
        }

        @Override
        protected void onUpgrade(int oldVersion, int newVersion) {
            calls.add("upgrade " + oldVersion + " " + newVersion);
        }
    }

    /**
     * Robolectric builds a fresh App for each test, so calls starts empty every time.
     */
    private final App app = ApplicationProvider.getApplicationContext();

    @Test
    public void hooksFollowTheActivities() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Neither the recreation nor the second activity logs anything. Stopping the first
        // activity is not a move to background while the second is still started.
        first.recreate();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        assertEquals(Arrays.asList("upgrade 0 13", "ui", "foreground"), app.calls);

        second.pause().stop();
        // Starting the stopped activity again logs foreground once more.
        second.start();
        assertEquals(Arrays.asList("upgrade 0 13", "ui", "foreground", "background", "foreground"), app.calls);
    }

    @Test
    public void upgradeRunsOnceWhenTheStoredVersionDiffers() {
        // Stores 12 as the previous versionCode before any activity exists. The upgrade call,
        // which happens with the first activity, therefore sees 12 as the old version, whereas in
        // the first test nothing is stored and it sees 0.
        app.getSharedPreferences("co.selrania.application", Context.MODE_PRIVATE).edit().putInt("versionCode", 12).commit();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Arrays.asList("upgrade 12 13", "ui", "foreground"), app.calls);
    }
}
