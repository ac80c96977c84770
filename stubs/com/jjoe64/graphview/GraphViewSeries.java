// Stand-in for the jjoe64 GraphView library's series (not served by any registry here).
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of one series. resetData replaces them; the graphs showing it redraw.
 */
public class GraphViewSeries {

    GraphViewDataInterface[] values;
    final List<GraphView> graphs = new ArrayList<GraphView>();

    public GraphViewSeries(GraphViewDataInterface[] values) {
        this.values = values;
    }

    public void resetData(GraphViewDataInterface[] values) {
        this.values = values;
        for (GraphView graph : graphs) {
            graph.invalidate();
        }
    }
}
