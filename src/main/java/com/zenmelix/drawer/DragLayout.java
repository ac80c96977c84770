/*
 * Turns touches into drawer offsets. A down picks the drawer the gesture may move, and a mostly
 * horizontal move past the slop starts a drag. The offset then follows the finger as a share of
 * the drawer's range. On release the drawer settles open or closed, animated by a ValueAnimator
 * kept on the drawer itself. Every offset change passes through setOffset and every state change
 * through setState, while the gesture fields are shared by interception and onTouchEvent and
 * cleared when the gesture ends.
 */
package com.zenmelix.drawer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds the main content and, above it, {@link DraggedDrawer}s. A drawer opens and closes by a
 * horizontal drag (on its handle, from the left edge when edgeDraggable, or anywhere while it is
 * open), by a tap on its handle or on the dimmed area beside it, and by code. Every change is told
 * to the DrawerListener. Attribute scrim_color dims the content beside an open drawer.
 */
public class DragLayout extends FrameLayout {

    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;

    public interface DrawerListener {
        void onDrawerStateChanged(int newState);
        void onDrawerSlide(View drawerView, float slideOffset);
        void onDrawerOpening(View drawerView);
        void onDrawerOpened(View drawerView);
        void onDrawerClosed(View drawerView);
    }

    /**
     * Width of the left strip, in dp, where a down may start opening an edgeDraggable drawer.
     */
    private static final int EDGE_DP = 20;
    /**
     * Time in ms for a full closed-to-open animation; shorter travels get a proportional share of
     * it.
     */
    private static final int SETTLE_MS = 250;

    private DrawerListener listener;
    private int state = STATE_IDLE;
    private final int scrimColor;
    private final Paint paint = new Paint();
    private final int touchSlop;
    private final float minFlingVelocity;
    private final float edgeSize;

