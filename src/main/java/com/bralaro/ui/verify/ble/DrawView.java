/*
 * Custom view that draws the ColorBall's fingerprint bitmap where the finger is, so the finger can
 * drag it around. onTouchEvent updates the ball's position on move, parks it off screen on lift
 * and tells an optional TouchListener about press and lift. It then calls invalidate so that
 * onDraw repaints at the new spot.
 */
package com.bralaro.ui.verify.ble;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.bralaro.qplatform.R;

import utils.ReusableUtil;

public class DrawView extends View {
	private static String tag = DrawView.class.getSimpleName();
	private ColorBall colorball;
	private TouchListener touchListener;

	public interface TouchListener {
		void onTouchDown(int x, int y);

		void onTouchUp(int x, int y);
	}

	public void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public DrawView(Context context) {
		super(context);
		setFocusable(true);
		colorball = new ColorBall(context, R.drawable.ble_fingerprint);
		View.inflate(context, R.layout.verify_facial, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(colorball.getBitmap(), colorball.getX(),
				colorball.getY(), null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are truncated to whole pixels, so 120.7 becomes 120. The same values go to
		// the listener and to the ball.
		int X = (int) event.getX();
		int Y = (int) event.getY();
		ReusableUtil.Log(tag, "x = " + X + ", y = " + Y);
		// getAction is not masked, so multi-touch pointer actions match no case and only trigger
		// the redraw below.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ReusableUtil.Log(tag, "ACTION_DOWN");
			if (this.touchListener != null) {
				touchListener.onTouchDown(X, Y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			colorball.setX(X);
			colorball.setY(Y);
			break;
		case MotionEvent.ACTION_UP:
			ReusableUtil.Log("", "ACTION_UP");
			if (this.touchListener != null) {
				touchListener.onTouchUp(X, Y);
			}
			// Move the ball off screen once the finger is lifted
			colorball.setX(-1024);
			colorball.setY(-1024);
			break;
		}
		invalidate();
		// Returning true claims the gesture, which Android requires for this view to keep getting
		// MOVE and UP events after DOWN.
		return true;
	}

}
