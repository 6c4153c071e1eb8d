/*
 * Draws the scanner overlay on each redraw, working out the mask and frame again from the view's
 * current size. The decode thread adds points through addPossibleResultPoint, which asks for a
 * redraw. onDraw swaps the list out under the same lock, so each point is drawn once and then
 * dropped. Point positions are scaled by the preview size from CameraManager, so nothing is marked
 * while the camera is closed, and points taken in that state are lost.
 */
package com.evrebex.qrcode.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evrebex.qrcode.R;
import com.evrebex.qrcode.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Laid over the camera preview: darkens all but the framing square, frames it, writes the hint
 * below it and marks the points the decoder has found.
 */
public final class ViewfinderView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mMaskColor;
    private final int mFrameColor;
    private final int mResultPointColor;
    private final String mScanText;
    private List<ResultPoint> mPossibleResultPoints = new ArrayList<ResultPoint>();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskColor = getResources().getColor(R.color.viewfinder_mask);
        mFrameColor = getResources().getColor(R.color.result_view);
        mResultPointColor = getResources().getColor(R.color.possible_result_points);
        mScanText = getResources().getString(R.string.scan_text);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // the square in the middle where the user is to hold the code
        int side = Math.min(width, height) * 5 / 8;
        // For a 1080x1920 view, side = 1080 * 5 / 8 = 675, so the frame spans x 202..877 and y
        // 622..1297 (integer halves round down).
        Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mMaskColor);
        // Four bands (above, left of, right of and below the frame) cover everything except the
        // frame, which stays clear.
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(mFrameColor);
        canvas.drawRect(frame, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        // Text size is a sixteenth of the frame width and the baseline sits an eighth of it below
        // the frame: for side 675 that is about 42 px text, 84 px down.
        mPaint.setTextSize(frame.width() / 16f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mScanText, width / 2f, frame.bottom + frame.width() / 8f, mPaint);

        // The points are in preview-frame coordinates; the preview fills this view.
        List<ResultPoint> points;
        // Swapping in a fresh list under the lock lets the decode thread keep adding while this
        // frame iterates the old list; points added meanwhile are drawn on the next redraw.
        synchronized (this) {
            points = mPossibleResultPoints;
            mPossibleResultPoints = new ArrayList<ResultPoint>();
        }
        Point preview = CameraManager.get().getPreviewSize();
        mPaint.setColor(mResultPointColor);
        for (ResultPoint point : points) {
            if (preview != null) {
                // Preview coordinates are scaled to the view: x 960 on a 1920-wide preview lands
                // at 540 in a 1080-wide view.
                canvas.drawCircle(point.getX() * width / preview.x, point.getY() * height / preview.y, 6, mPaint);
            }
        }
    }

    public void drawViewfinder() {
        // Only schedules a redraw; the overlay is rebuilt from scratch in onDraw.
        invalidate();
    }

    /**
     * Called on the decode thread.
     */
    public synchronized void addPossibleResultPoint(ResultPoint point) {
        // Shares the lock with the swap in onDraw; postInvalidate is used because this runs off
        // the UI thread.
        mPossibleResultPoints.add(point);
        postInvalidate();
    }
}
