/*
 * Keeps the selection as an index (mCurrentItem) plus a pixel offset (mScrollingOffset), and draws
 * the rows around that index shifted by the offset. A drag feeds doScroll directly. A fling runs
 * mScroller, whose positions the posted mAnimation runnable feeds to doScroll; when the fling
 * ends, justify starts a second run that brings the offset to a whole row. doScroll moves the
 * index each time the offset passes a full row height, and it notifies changing listeners through
 * setCurrentItem. startScrolling and finishScrolling bracket each scroll for scrolling listeners.
 */
package com.evrebex.tracker.pedometer.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the items of a WheelAdapter scroll past a centre band, and the item in the
 * band is the current item. A drag or a fling scrolls it; on release it settles on the nearest
 * item. Changing listeners hear each change of the current item, scrolling listeners the start
 * and the end of a user's scroll.
 */
public class WheelView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int TEXT_SIZE_SP = 20;
    private static final int ITEMS_TEXT_COLOR = 0xFF9A9A9A;
    private static final int VALUE_TEXT_COLOR = 0xFF333333;
    private static final int CENTER_BAND_COLOR = 0x3345B97C;
    /**
     * Settle animation length in milliseconds, the unit Scroller.startScroll takes.
     */
    private static final int JUSTIFY_DURATION = 400;

    private WheelAdapter mAdapter;
    private int mCurrentItem;
    private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean mCyclic;

    /**
     * Row height in pixels, twice the text size; it sets the measured height, the band height and
     * the step at which the index moves.
     */
    private int mItemHeight;
    /** How far the items are drawn off their resting place, in pixels (down is positive). */
    private int mScrollingOffset;
    /**
     * True from the first drag or fling until the wheel settles, so scrolling listeners hear one
     * start and one finish per scroll.
     */
    private boolean mScrolling;
    /**
     * True while the settle run plays, so the animation finishes when that run ends instead of
     * settling again.
     */
    private boolean mJustifying;
    /**
     * Scroller y at the previous frame; the scroller reports absolute positions, but doScroll
     * takes the change since the last frame.
     */
    private int mLastScrollY;
    private Scroller mScroller;
    private GestureDetector mGestureDetector;

    private final Paint mItemsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBandPaint = new Paint();

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context) {
        super(context);
        initView(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        mItemsPaint.setTextSize(textSize);
        mItemsPaint.setColor(ITEMS_TEXT_COLOR);
        mItemsPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(textSize);
        mValuePaint.setColor(VALUE_TEXT_COLOR);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setFakeBoldText(true);
        mBandPaint.setColor(CENTER_BAND_COLOR);
        mItemHeight = (int) (textSize * 2);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mGestureDetector.setIsLongpressEnabled(false);
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        // Drops any partial scroll; mCurrentItem is kept as it was.
        mScrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    /**
     * The interpolator of the settling animation.
     */
    public void setInterpolator(Interpolator interpolator) {
        // Ends any run on the old scroller; an animation frame already posted then reads the new,
        // idle scroller and moves on to settling or finishing.
        mScroller.forceFinished(true);
        mScroller = new Scroller(getContext(), interpolator);
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
        invalidate();
    }

    /**
     * A cyclic wheel wraps from the last item to the first and back.
     */
    public void setCyclic(boolean isCyclic) {
        mCyclic = isCyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Selects an item. An index out of range wraps on a cyclic wheel and is ignored otherwise.
     * The changing listeners are told after the index has changed.
     */
    public void setCurrentItem(int index) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        int count = mAdapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return;
            }
            // Wraps both ways: with 12 items, -1 gives 11 and 13 gives 1. Adding count turns
            // Java's negative remainder positive.
            index = (index % count + count) % count;
        }
        if (index != mCurrentItem) {
            int oldValue = mCurrentItem;
            mCurrentItem = index;
            // The new index is drawn exactly on its row; doScroll restores any leftover offset
            // itself after calling this.
            mScrollingOffset = 0;
            // Iterates over a copy, so a listener may add listeners during its callback without
            // breaking the loop.
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
                listener.onChanged(this, oldValue, index);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    /**
     * Moves the items by delta pixels; each whole item height passed changes the current item.
     */
    private void doScroll(int delta) {
        mScrollingOffset += delta;
        int count = mAdapter.getItemsCount();
        // Integer division truncates toward zero, so only whole rows count and the remainder stays
        // as offset. With 40 px rows, item 5 and an offset of 90, 2 rows have passed.
        int passed = mScrollingOffset / mItemHeight;
        // A positive offset means the items moved down, so earlier items enter the band; the
        // example lands on item 3.
        int position = mCurrentItem - passed;
        if (mCyclic) {
            position = (position % count + count) % count;
        } else if (position < 0) {
            // Clamped at the first item: only the rows that exist above it count as passed.
            passed = mCurrentItem;
            position = 0;
        } else if (position >= count) {
            passed = mCurrentItem - count + 1;
            position = count - 1;
        }
        // Saved because setCurrentItem clears the offset whenever the index changes.
        int offset = mScrollingOffset;
        setCurrentItem(position);
        // Keeps what lies beyond the rows passed: in the example, 90 - 2 × 40 = 10.
        mScrollingOffset = offset - passed * mItemHeight;
        // A wheel that is not cyclic stops at its first and last item.
        if (!mCyclic && (mCurrentItem == 0 && mScrollingOffset > 0
                || mCurrentItem == count - 1 && mScrollingOffset < 0)) {
            // Example: at item 1 with 40 px rows and an offset of 90, the position clamps to 0
            // with 1 row passed, leaving 50, which is dropped here.
            mScrollingOffset = 0;
        }
        invalidate();
    }

    private void startScrolling() {
        if (!mScrolling) {
            mScrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        // Cleared even when no scroll was active, as after a tap; listeners hear only the end of a
        // scroll that startScrolling began.
        mJustifying = false;
        if (mScrolling) {
            mScrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }

    /**
     * Settles the wheel on the nearest item.
     */
    private void justify() {
        int offset = mScrollingOffset;
        int delta;
        // Rounds to the nearest row with 40 px rows: an offset of 25 needs 15 more to pass a row,
        // -25 needs -15, and 10 goes back by 10.
        if (offset > mItemHeight / 2) {
            delta = mItemHeight - offset;
        } else if (offset < -mItemHeight / 2) {
            delta = -mItemHeight - offset;
        } else {
            delta = -offset;
        }
        // Already resting on a row, so the scroll ends without an animation.
        if (delta == 0) {
            finishScrolling();
            return;
        }
        mJustifying = true;
        // The run starts at y 0, so the frame counter is reset to match.
        mLastScrollY = 0;
        mScroller.startScroll(0, 0, 0, delta, JUSTIFY_DURATION);
        // Removing any posted frame first keeps exactly one chain of frames running.
        removeCallbacks(mAnimation);
        post(mAnimation);
    }

    private final Runnable mAnimation = new Runnable() {
        @Override
        public void run() {
            // Advances the scroller; it returns false once the run has ended.
            boolean more = mScroller.computeScrollOffset();
            int y = mScroller.getCurrY();
            int delta = y - mLastScrollY;
            mLastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            // When a settle run ends, the scroll finishes; when a fling run ends, justify settles
            // whatever offset the fling left.
            if (more) {
                post(this);
            } else if (mJustifying) {
                finishScrolling();
            } else {
                justify();
            }
        }
    };

    private final GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // A new touch stops any fling or settle, so the finger takes over from the
                    // current offset.
                    mScroller.forceFinished(true);
                    removeCallbacks(mAnimation);
                    mJustifying = false;
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    startScrolling();
                    // distanceY is the previous y minus the current y, so its negation is the
                    // finger's downward movement.
                    doScroll((int) -distanceY);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    startScrolling();
                    mLastScrollY = 0;
                    // Limits the fling to one full list length either way: 10 rows of 40 px allow
                    // ±400 px.
                    int range = mItemHeight * mAdapter.getItemsCount();
                    // The velocity follows screen y, so a downward fling moves toward earlier
                    // items, as a drag does.
                    mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -range, range);
                    post(mAnimation);
                    return true;
                }
            };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes touches on a wheel with no items without scrolling it.
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return true;
        }
        // A release the detector reports as handled, as after a fling, is left to the fling
        // animation to settle. Any other release, such as after a drag or a tap, settles here.
        if (!mGestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxLength = mAdapter == null ? 0 : mAdapter.getMaximumLength();
        // Room for the longest item, at least two characters each as wide as "0", plus one row
        // height of margin and the padding.
        int width = (int) (Math.max(maxLength, 2) * mValuePaint.measureText("0")) + mItemHeight
                + getPaddingLeft() + getPaddingRight();
        // Tall enough for mVisibleItems rows; resolveSize lets the parent's spec cap or replace
        // either size.
        int height = mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // The centre band is one row high, centred vertically.
        canvas.drawRect(0, centerY - mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mBandPaint);
        // Draws one extra row on each side so rows sliding in during a scroll are already there: 5
        // visible rows draw i from -3 to 3.
        int half = mVisibleItems / 2 + 1;
        int count = mAdapter.getItemsCount();
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            if (mCyclic) {
                index = (index % count + count) % count;
            }
            // On a wheel that is not cyclic, the index can run past either end; the adapters here
            // return null there, and that row is skipped.
            String text = mAdapter.getItem(index);
            if (text == null) {
                continue;
            }
            // Row 0 keeps the bold value paint even while an offset shifts it away from the band.
            Paint paint = i == 0 ? mValuePaint : mItemsPaint;
            // Subtracting half of descent plus ascent, a negative sum, centres the text vertically
            // on its row line instead of resting it on the baseline.
            float baseline = centerY + i * mItemHeight + mScrollingOffset
                    - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(text, centerX, baseline, paint);
        }
    }
}
