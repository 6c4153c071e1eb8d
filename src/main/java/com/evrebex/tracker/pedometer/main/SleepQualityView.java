/*
 * Draws sleep samples as a horizontal strip of coloured blocks and lets the user press and drag
 * over it to pick one block. initDataList merges runs of samples that share a quality type into
 * blocks and weighs each by its share of the whole span. The first onDraw after new data lays the
 * blocks out left to right across the canvas width and sets the draw flag; later draws reuse those
 * rectangles. In onTouchEvent, a hold of 200 ms arms long-press mode, in which moving highlights
 * the block under the finger and reports it to the listener; lifting or cancelling clears the
 * highlight. Before that, a move past the slop gives the gesture to the parent views.
 */
package com.evrebex.tracker.pedometer.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.database.SleepQualities;
import com.evrebex.tracker.pedometer.database.SleepQualityCount;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SleepQualityView extends View {
    private static final String TAG = "SleepQualityView";
    /**
     * Distance in pixels, on either axis, that a finger may drift from its down point before a
     * pending long press is dropped and the gesture is handed to the parents; it is not scaled by
     * density.
     */
    public static final double LONG_CLICK_SLOP = 20D;
    /**
     * Posted 200 ms after ACTION_DOWN and removed on up, cancel or a move past the slop, so it
     * only runs if the finger stays down and near its starting point.
     */
    private Runnable mLongPressRunnable;
    /**
     * Set only by mLongPressRunnable; while true, ACTION_MOVE highlights blocks instead of
     * measuring drift.
     */
    private boolean isCanMove = false; //是否可以移动
    /**
     * Position of the last ACTION_DOWN; the slop test measures drift from here.
     */
    private int mLastMotionX, mLastMotionY;

    private Paint paint = new Paint();// 画笔对象


    /**
     * Running left edge used by initRectF; each block starts where the last one ended, so it must
     * be zero before a layout pass, which is why initDataList resets it.
     */
    private float currentOffsetX = 0f; //当前拖动的x距离
    private static final int TOUCH_COLOR = Color.parseColor("#60FFFFFF");
    private static final int BG_COLOR = Color.parseColor("#ffffff");
    /**
     * Block now highlighted, kept so notifyMoving only acts when the finger crosses into a
     * different block, and so a move past the last block can clear it.
     */
    private SleepQualityBlock preTouchedBlock;
    /**
     * Span from first to last sample in whole minutes, at least 1; getRectWeight divides by it.
     */
    private int totalMinutes = 0; //当天总共的时间（分钟）

    /**
     * Null when the last data given was null or empty; isEmpty then makes drawing and touch skip
     * the blocks.
     */
    private List<SleepQualityBlock> sleepQualityBlockList;
    private OnItemChangeListener mOnItemChangeListener;
    private int canvas_height = 0;
    private int canvas_width = 0;
    /**
     * False until onDraw has computed rectangles for the current blocks; initDataList sets it back
     * so new data is laid out again.
     */
    private boolean draw = false; // 是否进行画图

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        this.mOnItemChangeListener = listener;
    }

    private VelocityTracker mVelocityTracker;

    private static final int MIN_FLING_VELOCITY = 400;
    /**
     * Fling threshold of 400 dp per second converted to pixels using the screen density in the
     * first two constructors.
     */
    private int mMinimumVelocity;

    private VerticalViewPager mVerticalViewPager;

    /**
     * Class constructor.
     */
    public SleepQualityView(Context context) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
        initLongPressRunnable();
    }

    /**
     * Class constructor.
     */
    public SleepQualityView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final float density = context.getResources().getDisplayMetrics().density;
        mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);

        initLongPressRunnable();
    }

    /**
     * Class constructor.
     */
    public SleepQualityView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        initLongPressRunnable();
    }


    /**
     * Called by each of the three constructors, so the runnable exists before any touch arrives.
     */
    private void initLongPressRunnable() {
        mLongPressRunnable = new Runnable() {
            public void run() {
                isCanMove = true;
            }

            ;
        };
    }


    /**
     * Expects samples in ascending collect time, since the first and last are taken as the start
     * and end of the night.
     */
    public void initDataList(List<SleepQualities> sleepQualitiesList) {
        // 重置偏移量及画图标致
        draw = false;
        currentOffsetX = 0f;

        if (sleepQualitiesList == null || sleepQualitiesList.isEmpty()) {
            sleepQualityBlockList = null;
            return;
        }
        // 获取总共的分钟数
        int start = (int) sleepQualitiesList.get(0).getCollectTime();
        // Example: samples at 0, 5 and 12 minutes give 720000 ms here, which becomes 12 minutes
        // below.
        int end = (int) sleepQualitiesList.get(sleepQualitiesList.size() - 1).getCollectTime();

        totalMinutes = end - start;
        // At least one minute: a single sample, or samples within one minute, make one block of a
        // minute, and each block's weight divides by this.
        totalMinutes = Math.max(totalMinutes / (60 * 1000), 1);
        // Built after totalMinutes is set, because each block's weight is divided by it.
        sleepQualityBlockList = getSleepQualityBlockList(sleepQualitiesList);

    }

    /**
     * 获取睡眠开始时间
     *
     * @return
     */
    public long getSleepStartTime() {
        // Reads the first block, so it throws unless initDataList was last given a non-empty list.
        return sleepQualityBlockList.get(0).getStartTime();
    }

    /**
     * 获取睡眠结束时间
     *
     * @return
     */
    public long getSleepEndTime() {
        // End of the last block, one minute after the final sample; same precondition as
        // getSleepStartTime.
        return sleepQualityBlockList.get(sleepQualityBlockList.size() - 1).getEndTime();
    }

    /**
     * Adds up the whole minutes of each block under its type; with no data every count stays at
     * its initial value. Example: blocks of light 0–30 min, deep 30–50 and light 50–60 give light
     * 40 and deep 20.
     */
    public SleepQualityCount getSleepQualityCount() {
        SleepQualityCount sleepQualityCount = new SleepQualityCount();
        if (sleepQualityBlockList != null) {
            for (SleepQualityBlock sleepQualityBlock : sleepQualityBlockList) {
                switch (sleepQualityBlock.getSleepQualityType()) {
                    case NO_SLEEP:
                        sleepQualityCount.setWakeSleepMinute(sleepQualityCount.getWakeSleepMinute() + getMinuteOfBlock(sleepQualityBlock));
                        break;
                    case LIGHT_SLEEP:
                        sleepQualityCount.setLightSleepMinute(sleepQualityCount.getLightSleepMinute() + getMinuteOfBlock(sleepQualityBlock));
                        break;
                    case DEEP_SLEEP:
                        sleepQualityCount.setDeepSleepMinute(sleepQualityCount.getDeepSleepMinute() + getMinuteOfBlock(sleepQualityBlock));
                        break;
                }
            }
        }

        return sleepQualityCount;
    }

    private int getMinuteOfBlock(SleepQualityBlock sleepQualityBlock) {
        // Partial minutes are dropped: a block of 90 seconds counts as 1 minute.
        return (int) (sleepQualityBlock.getEndTime() - sleepQualityBlock.getStartTime()) / (60 * 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制背景
        paint.setColor(BG_COLOR);
        // The background is painted before the empty check, so a view with no data shows plain
        // white.
        canvas.drawRect(0, 0, getWidth(),
                getHeight(), paint);
        if (isEmpty())
            return;

        if (draw) {
            drawSleepQualityBlock(canvas, sleepQualityBlockList, getTop());

        } else {
            // Canvas size is taken only on the first draw after new data; the rectangles are built
            // from it once and then reused.
            canvas_width = canvas.getWidth();
            canvas_height = canvas.getHeight();

            // 初始化矩形的位置信息
            initRectF(sleepQualityBlockList, canvas_width, canvas_height, 0);
            // 绘制
            drawSleepQualityBlock(canvas, sleepQualityBlockList, getTop());

            draw = true;
        }
    }

    private boolean isEmpty() {
        return sleepQualityBlockList == null || sleepQualityBlockList.isEmpty();
    }

    /**
     * Fills each block with its type colour, then paints TOUCH_COLOR, a translucent white, over a
     * touched block to lighten it.
     */
    private void drawSleepQualityBlock(Canvas canvas, List<SleepQualityBlock> sleepQualityBlockList, int top) {
        if (sleepQualityBlockList == null || sleepQualityBlockList.isEmpty())
            return;

        for (SleepQualityBlock sleepQualityBlock : sleepQualityBlockList) {

            switch (sleepQualityBlock.getSleepQualityType()) {
                case NO_SLEEP:
                    paint.setColor(getResources().getColor(R.color.color_sleep_quality_no_sleep));
                    break;
                case LIGHT_SLEEP:
                    paint.setColor(getResources().getColor(R.color.color_sleep_quality_light));
                    break;
                case DEEP_SLEEP:
                    paint.setColor(getResources().getColor(R.color.color_sleep_quality_deep));
                    break;
            }
            canvas.drawRect(sleepQualityBlock.getVisibleRectF(), paint);
            // 如果要绘制选中的颜色
            if (sleepQualityBlock.isTouched()) {
                paint.setColor(TOUCH_COLOR);
                RectF rectF = sleepQualityBlock.getVisibleRectF();
                canvas.drawRect(rectF, paint);
            }


        }

    }

    /**
     * 初始化仪表盘的矩形区域的位置等
     *
     * @param sleepQualitiesList
     * @param canvasHeight
     */
    private void initRectF(List<SleepQualityBlock> sleepQualitiesList, int canvasWidth, int canvasHeight, int top) {
        // Layout runs in list order, so rectangles increase in x just like the blocks in time;
        // getCurrentTouchBlock depends on this.
        for (SleepQualityBlock sleepQualityBlock : sleepQualitiesList) {
            RectF rectF = new RectF();
            rectF.left = currentOffsetX;
            // Example: width 1000 and weights 0.25 and 0.75 give rectangles 0–250 and 250–1000.
            // The weights need not sum to exactly 1, since each block's minutes are floored and
            // the last block runs a minute past the final sample.
            rectF.right = rectF.left + canvasWidth * sleepQualityBlock.getWeight();
            currentOffsetX = rectF.right;
            rectF.bottom = canvasHeight;
            switch (sleepQualityBlock.getSleepQualityType()) {
                case NO_SLEEP:
                    // All three height helpers return top, which is 0 here, so every bar fills the
                    // full height and only the colour shows the type.
                    rectF.top = getNoSleepHeight(top);
                    break;
                case LIGHT_SLEEP:
                    rectF.top = getLightSleepHeight(top);
                    break;
                case DEEP_SLEEP:
                    rectF.top = getDeepSleepHeight(top);
                    break;
            }
            sleepQualityBlock.setVisibleRectF(rectF);
        }

    }

    private int getNoSleepHeight(int top) {
        return top;
    }

    private int getLightSleepHeight(int top) {
        return top;
    }

    private int getDeepSleepHeight(int top) {
        return top;
    }

    /**
     * 根据最初获取到的数据来获取相邻两个state不同的Block集合
     *
     * @param sleepQualitiesList
     * @return
     */
    public List<SleepQualityBlock> getSleepQualityBlockList(List<SleepQualities> sleepQualitiesList) {
        List<SleepQualityBlock> sleepQualityBlocks = new ArrayList<SleepQualityBlock>();
        SleepQualityBlock sleepQualityBlock = null;
        SleepQualityType preSleepQualityType = null;
        for (int i = 0; i < sleepQualitiesList.size(); i++) {
            // The previous type is null at the start, so the first sample always opens a block;
            // equals is called on the current type, so the type lookup must not return null.
            SleepQualityType currentSleepQualityType = SleepQualities.getSleepQualityType(sleepQualitiesList.get(i).getQuality());
            // 如果当前的不等于前一个的
            if (!currentSleepQualityType.equals(preSleepQualityType)) {
                sleepQualityBlock = new SleepQualityBlock();
                sleepQualityBlock.setStartTime(sleepQualitiesList.get(i).getCollectTime());
                if (i == sleepQualitiesList.size() - 1) {
                    // 最后一个数据的结束时间为采集时间加1分钟
                    Calendar calendar = (Calendar) Calendar.getInstance().clone();
                    calendar.setTimeInMillis(sleepQualitiesList.get(i).getCollectTime());
                    calendar.add(Calendar.MINUTE, 1);
                    sleepQualityBlock.setEndTime(calendar.getTimeInMillis());
                } else {
                    sleepQualityBlock.setEndTime(sleepQualitiesList.get(i + 1).getCollectTime());
                }
                sleepQualityBlock.setSleepQualityType(currentSleepQualityType);
                preSleepQualityType = currentSleepQualityType;
                sleepQualityBlocks.add(sleepQualityBlock);
            } else {
                if (i == sleepQualitiesList.size() - 1) {
                    Calendar calendar = (Calendar) Calendar.getInstance().clone();
                    calendar.setTimeInMillis(sleepQualitiesList.get(i).getCollectTime());
                    calendar.add(Calendar.MINUTE, 1);
                    sleepQualityBlock.setEndTime(calendar.getTimeInMillis());
                } else {
                    sleepQualityBlock.setEndTime(sleepQualitiesList.get(i + 1).getCollectTime());
                }
            }
        }
        // 计算权重
        for (SleepQualityBlock block : sleepQualityBlocks) {
            // Weights are set only after the loop, once every block's end time is final.
            block.setWeight(getRectWeight(block.getStartTime(), block.getEndTime()));
        }
        return sleepQualityBlocks;
    }

    /**
     * 根据每个区域的时间段占总的分钟数来计算区域占视图的权重
     *
     * @param start
     * @param end
     * @return
     */
    private float getRectWeight(long start, long end) {
        // Example: a block of 3 whole minutes in a 12-minute night weighs 3 / 12 = 0.25.
        int subMinute = (int) (end - start) / (60 * 1000);
        return subMinute / (totalMinutes * 1.0f);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handle = false;
        // With no blocks, the view lets its own parents take the touch but keeps the
        // VerticalViewPager's parent from intercepting. It requires a VerticalViewPager ancestor,
        // since the result of the lookup is dereferenced.
        if (isEmpty()) {
            requestDisallowInterceptTouchEvent(false);
            VerticalViewPager verticalViewPager = getVerticalViewPagerParent();
            verticalViewPager.getParent().requestDisallowInterceptTouchEvent(true);
            return handle;
        }
        float x = event.getX();
        // Found again for every event from its x; null when x is at or right of the last block's
        // right edge.
        SleepQualityBlock currentHandleBlock = getCurrentTouchBlock(x);
        // Until the gesture is classified, no parent may steal it.
        requestDisallowInterceptTouchEvent(true);

        // Cleared on each event, so the tracker holds only the current movement.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = (int) event.getX();
                mLastMotionY = (int) event.getY();
                postDelayed(mLongPressRunnable, 200);
                handle = true;
                break;
            case MotionEvent.ACTION_UP:
                /**
                 * 当事件结束时（Up事件、Cancel事件发生时）判断是否应该把当前按下项复原
                 */
                // A tap lifted before the long press is due must not turn it on later.
                removeCallbacks(mLongPressRunnable);
                if (isCanMove) //如果长按开始
                {
                    isCanMove = false;
                    if (currentHandleBlock != null) {
                        notifyUp(currentHandleBlock);
                    }
                    handle = true;
                }


                break;
            case MotionEvent.ACTION_MOVE:
                // In long-press mode, leaving the strip to the right clears the highlight instead
                // of keeping the last block.
                if (isCanMove) {
                    if (currentHandleBlock != null) {
                        notifyMoving(currentHandleBlock);
                        handle = true;
                    } else {
                        /**
                         * 手指超过边界时，复原上一个选中项
                         */
                        if (preTouchedBlock != null) {
                            notifyUp(preTouchedBlock);
                        }
                        handle = true;

                    }
                } else {

                    mVelocityTracker.computeCurrentVelocity(1000);
                    // Drift beyond the slop means a drag rather than a hold. A vertical drag frees
                    // the ancestors up to the VerticalViewPager and keeps the ones above it out,
                    // so the pager can take it; a horizontal drag frees all parents.
                    if ((Math.abs(mLastMotionY - event.getY()) > LONG_CLICK_SLOP) ||
                            (Math.abs(mLastMotionX - event.getX()) > LONG_CLICK_SLOP)) {

                        removeCallbacks(mLongPressRunnable);

                        if (Math.abs(mLastMotionY - event.getY()) > LONG_CLICK_SLOP) {

                            requestDisallowInterceptTouchEvent(false);

                            VerticalViewPager verticalViewPager = getVerticalViewPagerParent();
                            verticalViewPager.getParent().requestDisallowInterceptTouchEvent(true);


                        } else {
                            requestDisallowInterceptTouchEvent(false);
                        }
                        // Released once the gesture is handed away; the next event obtains a new
                        // tracker.
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPressRunnable);
                if (isCanMove) //如果长按开始
                {
                    isCanMove = false;
                    if (currentHandleBlock != null) {
                        notifyUp(currentHandleBlock);
                    }
                    handle = true;
                }
                break;
            default:
                // Other actions, such as extra-pointer events, fall back to View's handling.
                handle = super.onTouchEvent(event);

        }
        return handle;
    }

    /**
     * 手指抬起时通知监听器
     *
     * @param currentHandleBlock
     */
    private void notifyUp(SleepQualityBlock currentHandleBlock) {
        currentHandleBlock.setTouched(false);
        if (mOnItemChangeListener != null) {
            mOnItemChangeListener.onItemChange(currentHandleBlock, false);
        }
        preTouchedBlock = null;
        invalidate();
    }

    /**
     * 手指滑动时通知监听器
     *
     * @param currentHandleBlock
     */
    private void notifyMoving(SleepQualityBlock currentHandleBlock) {
        // Runs only when the block changes, so the listener hears once per block crossed, not once
        // per move event.
        if (preTouchedBlock != currentHandleBlock) {
            if (preTouchedBlock != null)
                preTouchedBlock.setTouched(false);
            if (currentHandleBlock != null)
                currentHandleBlock.setTouched(true);
            preTouchedBlock = currentHandleBlock;
            if (mOnItemChangeListener != null) {
                mOnItemChangeListener.onItemChange(currentHandleBlock, true);
            }
            invalidate();
        }
    }

    /**
     * 获取当前手指位置坐标，返回当前手指操作的SleepQualityBlock
     *
     * @param x
     * @return
     */
    private SleepQualityBlock getCurrentTouchBlock(float x) {
        // Returns the first block whose right edge lies beyond x; because the rectangles ascend,
        // this is the block under the finger. Example: right edges 250, 600 and 1000 with x = 300
        // give the second block, and any x left of 0 gives the first.
        SleepQualityBlock currentTouchBlock = null;
        for (int j = 0; j < sleepQualityBlockList.size(); j++) {
            if (x < sleepQualityBlockList.get(j).getVisibleRectF().right) {
                currentTouchBlock = sleepQualityBlockList.get(j);
                break;
            }
        }
        return currentTouchBlock;
    }


    /**
     * Skips the request when the view is not attached to a parent.
     */
    private void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    /**
     * Walks up the view hierarchy to the nearest VerticalViewPager, or returns null if there is
     * none.
     */
    private VerticalViewPager getVerticalViewPagerParent() {
        ViewParent viewParent = getParent();
        while (viewParent != null && !(viewParent instanceof VerticalViewPager)) {
            viewParent = viewParent.getParent();
        }
        return (VerticalViewPager) viewParent;

    }

    /**
     * Given the block and true while it is highlighted by a drag, or false when it is released.
     */
    public interface OnItemChangeListener {
        /**
         * 当前item改变时通知监听事件
         *
         * @param currentTouchedItem
         */
        void onItemChange(SleepQualityBlock currentTouchedItem, boolean isPressed);
    }

}
