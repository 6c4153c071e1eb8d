/*
 * Draws one outlined circle per page of the bound ViewPager, plus a filled circle that slides
 * between them as the pager scrolls. setViewPager registers the indicator as the pager's page
 * listener. onPageScrolled tracks the current page and scroll offset, and every event is passed on
 * to the optional listener. The width depends on the adapter's page count, so a change in count
 * needs notifyDataSetChanged to remeasure. setCurrentItem, and setViewPager with a position, need
 * a pager bound first.
 */
package com.evrebex.tracker.pedometer.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of the bound ViewPager, the current one filled. It listens to the
 * pager itself and forwards every page event to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private ViewPager mViewPager;
    private OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4 dp: at density 2 that gives 8 px, with a stroke of 8 / 3, about 2.7 px.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(Color.LTGRAY);
        mPaintStroke.setStrokeWidth(mRadius / 3);
        mPaintFill.setColor(Color.WHITE);
    }

    public void setFillColor(int fillColor) {
        mPaintFill.setColor(fillColor);
        invalidate();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        // Both measured width and height derive from the radius, so a new layout pass is needed,
        // not just a redraw.
        requestLayout();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns early, so the indicator is never registered twice
        // as its listener.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Unhooks from the previous pager so its scrolls no longer move this indicator.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        requestLayout();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // mViewPager is used directly here, so setViewPager must have been called first.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page on the left of the scroll and positionOffset how far (0 to 1)
        // toward the next; onDraw places the fill at their sum.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While a scroll is still under way, onPageScrolled moves the fill; the jump to the
        // selected page happens here only when no partial offset is pending.
        if (mPageOffset == 0) {
            mCurrentPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private int getCount() {
        // Count is 0 without a pager or adapter, which makes onDraw draw nothing.
        return mViewPager == null || mViewPager.getAdapter() == null ? 0
                : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // For 3 pages at radius 8: 3 * 16 diameters plus 2 * 8 gaps plus 1 = 65 px, before
        // padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + (count - 1) * mRadius + 1);
        // One diameter plus 1 px, before padding.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Circles are spaced three radii apart and centred in the view.
        float spacing = 3 * mRadius;
        // This is the first centre: for width 65, 3 pages and spacing 24, (65 - 48) / 2 = 8.5,
        // giving centres 8.5, 32.5 and 56.5.
        float left = (getWidth() - (count - 1) * spacing) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, mRadius, mPaintStroke);
        }
        // The fill is drawn last so it covers its outline; at page 1 with offset 0.5 it sits at
        // 8.5 + 1.5 * 24 = 44.5, halfway between the second and third circles.
        canvas.drawCircle(left + (mCurrentPage + mPageOffset) * spacing, cy, mRadius, mPaintFill);
    }
}
