package com.bralaro.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import customize.components.CustomPager;

/**
 * The pager under the arc icon gallery. isFlipping() tells whether the user is swiping it (from
 * the start of a drag until it comes to rest), so that the gallery follows only then.
 */
public class ArcGalleryViewPager extends CustomPager {

    private boolean flipping;

    public ArcGalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_DRAGGING) {
                    flipping = true;
                } else if (state == SCROLL_STATE_IDLE) {
                    flipping = false;
                }
            }
        });
    }

    public boolean isFlipping() {
        return flipping;
    }
}
