package com.bralaro.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a ring around a chosen square area, given by its left, top and side length in this
 * view's coordinates.
 */
public class CircleImageView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int left, top, diameter;

    public CircleImageView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setCircle(int left, int top, int diameter) {
        this.left = left;
        this.top = top;
        this.diameter = diameter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = diameter / 2f;
        canvas.drawCircle(left + radius, top + radius, radius, paint);
    }
}
