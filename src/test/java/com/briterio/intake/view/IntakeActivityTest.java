package com.briterio.intake.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.briterio.base.IModule;
import com.briterio.base.Modules;
import com.briterio.base.R;
import com.briterio.intake.IntakeFragment;
import com.briterio.intake.IntakeStep;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The intake as the app drives it: the steps the modules ask for, found through the app's module lookup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = IntakeActivityTest.App.class)
public class IntakeActivityTest {

    /** The app's side that the intake asks (CoreApp.getModuleFeature, getHomeActivityClass), with two modules that have steps. */
    public static class App extends Application {
        public static boolean withSteps = true;

        public <T> T getModuleFeature(String module, Class<T> feature) {
            if (!withSteps) return null;
            if (module.equals("com.briterio.privacy")) return feature.cast(new StepsModule(new IntakeStep(100, true, false, First.class)));
            if (module.equals("com.briterio.permissions")) return feature.cast(new StepsModule(new IntakeStep(300, true, true, Third.class), new IntakeStep(200, true, true, Second.class)));
            return null;
        }

        public Class<?> getHomeActivityClass() {
            return Activity.class;
        }
    }

    static class StepsModule implements IModule {
        private final List<IntakeStep> steps;

        StepsModule(IntakeStep... steps) {
            this.steps = Arrays.asList(steps);
        }

        @Override
        public List<IntakeStep> getIntakeSteps(Context context) {
            return steps;
        }
    }

    public static class Page extends IntakeFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }

    public static class First extends Page {
    }

    public static class Second extends Page {
    }

    public static class Third extends Page {
    }

    @Before
    public void enableModules() {
        Modules.initialize();
        App.withSteps = true;
    }

    @Test
    public void pagesTheStepsOfAllModulesByOrderThenOpensHomeWithTheLaunchLink() {
        Uri link = Uri.parse("briterio://lineup");
        ActivityController<IntakeActivity> controller = Robolectric.buildActivity(IntakeActivity.class,
                new Intent().setData(link).putExtra("tracking", "push")).setup();
        IntakeActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.intakePager);

        Class<?>[] expected = {First.class, Second.class, Third.class};
        for (int page = 0; page < expected.length; page++) {
            assertEquals(page, pager.getCurrentItem());
            Fragment shown = activity.getSupportFragmentManager().getFragments().stream()
                    .filter(Fragment::getUserVisibleHint).findFirst().get();
            assertEquals(expected[page], shown.getClass());
            boolean moved = ((IntakeFragment) shown).moveToNextPage();
            assertEquals(page < expected.length - 1, moved);
        }

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity.class.getName(), home.getComponent().getClassName());
        assertEquals(link, home.getData());
        assertEquals("push", home.getStringExtra("tracking"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noIntakeWhenNoModuleHasSteps() {
        assertTrue(IntakeActivity.shouldShowIntake(org.robolectric.RuntimeEnvironment.getApplication()));
        App.withSteps = false;
        assertFalse(IntakeActivity.shouldShowIntake(org.robolectric.RuntimeEnvironment.getApplication()));
    }
}
