// Stand-in for AChartEngine (not served by any registry here): only what the history charts call.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How a chart is drawn: axis ranges, margins, colours, labels, grid, bar width, touch buffer and
 * one SimpleSeriesRenderer per series. Setters of what this stand-in does not draw (legend,
 * titles, values, pan and zoom) keep nothing.
 */
public class XYMultipleSeriesRenderer {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private final List<SimpleSeriesRenderer> mSeriesRenderers = new ArrayList<SimpleSeriesRenderer>();
    private final Map<Double, String> mXTextLabels = new LinkedHashMap<Double, String>();
    private boolean mApplyBackgroundColor;
    private int mBackgroundColor = Color.BLACK;
    private int mMarginsColor = Color.TRANSPARENT;
    private int[] mMargins = {20, 50, 10, 20};
    private float mLabelsTextSize = 10;
    private boolean mShowLabels = true;
    private boolean mShowGridX;
    private boolean mShowGridY;
    private boolean mAntialiasing = true;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private int mXLabelsColor = Color.LTGRAY;
    private int mYLabelsColor = Color.LTGRAY;
    private int mYLabels = 5;
    private double mXAxisMin;
    private double mXAxisMax = 1;
    private double mYAxisMin;
    private double mYAxisMax = 1;
    private float mBarWidth = 10;
    private float mPointSize = 3;
    private int mSelectableBuffer = 15;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mSeriesRenderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mSeriesRenderers.get(index);
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    /**
     * @param margins top, left, bottom and right, in pixels
     */
    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setShowLabels(boolean show) {
        mShowLabels = show;
    }

    public boolean isShowLabels() {
        return mShowLabels;
    }

    public void setShowGrid(boolean show) {
        mShowGridX = show;
        mShowGridY = show;
    }

    /** Horizontal lines at the Y labels. */
    public void setShowGridX(boolean show) {
        mShowGridX = show;
    }

    public boolean isShowGridX() {
        return mShowGridX;
    }

    /** Vertical lines at the X labels. */
    public void setShowGridY(boolean show) {
        mShowGridY = show;
    }

    public boolean isShowGridY() {
        return mShowGridY;
    }

    public void setAntialiasing(boolean antialiasing) {
        mAntialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return mAntialiasing;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public Paint.Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return mYLabelsAlign;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    /** The charts have one Y scale, so the scale is not kept. */
    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor = color;
    }

    public int getYLabelsColor() {
        return mYLabelsColor;
    }

    /** Only the text labels of addXTextLabel are drawn on the X axis. */
    public void setXLabels(int xLabels) {
    }

    /** How many values are written along the Y axis. */
    public void setYLabels(int yLabels) {
        mYLabels = yLabels;
    }

    public int getYLabels() {
        return mYLabels;
    }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return mXTextLabels;
    }

    public void setXAxisMin(double min) {
        mXAxisMin = min;
    }

    public double getXAxisMin() {
        return mXAxisMin;
    }

    public void setXAxisMax(double max) {
        mXAxisMax = max;
    }

    public double getXAxisMax() {
        return mXAxisMax;
    }

    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    public double getYAxisMin() {
        return mYAxisMin;
    }

    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    public double getYAxisMax() {
        return mYAxisMax;
    }

    /** In pixels. */
    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /** Radius of the line's points, in pixels; 0 draws none. */
    public void setPointSize(float size) {
        mPointSize = size;
    }

    public float getPointSize() {
        return mPointSize;
    }

    /** How far from a bar or point, in pixels, a touch still selects it. */
    public void setSelectableBuffer(int buffer) {
        mSelectableBuffer = buffer;
    }

    public int getSelectableBuffer() {
        return mSelectableBuffer;
    }

    public void setOrientation(Orientation orientation) {
    }

    public void setAxisTitleTextSize(float textSize) {
    }

    public void setChartTitleTextSize(float textSize) {
    }

    public void setLegendTextSize(float textSize) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setFitLegend(boolean fit) {
    }

    public void setShowCustomTextGrid(boolean show) {
    }

    public void setXRoundedLabels(boolean rounded) {
    }

    public void setDisplayValues(boolean display) {
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
    }

    public void setClickEnabled(boolean enabled) {
    }
}
