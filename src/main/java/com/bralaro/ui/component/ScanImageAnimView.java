/*
 * Reveals a bitmap frame by frame, top-down or bottom-up, with a green line at the edge of the
 * revealed part, and calls a listener when the reveal is done. playAnimation only stores the
 * image, duration and direction and raises a start flag. onDraw acts as the state machine: it
 * turns that flag into playing, advances one frame per DELAY milliseconds, and keeps itself going
 * by posting another invalidate after each draw until the frame count passes totalframe.
 */
package com.bralaro.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bralaro.qplatform.R;

public class ScanImageAnimView extends ImageView {
	private static final int DELAY = 50; // 毫秒
	private boolean mStartPlaying = false;
	private boolean mIsPlaying = false;
	private int parentWidth;
	private int parentHeight;
	private int play_frame = 0;
	private long totalframe;
	private long last_tick = 0;
	private final Bitmap scanbarbitmap;
	
	private Bitmap image_bitmap;
	private long time;
	public scanfinihlistener listener;
	private SCAN_METHOD scan_method = SCAN_METHOD.NORMAL;
	
	public static enum SCAN_METHOD{
		NORMAL,//from top to bottom
		REVERSE,//from bottom to top
	}
	
	public static interface scanfinihlistener{
		void onScanAnimFinish();
	}

	public ScanImageAnimView(Context context) {
		super(context);
		scanbarbitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.scanbar)).getBitmap();
	}

	public ScanImageAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scanbarbitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.scanbar)).getBitmap();
	}

	public ScanImageAnimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scanbarbitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.scanbar)).getBitmap();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are recorded before ImageView's own measuring runs.
		parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(parentWidth, parentHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (mStartPlaying) {
			play_frame = 0;
			mStartPlaying = false;
			mIsPlaying = true;
			postInvalidate();
		} else if (mIsPlaying) {
			// Frames run from 0 to totalframe inclusive; the frame after that ends the run, clears
			// playback and notifies the listener once.
			if (play_frame > totalframe) {
				mIsPlaying = false;
				play_frame = 0;
				postInvalidate();
				if (listener != null)
					listener.onScanAnimFinish();
			} else {
				// Frames advance by wall-clock time rather than per draw, so extra redraws within
				// 50 ms repaint the same frame.
				if (System.currentTimeMillis() - last_tick >= DELAY) {
					last_tick = System.currentTimeMillis();
					play_frame++;
				}
				Rect orginscale_rect = null;
				Paint green_scanbar = new Paint();
				green_scanbar.setColor(Color.GREEN);
				green_scanbar.setStyle(Paint.Style.STROKE);
				green_scanbar.setStrokeWidth(5.0f);
				if(scan_method == SCAN_METHOD.NORMAL){
					if(play_frame < totalframe){
						// Each frame reveals a band of height/totalframe pixels, truncated; with
						// time 1000, totalframe is 20, so a 400-pixel-high bitmap at frame 5 shows
						// rows 0–100 in NORMAL or rows 300–400 in REVERSE.
						orginscale_rect = 
								new Rect(0, 0, image_bitmap.getWidth(),play_frame*(int)(image_bitmap.getHeight() / totalframe));
						canvas.drawLine(0, (play_frame*(int)(image_bitmap.getHeight() / totalframe)), image_bitmap.getWidth(), (play_frame*(int)(image_bitmap.getHeight() / totalframe)), green_scanbar);
					}else{
						// At the last frame the whole bitmap is shown and no line is drawn.
						orginscale_rect = 
								new Rect(0, 0, image_bitmap.getWidth(), image_bitmap.getHeight());				
					}
				}else if(scan_method == SCAN_METHOD.REVERSE){
					if(play_frame < totalframe){
						orginscale_rect = 
								new Rect(0, image_bitmap.getHeight()-(play_frame*(int)(image_bitmap.getHeight() / totalframe)), image_bitmap.getWidth(), image_bitmap.getHeight());
						canvas.drawLine(0, image_bitmap.getHeight()-(play_frame*(int)(image_bitmap.getHeight() / totalframe)), image_bitmap.getWidth(), image_bitmap.getHeight()-(play_frame*(int)(image_bitmap.getHeight() / totalframe)), green_scanbar);
					}else{
						orginscale_rect = 
								new Rect(0, 0, image_bitmap.getWidth(), image_bitmap.getHeight());				
					}
				}
				
				// Source and destination rectangles are the same, so the revealed part is drawn
				// unscaled at the view's top-left corner.
				if(image_bitmap != null && orginscale_rect != null)
					canvas.drawBitmap(image_bitmap, orginscale_rect, orginscale_rect, null);
				
				postInvalidate();
			}
		}
	}

	
	public void playAnimation(Bitmap drawable_id, long time, SCAN_METHOD scan_method, scanfinihlistener listener) {
		// Calls made while an animation is playing are ignored, including the listener they pass.
		if (!mIsPlaying) {
			this.listener = listener;
			mStartPlaying = true;
			this.image_bitmap = drawable_id;
			this.time = time;
			this.scan_method = scan_method;
			totalframe = this.time / DELAY;
			postInvalidate();
		}
	}

	/**
	 *  停止动画
	 */
	public void stopAnimation() {
		// Clearing the flag makes the next onDraw draw nothing and stop posting redraws, and the
		// finish listener is not called.
		if (mIsPlaying ) {
			mIsPlaying = false;
		}
	}

}
