/*
 * Exercises the bindable RecyclerView adapters with a real RecyclerView laid out off screen. setUp
 * installs an inflater factory so that the TextView root of android.R.layout.simple_list_item_1 is
 * inflated as Row, whose bind writes the model's string form as its text. show attaches an adapter
 * and forces a layout so child views exist, and texts reads them top to bottom. The tests check
 * the bound texts, the flat row order and view types of a grouped list, and the view and position
 * handed to click listeners.
 */
package co.selrania.android.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.selrania.android.collections.bindable.adapters.BindableRecycleViewAdapter;
import co.selrania.android.collections.bindable.adapters.grouped.BindableGroupedRecycleViewAdapter;
import co.selrania.android.collections.bindable.adapters.grouped.Group;
import co.selrania.android.collections.bindable.view.IBindableView;
import co.selrania.android.collections.collections.observable.ArrayListObservable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Rows come from android.R.layout.simple_list_item_1, whose TextView root is inflated as a
 * bindable row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindableAdaptersTest {

    /**
     * Row has the two-argument constructor because the factory creates it with the inflation
     * attributes.
     */
    public static class Row extends TextView implements IBindableView<Object> {
        public Row(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void bind(Object model) {
            setText(String.valueOf(model));
        }
    }

    private Context context;
    /**
     * Each click listener appends the clicked view and then its position, so one click adds two
     * entries.
     */
    private final List<Object> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test gets a new ContextThemeWrapper, and with it its own LayoutInflater.
        // setFactory2 accepts only one factory per inflater, so this lets setUp install one every
        // time.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat);
        LayoutInflater.from(context).setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, @NonNull String name, @NonNull Context c, @NonNull AttributeSet attrs) {
                // Only TextView tags are swapped. Returning null lets the inflater build any other
                // tag itself.
                return "TextView".equals(name) ? new Row(c, attrs) : null;
            }

            @Override
            public View onCreateView(@NonNull String name, @NonNull Context c, @NonNull AttributeSet attrs) {
                // The older overload forwards with no parent, so both entry points give the same
                // view.
                return onCreateView(null, name, c, attrs);
            }
        });
    }

    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // Without measure and layout, the RecyclerView attaches no children. The exact 480 by 2000
        // pixel size holds all six rows of the grouped test, so getChildCount covers every item.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // With a vertical LinearLayoutManager and no scrolling, child order is adapter
            // position order.
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void bindsEachItemAndReportsClicks() {
        BindableRecycleViewAdapter<String> adapter = new BindableRecycleViewAdapter<>(context,
                android.R.layout.simple_list_item_1, new ArrayListObservable<>(Arrays.asList("a", "b", "c")));
        adapter.setItemClickListener((view, position) -> Collections.addAll(clicks, view, position));
        RecyclerView list = show(adapter);

        assertEquals(Arrays.asList("a", "b", "c"), texts(list));
        list.getChildAt(1).performClick();
        // The listener received the row view itself and its adapter position, 1.
        assertEquals(Arrays.asList(list.getChildAt(1), 1), clicks);
    }

    @Test
    public void groupsShowAHeaderRowBeforeTheirChildren() {
        ArrayListObservable<Group<String, ArrayListObservable<Integer>>> groups = new ArrayListObservable<>(new ArrayList<>());
        groups.add(new Group<>("A", new ArrayListObservable<>(Arrays.asList(1, 2))));
        groups.add(new Group<>("B", new ArrayListObservable<>(Collections.emptyList())));
        groups.add(new Group<>("C", new ArrayListObservable<>(Arrays.asList(3))));
        BindableGroupedRecycleViewAdapter<Group<String, ArrayListObservable<Integer>>> adapter =
                new BindableGroupedRecycleViewAdapter<>(context, android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_1, groups);
        adapter.setItemClickListener((view, position) -> Collections.addAll(clicks, view, position));
        RecyclerView list = show(adapter);

        // Groups flatten to a header followed by its children: A, 1 and 2, then B alone because
        // its list is empty, then C and 3.
        assertEquals(Arrays.asList("A", "1", "2", "B", "C", "3"), texts(list));
        // View type 0 marks a header and 1 a child, matching the rows listed above.
        assertEquals(Arrays.asList(0, 1, 1, 0, 0, 1), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1),
                adapter.getItemViewType(2), adapter.getItemViewType(3), adapter.getItemViewType(4), adapter.getItemViewType(5)));
        // Flat position 5 is group C's only child, 3. assertSame passes because autoboxing reuses
        // cached small Integer instances.
        assertSame(3, adapter.getChildItem(5));
        list.getChildAt(2).performClick();
        // Position 2 is child 2 of group A, and the reported position is the flat one, with
        // headers counted.
        assertEquals(Arrays.asList(list.getChildAt(2), 2), clicks);
    }
}
