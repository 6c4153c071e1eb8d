/*
 * Builds the AChartEngine renderer and dataset for a bar chart of history records, styled by the
 * HistoryRecordType given to the constructor. buildBarRenderer sets colours, margins and a text
 * size read from a string resource. It also picks a bar width and X range for each type, then
 * places the given strings as X labels at positions 1 to n. buildBarDataset turns each tag and its
 * matching value array into one category series. Apart from the context and type, nothing is kept
 * between calls, so each call returns new objects.
 */
package com.evrebex.tracker.pedometer.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;

import com.evrebex.tracker.pedometer.R;

import java.util.List;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BarChartViewUtils {
    private Context mContext;
    /**
     * The type picks the branch in both switches of buildBarRenderer; a null type makes those
     * switches throw a NullPointerException.
     */
    private HistoryRecordType mType;

    /**
     * Bar fill colour, the same for all four record types.
     */
    private static final String ACTIVITY_COLOR = "#65AD65";
    /**
     * Used for both the plot background and the margins, so the chart area and its border share
     * one shade.
     */
    private static final int COLOR_CHART_BG = Color.parseColor("#F7F7F7");

    public BarChartViewUtils(Context context, HistoryRecordType type) {
        mContext = context;
        mType = type;
    }


    public XYMultipleSeriesRenderer buildBarRenderer(String[] strings) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        Resources resources = mContext.getResources();
        // The text size is stored as a string resource and parsed here; a non-numeric value throws
        // NumberFormatException.
        float size = Float.parseFloat(resources.getString(R.string.chart_bar_text_size));
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(COLOR_CHART_BG);
        renderer.setMarginsColor(COLOR_CHART_BG);

        // x坐标轴显示为整数
        renderer.setXRoundedLabels(true);
        renderer.setAntialiasing(true);
        int[] margins = {20, 50, 10, 20};
        renderer.setMargins(margins);// 上左下右
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.CENTER);

        renderer.setAxisTitleTextSize(size);
        renderer.setChartTitleTextSize(size);
        renderer.setLabelsTextSize(size);
        renderer.setLegendTextSize(size);

        // Y坐标上的表格
        renderer.setShowCustomTextGrid(false);
        renderer.setShowGridY(false);
        renderer.setShowGridX(false);

        // Only one series renderer is added, so these settings style a single series.
        SimpleSeriesRenderer ssr = new SimpleSeriesRenderer();
        ssr.setDisplayChartValues(false);
        // Every branch sets the same colour and value text size; only the bar width differs. Day
        // uses a fixed 24, while week, month and year read their widths from resources.
        switch (mType) {
            case day:
                ssr.setDisplayBoundingPoints(false);
                ssr.setChartValuesTextSize(Float.parseFloat(resources.getString(R.string.chart_bar_text_size)));
                ssr.setColor(Color.parseColor(ACTIVITY_COLOR));
                renderer.setBarWidth(24);
                break;
            case week:
                ssr.setDisplayBoundingPoints(false);
                ssr.setChartValuesTextSize(Float.parseFloat(resources.getString(R.string.chart_bar_text_size)));
                ssr.setColor(Color.parseColor(ACTIVITY_COLOR));
                renderer.setBarWidth(Float.parseFloat(resources.getString(R.string.chart_bar_week_width)));
                break;
            case month:
                ssr.setDisplayBoundingPoints(false);
                ssr.setChartValuesTextSize(Float.parseFloat(resources.getString(R.string.chart_bar_text_size)));
                ssr.setColor(Color.parseColor(ACTIVITY_COLOR));
                renderer.setBarWidth(Float.parseFloat(mContext.getResources().getString(R.string.chart_bar_month_width)));
                break;
            case year:
                ssr.setDisplayBoundingPoints(false);
                ssr.setChartValuesTextSize(Float.parseFloat(resources.getString(R.string.chart_bar_text_size)));
                ssr.setColor(Color.parseColor(ACTIVITY_COLOR));
                renderer.setBarWidth(Float.parseFloat(resources.getString(R.string.chart_bar_year_width)));
                break;
        }
        renderer.addSeriesRenderer(ssr);
        renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        // Zero turns off the generated numeric X labels, so only the text labels added below
        // appear; about four Y labels are requested.
        renderer.setXLabels(0);
        renderer.setYLabels(4);

        // 依次为tag数组中的值
        for (int i = 0; i < strings.length; i++) {
            renderer.addXTextLabel(i + 1, strings[i]);
        }
        // Each X range leaves space around the labelled slots: day spans -0.5 to 25 for 24 hours,
        // month 0 to 32 for 31 days, year 0 to 13 for 12 months. Y is 0 to 5050 for every type.
        switch (mType) {
            case day:
                renderer.setXAxisMin(-0.5);
                renderer.setXAxisMax(25);
                renderer.setYAxisMin(0);
                renderer.setYAxisMax(5050);
                break;
            case week:
                renderer.setXAxisMin(0);
                renderer.setXAxisMax(7.5);
                renderer.setYAxisMin(0);
                renderer.setYAxisMax(5050);
                break;
            case month:
                renderer.setXAxisMin(0);
                renderer.setXAxisMax(32);
                renderer.setYAxisMin(0);
                renderer.setYAxisMax(5050);
                break;
            case year:
                renderer.setXAxisMin(0);
                renderer.setXAxisMax(13);
                renderer.setYAxisMin(0);
                renderer.setYAxisMax(5050);
                break;
        }
        renderer.setXLabelsColor(Color.parseColor("#828282"));
        renderer.setYLabelsColor(0, Color.parseColor("#828282"));
        renderer.setShowGrid(true);
        renderer.setFitLegend(true);
        // Pan and zoom are off on both axes, so the chart stays at the ranges set above.
        renderer.setPanEnabled(false, false);
        renderer.setZoomEnabled(false, false);
        renderer.setDisplayValues(false);
        return renderer;
    }

    /**
     * Pairs tags[i] with data.get(i), so data needs at least as many arrays as there are tags or
     * get throws IndexOutOfBoundsException; extra arrays are ignored. For example, tags {"a"} with
     * data [{3, 5}] gives one series holding 3 and 5 in that order.
     */
    public XYMultipleSeriesDataset buildBarDataset(String[] tags, List<double[]> data) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = tags.length;
        for (int i = 0; i < length; i++) {
            CategorySeries series = new CategorySeries(tags[i]);
            double[] v = data.get(i);
            int seriesLength = v.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(v[k]);
            }
            dataset.addSeries(series.toXYSeries());
        }
        return dataset;
    }
}
