/*
 * Builds one line-chart view for activity data and redraws it with new values.
 * initActivityLineGraphicView must run first: it keeps the caller's renderer, configures it
 * through initRender, and creates the dataset with a zero-valued series labelled from
 * array_chart_days. updateLineGraphicView then swaps that series for new values and stretches the
 * X axis to fit. Pan and zoom are disabled and clicks are enabled.
 */
package com.evrebex.tracker.pedometer.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.evrebex.tracker.pedometer.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChartViewUtils {
    /**
     * Used for both the plot background and the margins, so the whole chart area has one colour.
     */
    private static final int COLOR_ACTIVITY_CHART_BG = Color.parseColor("#F7F7F7");

    private GraphicalView mLineChartView;
    protected Context mContext;
    protected Resources mResource;
    protected XYMultipleSeriesRenderer mRenderer;
    protected XYMultipleSeriesDataset mXYMultipleSeriesDataset;

    public LineChartViewUtils(Context context) {
        this.mContext = context;
        mResource = mContext.getResources();
    }

    public View initActivityLineGraphicView(XYMultipleSeriesRenderer renderer) {
        mXYMultipleSeriesDataset = new XYMultipleSeriesDataset();
        mRenderer = renderer;
        initRender();
        mRenderer.setBackgroundColor(COLOR_ACTIVITY_CHART_BG);
        mRenderer.setMarginsColor(COLOR_ACTIVITY_CHART_BG);
        // Half a unit of padding on each side keeps the end points off the axis edges.
        mRenderer.setXAxisMax(24.5);
        mRenderer.setXAxisMin(-0.5);
        mRenderer.setYAxisMin(0);
        mRenderer.setYAxisMax(1050);

        // 显示坐标轴标签
        mRenderer.setShowLabels(true);
        // 显示网格线
        mRenderer.setShowGrid(true);

        String[] hours = mContext.getResources().getStringArray(R.array.array_chart_days);
        // Left at zero, so the first drawn line is flat until values arrive.
        double[] allDatas = new double[hours.length];
        XYSeries sysSeries = new XYSeries("");
        for (int i = 0; i < hours.length; i++) {
            sysSeries.add(i, allDatas[i]);
            mRenderer.addXTextLabel(i, hours[i]);
        }

        mXYMultipleSeriesDataset.addSeries(sysSeries);
        mLineChartView = ChartFactory.getActivityCubeLineChartView(mContext, mXYMultipleSeriesDataset, mRenderer, 0.2f);

        mLineChartView.setId(0);
        mLineChartView.setClickable(true);
        mLineChartView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GraphicalView graphicalView = (GraphicalView) v;
                graphicalView.getCurrentSeriesAndPoint();
            }
        });
        return mLineChartView;
    }

    public View updateLineGraphicView(int[] values) {
        // The old series is dropped, so the dataset always holds exactly one series; this needs
        // the dataset and view from initActivityLineGraphicView, or it fails with a null
        // reference.
        mXYMultipleSeriesDataset.clear();
        XYSeries sysSeries = new XYSeries("");
        for (int i = 0; i < values.length; i++) {
            sysSeries.add(i, values[i]);
        }
        // The maximum follows the value count (24 values give 24.5), while the minimum stays at
        // -0.5 from init.
        mRenderer.setXAxisMax(values.length + 0.5);
        mXYMultipleSeriesDataset.addSeries(sysSeries);
        mLineChartView.invalidate();
        mLineChartView.requestLayout();
        return mLineChartView;
    }

    private void initRender() {
        // The size comes from a string resource parsed as a float, so a non-numeric value throws
        // NumberFormatException.
        float textsize = Float.parseFloat(mContext.getResources().getString(R.string.chart_bar_text_size));
        mRenderer.setAxisTitleTextSize(textsize);
        mRenderer.setChartTitleTextSize(textsize);
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setLabelsTextSize(textsize);
        mRenderer.setLegendTextSize(textsize);
        mRenderer.setPointSize(10);
        mRenderer.setYLabels(6);
        // Zero numeric X labels leaves only the text labels added in initActivityLineGraphicView.
        mRenderer.setXLabels(0);
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.CENTER);
        mRenderer.setXLabelsColor(Color.parseColor("#797C7E"));
        mRenderer.setYLabelsColor(0, Color.parseColor("#797C7E"));
        mRenderer.setPointSize(0);
        mRenderer.setAntialiasing(true);
        // One series renderer, matching the single series kept in the dataset.
        mRenderer.addSeriesRenderer(getRender(Color.parseColor("#45b97c")));
        mRenderer.setShowLegend(false);
        // 禁止拖动
        mRenderer.setPanEnabled(false, false);
        // 禁止缩放
        mRenderer.setZoomEnabled(false, false);
        // 点击效果
        mRenderer.setClickEnabled(true);
        // 接触敏感范围
        mRenderer.setSelectableBuffer(20);

    }

    private XYSeriesRenderer getRender(int color) {
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(color);
        r.setFillPoints(false);
        r.setDisplayChartValues(false);
        r.setLineWidth(Float.parseFloat(mContext.getResources().getString(R.string.chart_line_width)));
        r.setPointStyle(PointStyle.CIRCLE);
        r.setChartValuesTextSize(14);
        return r;
    }
}
