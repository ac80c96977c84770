package com.zenmelix.drawer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A left drawer inside a {@link DragLayout}. Its children lie side by side: the content, then the
 * optional handle (attribute handleId). When closed, it is moved left so that only the handle
 * stays on screen; the offset runs from 0 (closed) to 1 (open). Attributes: handleId,
 * edgeDraggable (a drag from the left edge opens it) and shadow (drawn right of it while open).
 */
public class DraggedDrawer extends LinearLayout {

    private int handleId;
    View handle;
    boolean edgeDraggable;
    Drawable shadow;
    float offset;
    ValueAnimator animator;

    public DraggedDrawer(Context context) {
        super(context);
    }

    public DraggedDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Drawer);
        handleId = a.getResourceId(R.styleable.Drawer_handleId, 0);
        edgeDraggable = a.getBoolean(R.styleable.Drawer_edgeDraggable, false);
        shadow = a.getDrawable(R.styleable.Drawer_shadow);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (handleId != 0) {
            handle = findViewById(handleId);
        }
    }

    /** How far the drawer moves between closed and open: its width less the handle's. */
    int range() {
        return getWidth() - (handle != null ? handle.getWidth() : 0);
    }

    void applyOffset() {
        setTranslationX(-range() * (1 - offset));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyOffset();
    }
}
