// Stand-in for AChartEngine (not served by any registry here): only what the history charts call.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

/**
 * Draws a bar or line chart from its dataset and renderer, with the labels, the grid and a goal
 * line, and remembers the last touch so a click listener can ask which bar or point it hit.
 */
public class GraphicalView extends View {
    private static final int GRID_COLOR = 0xFFDDDDDD;
    private static final int GOAL_COLOR = 0xFFF39800;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final boolean mLine;
    private final float mSmoothness;
    private final double mGoal;
    private final String mGoalLabel;
    private final Paint mPaint = new Paint();
    private boolean mTouched;
    private float mTouchX;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            boolean line, float smoothness, double goal, String goalLabel) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mLine = line;
        mSmoothness = smoothness;
        mGoal = goal;
        mGoalLabel = goalLabel;
    }

    private float left() {
        return mRenderer.getMargins()[1];
    }

    private float right() {
        return getWidth() - mRenderer.getMargins()[3];
    }

    private float top() {
        return mRenderer.getMargins()[0];
    }

    private float bottom() {
        // Room for the X labels below the chart area.
        return getHeight() - mRenderer.getMargins()[2] - mRenderer.getLabelsTextSize() * 1.5f;
    }

    private float toScreenX(double x) {
        double min = mRenderer.getXAxisMin();
        return (float) (left() + (x - min) / (mRenderer.getXAxisMax() - min) * (right() - left()));
    }

    private float toScreenY(double y) {
        double min = mRenderer.getYAxisMin();
        return (float) (bottom() - (y - min) / (mRenderer.getYAxisMax() - min) * (bottom() - top()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.reset();
        mPaint.setAntiAlias(mRenderer.isAntialiasing());
        if (mRenderer.isApplyBackgroundColor()) {
            mPaint.setColor(mRenderer.getMarginsColor());
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
            mPaint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(left(), top(), right(), bottom(), mPaint);
        }
        float textSize = mRenderer.getLabelsTextSize();
        mPaint.setTextSize(textSize);
        if (mRenderer.isShowLabels()) {
            int count = mRenderer.getYLabels();
            double min = mRenderer.getYAxisMin();
            double step = (mRenderer.getYAxisMax() - min) / Math.max(count, 1);
            for (int i = 0; i <= count; i++) {
                float y = toScreenY(min + i * step);
                if (mRenderer.isShowGridX()) {
                    mPaint.setColor(GRID_COLOR);
                    canvas.drawLine(left(), y, right(), y, mPaint);
                }
                mPaint.setColor(mRenderer.getYLabelsColor());
                mPaint.setTextAlign(mRenderer.getYLabelsAlign());
                canvas.drawText(String.valueOf(Math.round(min + i * step)), left() / 2, y + textSize / 3, mPaint);
            }
            for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
                float x = toScreenX(label.getKey());
                if (x < left() || x > right()) {
                    continue;
                }
                if (mRenderer.isShowGridY() && label.getValue().length() > 0) {
                    mPaint.setColor(GRID_COLOR);
                    canvas.drawLine(x, top(), x, bottom(), mPaint);
                }
                mPaint.setColor(mRenderer.getXLabelsColor());
                mPaint.setTextAlign(mRenderer.getXLabelsAlign());
                canvas.drawText(label.getValue(), x, bottom() + textSize * 1.2f, mPaint);
            }
        }
        canvas.save();
        canvas.clipRect(left(), top(), right(), bottom());
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            SimpleSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s);
            mPaint.setColor(seriesRenderer.getColor());
            if (mLine) {
                drawLine(canvas, mDataset.getSeriesAt(s), (XYSeriesRenderer) seriesRenderer);
            } else {
                drawBars(canvas, mDataset.getSeriesAt(s));
            }
        }
        canvas.restore();
        if (mGoal > 0) {
            float y = toScreenY(mGoal);
            mPaint.setColor(GOAL_COLOR);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2);
            canvas.drawLine(left(), y, right(), y, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mGoalLabel + " " + Math.round(mGoal), right(), y - textSize / 3, mPaint);
        }
    }

    private void drawBars(Canvas canvas, XYSeries series) {
        float half = mRenderer.getBarWidth() / 2;
        float base = toScreenY(mRenderer.getYAxisMin());
        for (int i = 0; i < series.getItemCount(); i++) {
            float x = toScreenX(series.getX(i));
            canvas.drawRect(x - half, toScreenY(series.getY(i)), x + half, base, mPaint);
        }
    }

    private void drawLine(Canvas canvas, XYSeries series, XYSeriesRenderer seriesRenderer) {
        int n = series.getItemCount();
        if (n == 0) {
            return;
        }
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = toScreenX(series.getX(i));
            ys[i] = toScreenY(series.getY(i));
        }
        // Each segment is a cubic curve whose control points follow the neighbours' slope.
        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        for (int i = 0; i < n - 1; i++) {
            int prev = Math.max(i - 1, 0);
            int next = Math.min(i + 2, n - 1);
            path.cubicTo(xs[i] + (xs[i + 1] - xs[prev]) * mSmoothness,
                    ys[i] + (ys[i + 1] - ys[prev]) * mSmoothness,
                    xs[i + 1] - (xs[next] - xs[i]) * mSmoothness,
                    ys[i + 1] - (ys[next] - ys[i]) * mSmoothness, xs[i + 1], ys[i + 1]);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(seriesRenderer.getLineWidth());
        canvas.drawPath(path, mPaint);
        if (mRenderer.getPointSize() > 0) {
            mPaint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            for (int i = 0; i < n; i++) {
                canvas.drawCircle(xs[i], ys[i], mRenderer.getPointSize(), mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The only touch handling here is keeping the x of the last down or up. AChartEngine's own
        // view also passes touches to its pan and zoom handling when the renderer enables them,
        // and this stub never does that.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            mTouched = true;
            mTouchX = event.getX();
        }
        return super.onTouchEvent(event);
    }

    /**
     * The bar or point nearest the last touch, across its column: within half a bar and the
     * selectable buffer of it, or null when the touch hit none.
     */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (!mTouched) {
            return null;
        }
        // AChartEngine matches the stored touch against each drawn bar's or point's clickable
        // rectangle in both axes. It returns a selection with the series index, point index, x
        // value and value. This stub compares only the horizontal distance and ignores how high
        // the touch was. The selection it builds holds only the x value.
        float reach = mRenderer.getSelectableBuffer() + (mLine ? 0 : mRenderer.getBarWidth() / 2);
        SeriesSelection selection = null;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                float distance = Math.abs(toScreenX(series.getX(i)) - mTouchX);
                if (distance <= reach) {
                    reach = distance;
                    selection = new SeriesSelection(series.getX(i));
                }
            }
        }
        return selection;
    }

    /**
     * Where point pointIndex of the first series is drawn (the top of its bar), on the screen.
     */
    public Point getcurrentPoint(int pointIndex) {
        XYSeries series = mDataset.getSeriesAt(0);
        int[] location = new int[2];
        getLocationOnScreen(location);
        return new Point(location[0] + toScreenX(series.getX(pointIndex)),
                location[1] + toScreenY(series.getY(pointIndex)));
    }
}
