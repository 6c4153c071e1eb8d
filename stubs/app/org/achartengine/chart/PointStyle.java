// Stand-in for AChartEngine (not served by any registry here): only what the history charts call.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
