/*
 * Holds one x,y point for the graph library; the constructor and later updates both go through
 * setData, which sets the two values together.
 */
package com.bralaro.ui.component;

import com.jjoe64.graphview.GraphViewDataInterface;

/**
 * One changeable point of a graph series.
 */
public class GraphViewData implements GraphViewDataInterface {

    private double x, y;

    public GraphViewData(double x, double y) {
        setData(x, y);
    }

    public void setData(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }
}
