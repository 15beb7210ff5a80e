/*
 * Tests two list widgets. DetachingRecyclerView drops its adapter once it is removed from its
 * parent. ColumnGridLayoutManager takes its span count from the view's width when the sw600dp
 * qualifier is set and the requested count is 1. Without the qualifier, a requested count of 2
 * stays as given.
 */
package com.mivorio.dev601399.app1046429;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Before
    public void setUp() throws Exception {
        // Clears state left by earlier tests before a screen is launched.
        TestSupport.reset();
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Audio606873 screen = AudioScreenTest.launch(Audio606873.class, Audio606873_PlaylistManager.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.tracks);
        // The launched screen has already given the list an adapter.
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    // reference_width is 240dp, 240 px at the default density
    @Test
    @Config(qualifiers = "sw600dp")
    public void adaptiveColumnsTakeTheSpanCountNearestTheReferenceWidth() {
        // 960 px / 240 px = 4 columns exactly.
        assertEquals(4, spanCount(960, 1));
        // 1100 / 240 ≈ 4.58, so the nearest whole count is 5.
        assertEquals(5, spanCount(1100, 1));
    }

    @Test
    public void givenSpanCountStaysWithoutAdaptiveColumns() {
        assertEquals(2, spanCount(960, 2));
    }

    // Attaches a RecyclerView of the given width to a window, then once more: the span count stays
    private static int spanCount(int width, int spanCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, spanCount);
        view.setLayoutManager(manager);
        // Laying the view out first gives it its width before it is attached.
        view.layout(0, 0, width, 100);
        activity.setContentView(view);
        // Replacing the content detaches the view, and the next call attaches the same view again.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        return manager.getSpanCount();
    }
}
