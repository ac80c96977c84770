/*
 * Builds a 320 x 480 DragLayout holding a content frame and a left DraggedDrawer: a 200-px-wide
 * panel plus a 40 x 40 handle named by the handleId attribute. The views are laid out by hand,
 * since there is no window. A listener records opening, opened and closed in order, and each test
 * compares that list as a string. touch stamps events 500 ms apart and idles the main looper 1 s
 * after each one, so any settling motion ends before the next check.
 */
package com.zenmelix.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The left drawer: opened and closed by code and by touch, and every change told to the listener. */
@RunWith(RobolectricTestRunner.class)
public class DragLayoutTest {

    private DragLayout layout;
    private DraggedDrawer drawer;
    private final List<String> told = new ArrayList<String>();
    /**
     * Event clock: starts at uptime in setUp and moves 500 ms per touch.
     */
    private long time;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        layout = new DragLayout(context, null);
        layout.addView(new FrameLayout(context));
        drawer = new DraggedDrawer(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.handleId, "@id/left").build());
        drawer.addView(new View(context), new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));
        View handle = new View(context);
        handle.setId(R.id.left);
        drawer.addView(handle, new LinearLayout.LayoutParams(40, 40));
        // Called directly because the children are added in code; the framework calls it only
        // after inflating from XML.
        drawer.onFinishInflate();
        layout.addView(drawer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Exact measure, then layout, give the layout a 320 x 480 frame.
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 320, 480);
        layout.setDrawerListener(new DragLayout.DrawerListener() {
            // State and slide changes are ignored; only the end points are recorded.
            public void onDrawerStateChanged(int newState) {
            }
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
            public void onDrawerOpening(View drawerView) {
                told.add("opening");
            }
            public void onDrawerOpened(View drawerView) {
                told.add("opened");
            }
            public void onDrawerClosed(View drawerView) {
                told.add("closed");
            }
        });
        time = SystemClock.uptimeMillis();
    }

    private void touch(int action, float x, float y) {
        time += 500; // slow moves: no fling
        MotionEvent ev = MotionEvent.obtain(time, time, action, x, y, 0);
        layout.dispatchTouchEvent(ev);
        ev.recycle();
        // A second of main-looper time after each event lets posted settling work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void dragHandleTo(float x) {
        // The press starts at (20, 20), inside the 40-px square at the top-left corner, then moves
        // to x 60 before the final position.
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 60, 20);
        touch(MotionEvent.ACTION_MOVE, x, 20);
        touch(MotionEvent.ACTION_UP, x, 20);
    }

    @Test
    public void opensAndClosesByCode() {
        // Closed, the drawer is shifted left by its full 200-px panel width.
        assertEquals(-200f, drawer.getTranslationX(), 0f);

        layout.openDrawer(drawer, false);
        // The non-animated open lands at 0 without any idling.
        assertEquals(0f, drawer.getTranslationX(), 0f);
        layout.closeAllDrawers(true);
        // The animated close needs looper time before it reaches -200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(-200f, drawer.getTranslationX(), 0f);
        // Opening by code reports opening then opened; closing reports only closed.
        assertEquals("[opening, opened, closed]", told.toString());
    }

    @Test
    public void dragOnHandleOpensPastHalfAndTapBesideCloses() {
        dragHandleTo(60 + 80);   // 80 of 200: falls back
        // Released at 80 of 200, under half, so the drawer falls back closed.
        assertEquals(-200f, drawer.getTranslationX(), 0f);

        dragHandleTo(60 + 150);  // 150 of 200: opens
        assertEquals(0f, drawer.getTranslationX(), 0f);

        // A tap at x 300, right of the open 200-px drawer, closes it.
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_UP, 300, 200);
        assertEquals(-200f, drawer.getTranslationX(), 0f);
        // First drag: opening, closed. Second drag: opening, opened. Tap: closed.
        assertEquals("[opening, closed, opening, opened, closed]", told.toString());
    }
}
