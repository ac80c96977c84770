// Stand-in for the jjoe64 GraphView library's bar graph (not served by any registry here).
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * One white bar per point, side by side in point order, rising from the bottom in proportion to y.
 */
public class BarGraphView extends GraphView {

    private final Paint paint = new Paint();

    public BarGraphView(Context context, String title) {
        super(context, title);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewDataInterface[] values, double maxY) {
        if (values.length == 0 || maxY <= 0) {
            return;
        }
        float width = (float) getWidth() / values.length;
        int height = getHeight();
        for (int i = 0; i < values.length; i++) {
            float top = (float) (height - height * values[i].getY() / maxY);
            canvas.drawRect(i * width, top, (i + 1) * width - 1, height, paint);
        }
    }
}
