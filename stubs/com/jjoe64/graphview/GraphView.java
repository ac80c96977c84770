// Stand-in for the jjoe64 GraphView library's graph view (not served by any registry here).
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its series scaled to the view: y from 0 up to the largest y of all series. This stand-in
 * draws no title and no labels.
 */
public abstract class GraphView extends View {

    protected final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();

    public GraphView(Context context, String title) {
        super(context);
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        s.graphs.add(this);
        invalidate();
    }

    public void removeSeries(GraphViewSeries s) {
        series.remove(s);
        s.graphs.remove(this);
        invalidate();
    }

    /** Labels are never drawn by this stand-in. */
    public void setShowHorizontalLabels(boolean show) {
    }

    /** Labels are never drawn by this stand-in. */
    public void setShowVerticalLabels(boolean show) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double maxY = 0;
        for (GraphViewSeries s : series) {
            for (GraphViewDataInterface v : s.values) {
                maxY = Math.max(maxY, v.getY());
            }
        }
        for (GraphViewSeries s : series) {
            drawSeries(canvas, s.values, maxY);
        }
    }

    protected abstract void drawSeries(Canvas canvas, GraphViewDataInterface[] values, double maxY);
}
