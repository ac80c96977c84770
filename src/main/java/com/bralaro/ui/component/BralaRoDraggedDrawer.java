package com.bralaro.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zenmelix.drawer.DraggedDrawer;

public class BralaRoDraggedDrawer  extends DraggedDrawer {

	public BralaRoDraggedDrawer(Context context) {
		super(context);
	}

	public BralaRoDraggedDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Re-measures using the current width and height as specs. A layout pass at the current bounds follows.
	 */
	public void refreshLayout() {
		this.measure(View.MeasureSpec.makeMeasureSpec(this.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(this.getHeight(), View.MeasureSpec.EXACTLY));
		this.layout(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
	}
	
}
