/*
 * Gallery that bends its row of children into an elliptical arc and reports a selection to its own
 * listener only once scrolling has settled. drawChild moves each child vertically according to its
 * horizontal distance from the view's center, using ellipse sizes that onLayout computes. A touch
 * release or a setSelection call starts a short polling loop. The loop compares the selected
 * view's left edge between runs and, once two readings match, calls LaunchOnSelected, which tells
 * the listener. isRolling is set during a drag and cleared after a report. scroll_enable can turn
 * touch handling off completely.
 */
package com.bralaro.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Gallery;

import java.util.Timer;

public class AuthIconArcGallery extends Gallery
{
	private int mCoveflowCenter = 0;
	private boolean mCustomEllipseDim = false;
	/**
	 * These are the semi-axes of the arc, in pixels. The *2 fields hold their squares so drawChild
	 * does not recompute them for each child.
	 */
	private int mEllipseMajor;
	private int mEllipseMinor;
	private int mEllipseMajor2;
	private int mEllipseMinor2;
	private int mEllipseYOffset;
	private int mMaxRotationAngle = 60;
	private int mMaxZoom = -120;
	private int mXOff = 0;
	
	private Timer _timer = new Timer();
	
	/**
	 * Starting at MIN_VALUE means the first poll never matches a real left edge, so at least one
	 * more poll always follows.
	 */
	private int _lastScrollX = Integer.MIN_VALUE;

	private boolean isRolling = false;
	private boolean isTouchUp = false;
	
    private AdapterView.OnItemSelectedListener _listener;
    
    /**
     * This holds the adapter position last reported. It stops the same position from being
     * reported twice in a row.
     */
    private int last_position = -1;
    
    private boolean scroll_enable = true;

	public boolean isRolling()
	{
		return isRolling;
	}

	public AuthIconArcGallery(Context context)
	{
		super(context);
	}

