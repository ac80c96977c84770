// Stand-in for the jjoe64 GraphView library's data point type (not served by any registry here).
package com.jjoe64.graphview;

public interface GraphViewDataInterface {
    double getX();

    double getY();
}
