// Stand-in for AChartEngine (not served by any registry here): only what the history charts call.
package org.achartengine.renderer;

/**
 * How one series is drawn: its colour (the values themselves are not written on the chart here).
 */
public class SimpleSeriesRenderer {
    private int mColor = 0xFF0000FF;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setDisplayChartValues(boolean display) {
    }

    public void setDisplayBoundingPoints(boolean display) {
    }

    public void setChartValuesTextSize(float textSize) {
    }
}
