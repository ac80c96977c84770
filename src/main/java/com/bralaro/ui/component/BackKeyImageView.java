/*
 * ImageView that hands every touch event to a listener, if one is set, and always returns true.
 * Because it claims the whole gesture, it keeps receiving the move and up events that follow a
 * down.
 */
package com.bralaro.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class BackKeyImageView extends ImageView
{
	BackKeyTouchlistner eventlistner;

	public BackKeyImageView(Context context)
	{
		super(context);
	}

	public BackKeyImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BackKeyImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (eventlistner != null)
		{
			eventlistner.onTouchEvent(event);
		}
		// true is returned even when no listener is set, so touches never pass through to the
		// views behind it.
		return true;
	}

	public void setBackKeyTouchlistner(BackKeyTouchlistner listener)
	{
		eventlistner = listener;
	}

	// 0 터치 다운 1 터치 업
	public interface BackKeyTouchlistner
	{
		/**
		 * The parameter receives the full MotionEvent, so a caller reads the action from it.
		 */
		public void onTouchEvent(MotionEvent type);
	}
}
