/*
 * Checks that ColumnGridLayoutManager widens a 2-column grid only in landscape, and only once. The
 * helper spanCounts builds a real RecyclerView inside an activity and samples the span count at
 * three points: on attach, after layout, and after a detach and reattach. Each test sets the
 * screen through its Config qualifiers and checks the sampled counts.
 */
package com.garsario.tamilmelody.audiosongs;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * A list 1800 pixels wide on a screen 1080 pixels wide in portrait, attached, laid out,
     * detached and attached again; answers the span count after each step
     */
    private static int[] spanCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        frame.addView(list, new FrameLayout.LayoutParams(1800, 400));
        int attached = manager.getSpanCount();
        // Sampled once before this idle and once after, so a change between the first two counts
        // shows up only once layout has run.
        Broadcasts.idle();
        int laidOut = manager.getSpanCount();
        // Detaching and reattaching the same list and manager gives the manager a second chance to
        // add columns.
        frame.removeView(list);
        frame.addView(list);
        Broadcasts.idle();
        return new int[]{attached, laidOut, manager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeAddsColumnsOnce() {
        int[] counts = spanCounts();
        // Landscape expects 2, 3, 3: the count still matches the constructor argument on attach,
        // gains one column after layout, and does not grow again on reattach.
        assertEquals(2, counts[0]);
        assertEquals(3, counts[1]);
        assertEquals(3, counts[2]);
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsRequestedColumns() {
        int[] counts = spanCounts();
        // Portrait checks only the later two samples: both stay at the requested 2.
        assertEquals(2, counts[1]);
        assertEquals(2, counts[2]);
    }
}
