// Stand-in for AChartEngine (not served by any registry here): only what the history charts call.
package org.achartengine.chart;

/**
 * Holds the bar chart types; GraphicalView draws the bars.
 */
public class BarChart {
    public enum Type {
        DEFAULT, STACKED
    }
}
