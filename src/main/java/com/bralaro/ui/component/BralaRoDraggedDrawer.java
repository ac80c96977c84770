package com.bralaro.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.zenmelix.drawer.DraggedDrawer;

public class BralaRoDraggedDrawer  extends DraggedDrawer {

	public BralaRoDraggedDrawer(Context context) {
		super(context);
	}

	public BralaRoDraggedDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Re-measures using the current width and height as specs. No layout pass is requested here.
	 */
	public void refreshLayout() {
		this.measure(this.getWidth(), this.getHeight());
	}
	
}
