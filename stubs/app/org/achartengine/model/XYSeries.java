// Stand-in for AChartEngine (not served by any registry here): only what the history charts call.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of (x, y) points in the order they were added.
 */
public class XYSeries {
    private final List<double[]> mPoints = new ArrayList<double[]>();

    /** The title is not drawn: the charts show no legend. */
    public XYSeries(String title) {
    }

    public void add(double x, double y) {
        mPoints.add(new double[] {x, y});
    }

    public int getItemCount() {
        return mPoints.size();
    }

    public double getX(int index) {
        return mPoints.get(index)[0];
    }

    public double getY(int index) {
        return mPoints.get(index)[1];
    }
}
