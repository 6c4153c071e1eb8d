// Stand-in for AChartEngine (not served by any registry here): only what the history charts call.
package org.achartengine.model;

/**
 * The point of a series that a touch selected.
 */
public class SeriesSelection {
    private final double mXValue;

    public SeriesSelection(double xValue) {
        mXValue = xValue;
    }

    public double getXValue() {
        return mXValue;
    }
}
