package com.bralaro.ui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import utils.AuthFragment;
import utils.AuthFunctionView;

/** The auth pagers: pages follow the items, and swiping turns them only while paging is enabled. */
@RunWith(RobolectricTestRunner.class)
public class ArcGalleryViewPagerTest {

    public static class PageFragment extends AuthFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getActivity());
        }
        public void stopAuthorizeFunction() {
        }
        public void startAuthorizeFunction() {
        }
        public void resetAuthorizeFunction() {
        }
    }

    static class PageView extends AuthFunctionView {
        private View view;

        PageView(Context context) {
            super(context);
        }
        protected void initView(Context context) {
            view = new View(context);
        }
        public View getView() {
            return view;
        }
        public void startAuthorizeFunction() {
        }
        public void stopAuthorizeFunction() {
        }
    }

    private static ArcGalleryViewPager pagerIn(Activity activity) {
        ArcGalleryViewPager pager = new ArcGalleryViewPager(activity, null);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        return pager;
    }

    @Test
    public void fragmentAdapterSetsItselfAndShowsEachItemsFragment() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArcGalleryViewPager pager = pagerIn(activity);
        List<BralaRoAuthItem> items = new ArrayList<BralaRoAuthItem>();
        for (int i = 0; i < 4; i++) {
            items.add(new BralaRoAuthItem(BralaRoAuthItem.AuthType.Iris) {
                final AuthFragment fragment = new PageFragment();
                @Override
                public AuthFragment getFragment() {
                    return fragment;
                }
            });
        }

        AuthFragViewPagerAdapter adapter = new AuthFragViewPagerAdapter(activity.getSupportFragmentManager(), pager, items);
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(adapter, pager.getAdapter());
        assertSame(pager, items.get(3).getFragment().getView().getParent());
    }

    private long time;

    private void swipeLeft(ArcGalleryViewPager pager) {
        time = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        int[] xs = {pager.getWidth() - 10, pager.getWidth() - 60, pager.getWidth() / 2, 10};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            MotionEvent ev = MotionEvent.obtain(time, time + 10 * i, action, xs[i], y, 0);
            pager.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    private void lift(ArcGalleryViewPager pager) {
        MotionEvent ev = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, pager.getHeight() / 2, 0);
        pager.dispatchTouchEvent(ev);
        ev.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void swipeTurnsThePageOnlyWhilePagingIsEnabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArcGalleryViewPager pager = pagerIn(activity);
        AuthViewPageAdapter adapter = new AuthViewPageAdapter();
        for (int i = 0; i < 3; i++) {
            adapter.addView(new PageView(activity));
        }
        pager.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();

        pager.setPagingEnabled(false);
        swipeLeft(pager);
        assertFalse(pager.isFlipping());
        lift(pager);
        assertEquals(0, pager.getCurrentItem());

        pager.setPagingEnabled(true);
        swipeLeft(pager);
        assertTrue(pager.isFlipping());
        lift(pager);
        assertEquals(1, pager.getCurrentItem());
    }
}
