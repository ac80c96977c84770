/*
 * ImageView that draws an orange outlined circle with a number at a point the user can drag. A
 * drag moves the point with the finger, clamped inside the view's bounds. When the finger lifts,
 * the point is passed to OnPositionListener, with the y value shifted to the text baseline.
 * setNumber only stores the value, and it shows on the next redraw.
 */
package com.bralaro.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CircleNumImageView extends ImageView {	
	private int move_x=0;
	private int move_y=0;
	private int downX = 0;
	private int downY = 0;
	/**
	 * The circle starts at 60 px, 60 px, before any touch moves it.
	 */
	private float nowX = 60.0f;
	private float nowY = 60.0f;
	
	//큰원내에 작은 원 사이즈
	final float scale = getContext().getResources().getDisplayMetrics().density;
	/**
	 * This converts 25 dp to pixels. At a density of 2.0 it gives 50 px. The field initializer
	 * runs after the super constructor, so getContext() is already available.
	 */
	private int num_size = (int) (25 * scale);
	private int circle_size = (int) (25 * scale);
	private float text_size_padding = 0;//안 넣으텍스트가 중앙에 안옴
	
	private int setting_num = 0;
	private static final float GESTURE_THRESHOLD_DIP = 16.0f;

	private OnPositionListener positionlistener=null;
	
	public interface OnPositionListener{
		public void onPosition(float x,float y);
	}
			
    public CircleNumImageView(Context context) {
        super(context);
    }

    public CircleNumImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleNumImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    int parentWidth;
    int parentHeight;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // These are the sizes the parent offers, and onTouchEvent uses them as the bounds for
        // dragging.
        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    public void setNumber(int num){
    	setting_num=num ;
    }
    public void setOnPositionListener(OnPositionListener oup){
    	positionlistener=oup;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Paint circlepaint = new Paint();
        // Color.rgb gives an opaque orange. The stroke style draws only the outline of the circle,
        // 5 px wide.
        circlepaint.setColor(Color.rgb(0xff, 0xa5, 0x0));        
        circlepaint.setStrokeWidth(5);
        circlepaint.setStyle(Paint.Style.STROKE);
        
        canvas.drawCircle(nowX, nowY, circle_size, circlepaint);
        Paint textpaint = new Paint(Paint.LINEAR_TEXT_FLAG);
        textpaint.setColor(Color.rgb(0xff, 0xa5, 0x0));
        textpaint.setTextSize(num_size);
        // ascent is negative and descent positive, so half their sum is how far the baseline must
        // move down for the digits to be centered on nowY. For example, ascent −40 and descent 10
        // give 15. The value is refreshed on each draw, and ACTION_UP reports it.
        text_size_padding= Math.abs((textpaint.descent() + textpaint.ascent()) / 2);
        textpaint.setTextAlign(Paint.Align.CENTER);
        
        canvas.drawText(Integer.toString(setting_num), nowX,
				nowY + text_size_padding, textpaint);
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int thisX = (int) event.getX();
			int thisY = (int) event.getY();

			move_x -= downX - thisX;
			move_y -= downY - thisY;

			downX = thisX;
			downY = thisY;

			// The point is clamped to half of num_size from each edge, using integer division. For
			// example, with num_size 50 and a width of 300, x = 10 becomes 25 and x = 290 becomes
			// 275.
			if (downX < (num_size / 2))
				nowX = (num_size / 2);
			else if (downX > (parentWidth - (num_size / 2)))
				nowX = (parentWidth - (num_size / 2));
			else
				nowX = downX;

			if (downY < (num_size / 2))
				nowY = (num_size / 2);
			else if (downY > (parentHeight - (num_size / 2)))
				nowY = (parentHeight - (num_size / 2));
			else
				nowY = downY;

			invalidate();
			break;

		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			downY = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if(positionlistener!=null){
				// The reported y is the text baseline, not the center of the circle.
				positionlistener.onPosition(nowX,(nowY + text_size_padding));
			}
			invalidate();
			break;

		}

		// Returning true for every action keeps the MOVE and UP events coming after a DOWN.
		return true;
	}
}