    /** The drawer that the current touch may move, or null. */
    private DraggedDrawer active;
    private boolean dragging;
    /**
     * Whether lifting the finger without a drag toggles the active drawer, set when the down
     * landed on its handle or beside it.
     */
    private boolean tapToggles;
    /**
     * Down position of the gesture. downX is moved to the point where the drag starts, and
     * startOffset is the drawer's offset at that moment.
     */
    private float downX, downY, startOffset;
    private VelocityTracker velocity;

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawerLayout);
        scrimColor = a.getColor(R.styleable.DrawerLayout_scrim_color, 0x99000000);
        a.recycle();
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The integer resource is in dp per second; scaling by density gives px per second, the
        // unit that computeCurrentVelocity(1000) reports.
        minFlingVelocity = getResources().getInteger(R.integer.drawer_min_fling_velocity) * density;
        edgeSize = EDGE_DP * density;
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public void openDrawer(DraggedDrawer drawer, boolean animate) {
        settle(drawer, 1, animate);
    }

    public void closeAllDrawers(boolean animate) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof DraggedDrawer) {
                settle((DraggedDrawer) getChildAt(i), 0, animate);
            }
        }
    }

    private void settle(final DraggedDrawer d, float target, boolean animate) {
        stopAnimation(d);
        // When the drawer is already at the target, or animation is off, it is set directly and
        // idle is reported, so no zero-length animation runs.
        if (!animate || d.offset == target) {
            setOffset(d, target);
            setState(STATE_IDLE);
            return;
        }
        final ValueAnimator anim = ValueAnimator.ofFloat(d.offset, target);
        // Duration scales with the distance travelled: going from offset 0.4 to 1 lasts 250 * 0.6
        // = 150 ms.
        anim.setDuration((long) (SETTLE_MS * Math.abs(target - d.offset)));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset(d, (Float) animation.getAnimatedValue());
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() also ends an animation. stopAnimation clears d.animator first, so a
                // replaced animator's end does not report idle over the newer one.
                if (d.animator == anim) {
                    d.animator = null;
                    setState(STATE_IDLE);
                }
            }
        });
        d.animator = anim;
        setState(STATE_SETTLING);
        anim.start();
    }

    private void stopAnimation(DraggedDrawer d) {
        ValueAnimator running = d.animator;
        d.animator = null;
        if (running != null) {
            running.cancel();
        }
    }

    /**
     * Callbacks fire in this order: onDrawerOpening when leaving 0, then onDrawerSlide, then
     * onDrawerOpened at 1 or onDrawerClosed at 0. A jump straight from 0 to 1 fires opening, slide
     * and opened.
     */
    private void setOffset(DraggedDrawer d, float offset) {
        float old = d.offset;
        if (offset == old) {
            return;
        }
        d.offset = offset;
        d.applyOffset();
        invalidate();
        if (listener == null) {
            return;
        }
        if (old == 0) {
            listener.onDrawerOpening(d);
        }
        listener.onDrawerSlide(d, offset);
        if (offset == 1) {
            listener.onDrawerOpened(d);
        } else if (offset == 0) {
            listener.onDrawerClosed(d);
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.onDrawerStateChanged(newState);
            }
        }
    }

    /** Picks the drawer a touch may move. Returns true when the touch is beside an open drawer. */
    private boolean onDown(MotionEvent ev) {
        // Every down resets the gesture. Only DraggedDrawer children are checked, and the first
        // match in child order wins.
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
        active = null;
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof DraggedDrawer)) {
                continue;
            }
            DraggedDrawer d = (DraggedDrawer) getChildAt(i);
            boolean onHandle = d.handle != null && hits(d, d.handle);
            boolean beside = d.offset > 0 && downX >= d.getRight() + d.getTranslationX();
            // An open drawer takes any touch. A closed one takes only a touch on its handle or,
            // when edgeDraggable, inside the left edge strip.
            if (d.offset > 0 || onHandle || (d.edgeDraggable && downX < edgeSize)) {
                active = d;
                tapToggles = onHandle || beside;
                // Intercepting a down beside an open drawer keeps the content underneath from
                // getting the tap meant to close the drawer.
                return beside;
            }
        }
        return false;
    }

    private boolean hits(DraggedDrawer d, View handle) {
        Rect r = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        offsetDescendantRectToMyCoords(handle, r);
        r.offset((int) d.getTranslationX(), 0);
        return r.contains((int) downX, (int) downY);
    }

    private boolean startDragIfMoved(MotionEvent ev) {
        float dx = ev.getX() - downX;
        // A move counts only once it passes the slop and is more horizontal than vertical, so
        // vertical scrolls inside the drawer stay with its children.
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            // Rebasing downX to this point keeps the drawer from jumping by the slop distance when
            // the drag begins.
            downX = ev.getX();
            startOffset = active.offset;
            stopAnimation(active);
            setState(STATE_DRAGGING);
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(ev);
            case MotionEvent.ACTION_MOVE:
                // Once the drag starts, interception takes the rest of the gesture from the child,
                // which then receives ACTION_CANCEL.
                return active != null && startDragIfMoved(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With an active drawer every event is consumed, which for an unhandled down keeps the
        // rest of the gesture coming here; without one the layout declines the event.
        if (active == null) {
            return false;
        }
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        velocity.addMovement(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && startDragIfMoved(ev)) {
            int range = active.range();
            // Example: with range 300 px and startOffset 0, a finger 150 px right of the drag
            // start gives 0.5. A range of zero keeps the start offset.
            float offset = range > 0 ? startOffset + (ev.getX() - downX) / range : startOffset;
            setOffset(active, Math.max(0, Math.min(1, offset)));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                velocity.computeCurrentVelocity(1000);
                float vx = velocity.getXVelocity();
                // A fling faster than minFlingVelocity decides by direction, and rightward opens.
                // A slower release opens only past halfway, so exactly 0.5 closes.
                boolean open = Math.abs(vx) > minFlingVelocity ? vx > 0 : active.offset > 0.5f;
                settle(active, open ? 1 : 0, true);
            } else if (tapToggles && action == MotionEvent.ACTION_UP) {
                settle(active, active.offset > 0 ? 0 : 1, true);
            }
            active = null;
            dragging = false;
            velocity.recycle();
            velocity = null;
        }
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Scrim and shadow are drawn just before the drawer itself, so they cover earlier children
        // but not the drawer.
        if (child instanceof DraggedDrawer && ((DraggedDrawer) child).offset > 0) {
            DraggedDrawer d = (DraggedDrawer) child;
            int right = (int) (d.getRight() + d.getTranslationX());
            paint.setColor(scrimColor);
            // Scrim alpha scales with the offset: the default alpha 0x99 (153) at offset 0.5 gives
            // 76.
            paint.setAlpha((int) (Color.alpha(scrimColor) * d.offset));
            canvas.drawRect(right, 0, getWidth(), getHeight(), paint);
            if (d.shadow != null) {
                d.shadow.setBounds(right, d.getTop(), right + d.shadow.getIntrinsicWidth(), d.getBottom());
                d.shadow.draw(canvas);
            }
        }
        return super.drawChild(canvas, child, drawingTime);
    }
}