	public AuthIconArcGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AuthIconArcGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
		// With this enabled, the framework asks getChildDrawingOrder for the order in which
		// children are drawn.
		setChildrenDrawingOrderEnabled(true);

	}
	
    /**
     * Returns without doing anything when no listener is set. A negative position, or the position
     * last reported, gives onNothingSelected instead. Otherwise it reports the selected view with
     * its adapter id, records the position and clears isRolling.
     */
    private void LaunchOnSelected()
    {
        if (_listener == null)
            return;

        int position = getSelectedItemPosition();
        if (position < 0 || last_position == position)
        {
            _listener.onNothingSelected(this);
            return;
        }

        if(getSelectedView() != null && getAdapter() != null) _listener.onItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
        
        last_position = position;
        
        isRolling = false;
    }
    
    /**
     * Returns the index among the currently attached children, not the adapter position, of the
     * first child whose bounds strictly contain the point, or -1 if none does. A point exactly on
     * an edge matches no child.
     */
    private int pointToPosition(float x, float y)
    {
        int position = -1;

        for(int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);

            if(child.getLeft() < x && child.getRight() > x && child.getTop() < y && child.getBottom() > y)
            {
                position = i;
                break;
            }
        }

        return position;
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        final int position = pointToPosition(e.getX(), e.getY());
        if(position != -1)
        {
            setSelection(position, true);
        }

        return super.onSingleTapUp(e);
    }

	private Handler timer_handler = new Handler();

	/**
	 * Removes a pending poll, then posts a runnable that posts the poll again after 50 ms, so the
	 * check runs about 100 ms after this call.
	 */
	private void setTimer()
	{
		timer_handler.removeCallbacks(timer_run_task);
		timer_handler.postDelayed(new Runnable()
		{
			public void run()
			{
				timer_handler.postDelayed(timer_run_task, 50);
			}
		}, 50);
	}

	// Reports the selection once the selected view has stopped moving
	Runnable timer_run_task = new Runnable()
	{
		public void run()
		{
			if (getSelectedView() != null)
			{
				// The left edge of the selected view is used as the motion sample. For example,
				// readings of 120, 80 and 80 report the selection on the third run. With no
				// selected view, polling simply stops.
				int scrollX = getSelectedView().getLeft();

				if (_lastScrollX != scrollX)
				{
					_lastScrollX = scrollX;
					setTimer();
				}
				else
				{
					LaunchOnSelected();
				}
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

        // While scrolling is disabled, every event is consumed and never reaches Gallery, so the
        // row cannot be dragged or flung.
        if(scroll_enable)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_UP:
                    setTimer();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                // ACTION_DOWN, ACTION_MOVE and every other action not listed above mark the
                // gallery as rolling. Only ACTION_UP starts the settle check.
                case MotionEvent.ACTION_DOWN:
                default:
                    isTouchUp = false;
                    isRolling = true;
                    break;
            }
    		
        	return super.onTouchEvent(event);
        }
        
        return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		if (!mCustomEllipseDim)
		{
			// Adding 0.5 before the int cast rounds to the nearest pixel. The ellipse spans the
			// full measured width and height, and its base sits at the bottom edge
			// (mEllipseYOffset).
			mEllipseMajor = (int) (1.0f * getMeasuredWidth() + 0.5f);
			mEllipseMinor = (int) (1.0f * getMeasuredHeight() + 0.5f);

			mEllipseMajor2 = (int) Math.pow(mEllipseMajor, 2);
			mEllipseMinor2 = (int) Math.pow(mEllipseMinor, 2);
		}
		mEllipseYOffset = getMeasuredHeight();
		mXOff = getWidth() / 2;
	}

	// Places each child on an elliptical arc according to its distance from the center
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		final int coveflowWidth = getWidth();

		final int childWidth = child.getWidth();
		final int childHeight = child.getHeight();
		// This holds the child's left edge, not its center. The centering happens in dx.
		final int childCenter = child.getLeft();
		int childTop = child.getTop();
		final int childLeft;

		// dx is the child's center minus the view's center. For example, in a view 400 wide, a
		// child 100 wide at left 150 gives dx = 0.
		int dx = childCenter - (coveflowWidth / 2) + (child.getWidth() / 2);
		// Because the exponent is 2.14 rather than 2, the curve drops faster than a true ellipse.
		// For example, with width 400 and height 200, dx = 150 gives 150^2.14 ≈ 45380 and 1 −
		// 45380/160000 ≈ 0.716, so ty = √(40000 × 0.716) ≈ 169 and childTop = 200 − 169 = 30. dx =
		// 0 gives ty = 200 and childTop = 0.
		double ty = (mEllipseMinor2 * (1.0d - (Math.pow(Math.abs(dx), 2.14d) / mEllipseMajor2)));
		ty = Math.sqrt(ty);

		childLeft = childCenter;
		childTop = (int) (mEllipseYOffset - ty);

		// Returning without calling super skips drawing this child for this frame.
		if (childTop < 0)
			return true;

		// The child is re-laid at its arc height on every draw. Its left edge is kept as Gallery
		// placed it.
		child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

		final boolean retValue = super.drawChild(canvas, child, drawingTime);
		return retValue;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i)
	{
		// The selected item is converted to an index among the visible children. Children before
		// it draw in order, and the rest draw in reverse, so the selected child draws last and
		// ends up on top. For example, with 5 children and a selected index of 2, the order is 0,
		// 1, 4, 3, 2.
		final int selectedIndex = getSelectedItemPosition() - getFirstVisiblePosition();

		if (i < selectedIndex)
		{
			return i;
		}
		else
		{
			return (selectedIndex + (childCount - 1) - i);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

    private int getCenterOfCoverflow()
    {
        // Gives the horizontal center of the content area. For example, width 400 with padding 20
        // on the left and 40 on the right gives 340 / 2 + 20 = 190.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }
    
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t)
	{
		return super.getChildStaticTransformation(child, t);
	}

    public void setOnItemReallySelectedListener(AdapterView.OnItemSelectedListener listener)
    {
        _listener = listener;
    }
    
    public boolean isTouchUp()
    {
    	return isTouchUp;
    }

    @Override
    public void setSelection(int position)
    {
		// Both overloads start the settle check, so a selection made in code is reported just like
		// one made by touch.
		super.setSelection(position);
		setTimer();
    }

    @Override
    public void setSelection(int position, boolean animate)
    {
		super.setSelection(position, animate);
		setTimer();
    }

    public void setEnableScroll(boolean eanble)
    {
    	scroll_enable = eanble;
    }
}
