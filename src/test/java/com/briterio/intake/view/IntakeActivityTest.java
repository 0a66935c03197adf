/*
 * Runs IntakeActivity as the app builds it and checks the onboarding path: the privacy step, then
 * the location step, then a hand-off to MainActivity. That hand-off carries the launch link and
 * the tracking extra. Pages advance through moveToNextPage, which returns true while another page
 * follows and false on the last, where home is started and the intake finishes. Other tests follow
 * the privacy step's link into TermsActivity, answer the location prompt by calling the fragment's
 * result callback directly, and check that shouldShowIntake turns false once each module has
 * stored its step as seen.
 */
package com.briterio.intake.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.briterio.base.tabs.MainActivity;
import com.briterio.permissions.view.LocationIntakeFragment;
import com.briterio.privacy.R;
import com.briterio.privacy.view.PrivacyIntakeFragment;
import com.briterio.privacy.view.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The intake as the app drives it: the steps its modules ask for, in their order, then the home screen. */
@RunWith(RobolectricTestRunner.class)
public class IntakeActivityTest {

    @Test
    public void pagesTheStepsOfAllModulesByOrderThenOpensHomeWithTheLaunchLink() {
        Uri link = Uri.parse("briterio://lineup");
        IntakeActivity activity = Robolectric.buildActivity(IntakeActivity.class,
                new Intent().setData(link).putExtra("tracking", "push")).setup().get();

        // The expected order is privacy first, then location. The page on screen is the one
        // fragment whose user-visible hint is set, since other pages can also sit in the fragment
        // manager.
        Class<?>[] expected = {PrivacyIntakeFragment.class, LocationIntakeFragment.class};
        for (int page = 0; page < expected.length; page++) {
            Fragment shown = activity.getSupportFragmentManager().getFragments().stream()
                    .filter(Fragment::getUserVisibleHint).findFirst().get();
            assertEquals(expected[page], shown.getClass());
            // Only the last page returns false, and that call is the one that starts the home
            // intent checked below.
            assertEquals(page < expected.length - 1, activity.moveToNextPage());
        }

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(link, home.getData());
        assertEquals("push", home.getStringExtra("tracking"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePrivacyStepsReadLinkOpensThePrivacyPageWhoseBackArrowClosesIt() {
        IntakeActivity intake = Robolectric.buildActivity(IntakeActivity.class).setup().get();
        intake.findViewById(R.id.btnPrivacy).performClick();

        // The started intent is replayed into a real TermsActivity so its toolbar can be
        // inspected.
        TermsActivity page = Robolectric.buildActivity(TermsActivity.class, shadowOf(intake).getNextStartedActivity()).setup().get();
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        assertEquals(page.getString(R.string.privacy_alert_consent_title), toolbar.getTitle().toString());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The back arrow is reached as an ImageButton child of the toolbar instead of by id.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick(); // the back arrow
        }
        assertTrue(page.isFinishing());
    }

    @Test
    public void decliningBackgroundLocationAfterAllowingLocationMovesOnToHome() {
        IntakeActivity activity = Robolectric.buildActivity(IntakeActivity.class).setup().get();
        // Moving past the privacy page makes the location fragment exist in the manager.
        activity.moveToNextPage();
        LocationIntakeFragment location = (LocationIntakeFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LocationIntakeFragment).findFirst().get();
        // The permissions are granted on the application shadow first, so checks inside the
        // fragment see them as held. The results then arrive in order: foreground location granted
        // (0), then background location denied (-1). Idling lets the resulting move to home run.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        location.onRequestPermissionsResult(253, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0, 0});
        location.onRequestPermissionsResult(253, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing()); // for home
    }

    @Test
    public void noIntakeOnceEveryStepIsSeen() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(IntakeActivity.shouldShowIntake(app));
        for (String module : new String[]{"com.briterio.privacy.Module", "com.briterio.permissions.Module"}) {
            // commit writes synchronously, so shouldShowIntake sees the flag at once. Each module
            // keeps its own preferences file, named by the strings above.
            app.getSharedPreferences(module, Context.MODE_PRIVATE).edit().putBoolean("Intake.Seen", true).commit();
        }
        assertFalse(IntakeActivity.shouldShowIntake(app));
    }
}
