/*
 * Checks that the manifest's Application is BriterioApp and that on a first run, with the
 * FestivalApiServer serving DEFAULT_DATA, the launcher SplashActivity goes on to IntakeActivity.
 */
package com.briterio.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.briterio.BriterioApp;
import com.briterio.intake.view.IntakeActivity;
import com.briterio.stubs.FestivalApiServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The start that users run: the Application from the manifest, then the launcher splash. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void aFirstRunGoesFromTheSplashToTheIntakePages() throws Exception {
        FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        assertTrue(RuntimeEnvironment.getApplication() instanceof BriterioApp);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper's clock by four seconds, running the delayed tasks the splash
        // posted within that span so it can start the next screen.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        // Only the first activity the splash started is checked, and it must be the intake.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntakeActivity.class.getName(), next.getComponent().getClassName());
    }
}
