// Stand-in for AChartEngine (not served by any registry here): only what the history charts call.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * How a line series is drawn: line width, and filled or hollow circle points.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private float mLineWidth = 1;
    private boolean mFillPoints;
    private PointStyle mPointStyle;

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }
}
