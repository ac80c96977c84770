/*
 * Shows a draggable field of random digits 0–9 on a square grid and, when the finger lifts, checks
 * whether a digit equal to a target lies within a small radius of a target point. refresh sizes
 * the grid, draws new digits and resets the drag offset. onTouchEvent adds drag distance to
 * move_x/move_y, and onDraw works out each cell's screen position from that offset and stores it
 * in the cell. is_matching_number reads those stored positions, so it reflects the last drawn
 * frame; the result goes to the registered listener, and a miss reshuffles the grid.
 */
package com.bralaro.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import utils.QEvent;

public class RandomGridNumView extends ImageView {

	Display display;
	private GridNum[][] number_array = null;


	/**
	 * One grid cell holds its digit and the screen position it was last drawn at; -1 marks a cell
	 * not yet numbered or drawn.
	 */
	class GridNum {
		float x = -1;
		float y = -1;
		int num = -1;
	}

	private int move_x = 0;
	private int move_y = 0;
	private int downX = 0;
	private int downY = 0;

	private float check_pos_x = -1;
	private float check_pos_y = -1;
	private int check_num = -1;

	final float scale = getContext().getResources().getDisplayMetrics().density;
	private int num_distance = (int) (45 * scale);
	private int num_size = (int) (25 * scale);
	private static final float GESTURE_THRESHOLD_DIP = 16.0f;
	private int check_distance = (int)(10 * scale);

	private int member_x_count = 0;
	private int member_y_count = 0;
	
	private CheckNumListener check_listener;
	
	private float text_size_padding = 0;

	public RandomGridNumView(Context context) {
		super(context);
		refresh();
	}

	public RandomGridNumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refresh();
	}

	public RandomGridNumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refresh();
	}
	
	/**
	 * Sets the target point and digit that a finger lift is tested against; while any of the three
	 * stays -1, every check fails.
	 */
	public void setCheckNumListener(float pos_x, float pos_y, int num, CheckNumListener checklistener){
		check_pos_x = pos_x;
		check_pos_y = pos_y;
		check_num = num;
		check_listener = checklistener;
	}
	
	
	public void refresh(){
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		// Cell counts grow with screen size: a display 1080 pixels wide gives 1080*3/100+1 = 33
		// columns.
		member_x_count = (display.getWidth() * 3 / 100) + 1;
		member_y_count = (display.getHeight() * 3 / 100) + 1;
		
		move_x = 0;
		move_y = 0;
		
		// The array keeps the dimensions from the first call; later calls reuse the existing cells
		// and only draw new digits.
		if(number_array == null){
			number_array =new GridNum[member_x_count][member_y_count];
		}
		for(int i = 0; i< member_x_count; ++i){
			for(int j = 0; j< member_y_count; ++j){
				if(number_array[i][j] == null){
					number_array[i][j] = (new GridNum());
				}
				number_array[i][j].num = (int) (Math.random() * 10);
			}
		}
	}

	
	/**
	 * 判斷check number是否match
	 */
	private boolean is_matching_number(){
		if(check_pos_x == -1 || check_pos_y == -1 || check_num == -1)
			return false;
		
		// Undoes the drag offset and the width/height shift used in onDraw to get a grid index;
		// e.g. with num_distance 135, width 1080, move_x 0 and check_pos_x 100, matching_pos_x is
		// 1180 and select_x is 8, so the candidates are cells 8 and 9, drawn at x 0 and 135.
		float matching_pos_x = check_pos_x - move_x + display.getWidth();
		float matching_pos_y = check_pos_y - move_y + display.getHeight();
		int select_x = (int)matching_pos_x / num_distance;
		int select_y = (int)matching_pos_y / num_distance;
		// Only the 2x2 block of cells at and after the computed index is tested, and indexes
		// outside the array are skipped.
		for(int i = select_x; i<= (select_x + 1); ++i){
			for(int j = select_y; j<= (select_y + 1); ++j){
				if(i < 0 || i >= number_array.length || j < 0 || j >= number_array[i].length)
					continue;
				if(number_array[i][j].num == check_num){
					//判斷選擇範圍內是否有號碼一樣的 且距離小於check_distance
					if((Math.pow((check_pos_x - number_array[i][j].x), 2) +
							Math.pow((check_pos_y - number_array[i][j].y), 2)) < 
							Math.pow(check_distance, 2)){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//paint
		Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.WHITE);
		paint.setTextSize(num_size);
		
		text_size_padding = Math.abs((paint.descent()+ paint.ascent())/2);

		//draw
		for(int i = 0; i< member_x_count; ++i){
			for(int j = 0; j< member_y_count; ++j){
				// Cells start one screen width left of the view and one screen height above it,
				// shifted by the drag offset; the stored position is what is_matching_number
				// measures against.
				number_array[i][j].x = num_distance * i + move_x - display.getWidth();
				number_array[i][j].y = num_distance * j + move_y - display.getHeight();
				canvas.drawText(Integer.toString(number_array[i][j].num),
						number_array[i][j].x, number_array[i][j].y, paint);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		switch (event.getAction()) {
		// There is no break here, so a press falls through to the move handling, where the delta
		// is zero because downX/downY were just set.
		case MotionEvent.ACTION_DOWN: {
			downX = (int)event.getX();
			downY = (int)event.getY();
			if(getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
		}
		case MotionEvent.ACTION_MOVE: {
			int thisX = (int)event.getX();
			int thisY = (int)event.getY();

			// Dragging right or down increases the offset, and updating downX/downY makes each
			// move event add only the distance since the previous event.
			move_x -= (downX - thisX);
			move_y -= (downY - thisY);
			
			downX = thisX;
			downY = thisY;
			
			if(getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			invalidate();
		}

		break;
		case MotionEvent.ACTION_UP: {
			// A miss reports failure, reshuffles the digits and resets the offset, so the next
			// attempt starts from a new grid; a hit leaves the grid as it is.
			if(is_matching_number()){ //true
				if(check_listener != null)
					check_listener.onResult(QEvent.Auth_Success);
			}else{ //false
				if(check_listener != null)
					check_listener.onResult(QEvent.Auth_Fail);
				refresh();
				invalidate();
			}
			if(getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(false);
		}
		break;
		}
		// handled
		return true;

	}
	
	
	public interface CheckNumListener {
		void onResult(QEvent CallbackMSG);
	}
	
}
