/*
 * A scroll view that declines touch sequences starting within 60 pixels of the screen's left edge.
 */
package com.bralaro.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class QPlatformScrollView extends ScrollView {

	public QPlatformScrollView(Context context) {
		super(context);
	}

	public QPlatformScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QPlatformScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// getRawX is screen-relative and in pixels, not dp; returning false reports the down event
		// as not consumed.
		if(ev.getAction() == MotionEvent.ACTION_DOWN && ev.getRawX() < 60)
			return false;
	    return super.onTouchEvent(ev);
	}
}
