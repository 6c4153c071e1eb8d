// Stand-in for AChartEngine (not served by any registry here): only what the history charts call.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    /**
     * Bars of the dataset with a horizontal goal line at goal (none when goal is 0), labelled
     * with goalLabel and the goal. One series per chart here, so every type draws plain bars.
     */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, BarChart.Type type, double goal, String goalLabel) {
        return new GraphicalView(context, dataset, renderer, false, 0, goal, goalLabel);
    }

    /**
     * A smooth line through the points of the dataset; smoothness 0 draws straight segments.
     */
    public static GraphicalView getActivityCubeLineChartView(Context context,
            XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float smoothness) {
        return new GraphicalView(context, dataset, renderer, true, smoothness, 0, null);
    }
}
