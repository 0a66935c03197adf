/*
 * Measures and lays out a FlowLayout holding three views, each 40 wide and 20, 30 and 40 high, in
 * an exact width of 100. It checks that the children run left to right and that a child which
 * would overflow the width wraps to a new line below.
 */
package com.briterio.intake.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlowLayoutTest {

    @Test
    public void wrapsChildrenThatDoNotFitOntoANewLine() {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        View[] children = new View[3];
        for (int i = 0; i < children.length; i++) {
            children[i] = new View(layout.getContext());
            layout.addView(children[i], new ViewGroup.MarginLayoutParams(40, 20 + i * 10));
        }
        // An UNSPECIFIED height lets the measured height be the layout's own sum of line heights
        // instead of a limit from a parent.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 100, layout.getMeasuredHeight());

        // Two fit on the first line (the taller one sets its height), the third starts the second.
        assertEquals(30 + 40, layout.getMeasuredHeight());
        // The second child starts where the first ends, at 40. A third child would end at 120,
        // past the width of 100, so it returns to left 0 and drops to top 30, the height of the
        // first line.
        assertEquals(40, children[1].getLeft());
        assertEquals(0, children[2].getLeft());
        assertEquals(30, children[2].getTop());
    }
}
