/*
 * Exercises TutorialView in a plain Activity with AppTheme set. showTutorialIfNecessary shows its
 * title and body pairs one per click and hides the view when they run out. A key already shown is
 * not shown again, even by a new TutorialView, while a new key still is.
 */
package com.briterio.tutorial.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.briterio.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The plain framework Application replaces the manifest's, so no app-level startup runs for this
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TutorialViewTest {

    @Test
    @SuppressWarnings("unchecked")
    public void showsItsPagesOneByOneAndOnlyOncePerKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        TutorialView view = new TutorialView(activity);
        view.setVisibility(View.GONE);

        // The null pair is skipped: a single click goes from page One straight to the body Second.
        view.showTutorialIfNecessary("TUTORIAL_TEST", Pair.create("One", "First"), null, Pair.create("Two", "Second"));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("One", ((TextView) view.findViewById(R.id.tutorialTitle)).getText().toString());

        view.performClick();
        assertEquals("Second", ((TextView) view.findViewById(R.id.tutorialBody)).getText().toString());
        // A click on the last page hides the view.
        view.performClick();
        assertEquals(View.GONE, view.getVisibility());

        TutorialView again = new TutorialView(activity);
        again.setVisibility(View.GONE);
        // The same key as the finished run leaves a fresh view hidden, while a key never shown
        // makes it visible.
        again.showTutorialIfNecessary("TUTORIAL_TEST", Pair.create("One", "First"));
        assertEquals(View.GONE, again.getVisibility());
        again.showTutorialIfNecessary("TUTORIAL_OTHER", Pair.create("One", "First"));
        assertEquals(View.VISIBLE, again.getVisibility());
    }
}
