/*
 * Draws a circular step gauge: three stacked discs, a gradient progress arc and a gradient
 * percentage number with a small percent sign. setValue turns a step count into a percentage of
 * the goal and passes it to setProgress. setProgress starts a Handler chain that raises
 * mCurrentProgress by one every mDelayTime milliseconds and redraws, so onDraw animates toward
 * mProgress. Touch handling turns a press that stays within the touch slop into a delayed tap
 * check that calls click(), and hands drags to ancestor views. The canSendMessage flag limits how
 * often a new tap check can be posted.
 */
package com.evrebex.tracker.pedometer.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;

public class CircleProgressView extends View {

    private static final String TAG = "CircleProgressView";
    private Paint mCenterCirclePaint;// 中心圆的画笔
    private Paint mRingPaint;//进度条画笔
    private Paint mTextPaint;//百分比文字画笔
    private int mCenterCircleColor;//中间圆的颜色
    private float mCenterCircleRadius;//中间圆的半径
    private float mRingRadius;//进度圈中线半径
    private float mRingWidth;//进度圈宽度
    private float mMaxTextWidth;

    private float mTextHeight, mTextWidth;//百分比文字高度和宽度

    private int mRingBackgroundColor;//进度圈背景颜色
    private float mWidthBetweenRingAndOutCircle;//最外层圆和进度圈之间的间隔宽度
    private int mOutSideCircleBackgroundColor;

    private int mXCenter;
    private int mYCenter;
    /**
     * Denominator of the arc sweep; with 100, a progress of 25 sweeps 90 degrees.
     */
    private int mTotalProgress = 100;
    /**
     * Target percentage; it can exceed 100 once the steps pass the goal.
     */
    private int mProgress;// 目标进度
    /**
     * Value currently shown; the handler advances it one unit per message until it equals
     * mProgress.
     */
    private int mCurrentProgress = 0;//当前进度
    /**
     * At 30 ms per unit, animating from 0 to 50 takes about 1500 ms.
     */
    private long mDelayTime = 30L;//延时增加的间隔时间(毫秒)
    private int[] mRingGradient = {Color.parseColor("#FE6E7F"), Color.parseColor("#FFA44C"), Color.parseColor("#FFC624")};//进度条颜色
    /**
     * Each position pairs with the colour at the same index, so this array and the colour array
     * must stay the same length.
     */
    private float[] mRingGradientPosition = {0f, 0.45f, 0.95f};//渐变位置
    private int[] mTextGradient = {Color.parseColor("#FFBC2f"), Color.parseColor("#FF9854"), Color.parseColor("#FF6E7E"),
            Color.parseColor("#FFEA00"), Color.parseColor("#FEA974")};//百分比颜色
    private float[] mTextGradientPosition = {0f, 0.3f, 0.6f, 0.7f, 1.0f};//渐变位置
    private Shader mRingShader;
    private Shader mTextShader;

    private int mLastMotionX;
    private int mLastMotionY;
    private VelocityTracker mVelocityTracker;
    /**
     * Screen position recorded at ACTION_DOWN; CheckForTap compares against it to detect that the
     * view moved during the wait.
     */
    private int[] positionOfScreen;
    private boolean canSendMessage;
    private CheckForTap mPendingCheckForTap;
    private OnClickListener mOnClickListener;//点击事件监听器
    /**
     * Set by click() and read on ACTION_UP to decide whether the gesture counts as consumed.
     */
    private boolean mHasPressed;
    /**
     * Goal step count; 0 means not yet known, and setValue then loads it from the database.
     */
    private int mMaxValue;
    private int mSteps;

    // 更新圆弧进度UI组件
    private Handler mHandler = new Handler() {
        // msg.what carries the value that was shown when the message was sent. Tracing from 0
        // toward 3: message 0 sets current to 1, message 1 sets it to 2, message 2 sets it to 3,
        // and message 3 redraws without sending another.
        public void handleMessage(Message msg) {
            if (msg.what <= mProgress) {
                CircleProgressView.this.postInvalidate();
                if (mCurrentProgress + 1 <= mProgress) {
                    mCurrentProgress++;
                    mHandler.sendEmptyMessageDelayed(mCurrentProgress, mDelayTime);
                }
            }
        }
    };

    /**
     * Reopens the tap gate; CheckForTap posts this 500 ms after it runs.
     */
    private Runnable mCanSendMessage = new Runnable() {
        @Override
        public void run() {
            canSendMessage = true;
        }
    };

    /**
     * Attributes are read before the paints are built because initVariable uses mRingWidth as the
     * stroke width.
     */
    public CircleProgressView(Context context, AttributeSet attribute) {
        super(context, attribute);
        canSendMessage = true;
        mMaxValue = 0;
        mSteps = 0;
        mPendingCheckForTap = null;
        mOnClickListener = null;
        positionOfScreen = new int[2];
        initAttrs(context, attribute);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attribute) {
        // When an attribute is absent, the defaults 80, 10 and 5 are returned as raw pixels.
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(
                attribute, R.styleable.circle_progress_view, 0, 0);
        mCenterCircleRadius = typeArray.getDimension(R.styleable.circle_progress_view_centerCircleRadius, 80);
        mRingWidth = typeArray.getDimension(R.styleable.circle_progress_view_ringWidth, 10);
        mCenterCircleColor = typeArray.getColor(R.styleable.circle_progress_view_centerCircleColor, Color.WHITE);
        mOutSideCircleBackgroundColor = typeArray.getColor(R.styleable.circle_progress_view_outsideCircleColor, Color.WHITE);
        mRingBackgroundColor = typeArray.getColor(R.styleable.circle_progress_view_ringBackgroundColor, Color.WHITE);
        mWidthBetweenRingAndOutCircle = typeArray.getDimension(R.styleable.circle_progress_view_ringOutsideGap, 5);
        // A stroke is centred on its path, so with the defaults the 10 px ring drawn at radius 85
        // covers radii 80 to 90.
        mRingRadius = mCenterCircleRadius + mRingWidth / 2;
    }

    private void initVariable() {
        mCenterCirclePaint = new Paint();
        mRingPaint = new Paint();
        mTextPaint = new Paint();
        mCenterCirclePaint.setAntiAlias(true);
        mCenterCirclePaint.setStyle(Paint.Style.FILL);
        mRingPaint.setAntiAlias(true);
        mRingPaint.setStyle(Paint.Style.STROKE);
        // The stroke width is fixed here, so later changes to mRingWidth do not reach the paint.
        mRingPaint.setStrokeWidth(mRingWidth);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Ascent is negative, so descent minus ascent gives the full line height, rounded up.
     */
    private float initTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (float) Math.ceil(fm.descent - fm.ascent);
    }

    //画外圈圆、进度圈和中心小圆
    private void drawCircle(Canvas canvas) {
        //画外层圆
        mCenterCirclePaint.setColor(mOutSideCircleBackgroundColor);
        // The discs are drawn largest first so that each smaller one covers the previous one's
        // centre. With the defaults the radii are 95, 90 and 80, leaving a 5 px outer band and a
        // 10 px band under the arc.
        canvas.drawCircle(mXCenter, mYCenter, mCenterCircleRadius + mRingWidth + mWidthBetweenRingAndOutCircle, mCenterCirclePaint);
        //画进度圈
        mCenterCirclePaint.setColor(mRingBackgroundColor);
        canvas.drawCircle(mXCenter, mYCenter, mCenterCircleRadius + mRingWidth, mCenterCirclePaint);
        //画中间的小圆
        mCenterCirclePaint.setColor(mCenterCircleColor);
        canvas.drawCircle(mXCenter, mYCenter, mCenterCircleRadius, mCenterCirclePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre is recomputed on every draw from the measured size.
        mXCenter = getMeasuredWidth() / 2;
        mYCenter = getMeasuredHeight() / 2;
        drawCircle(canvas);
        // From 0 to 100 the current value is shown as is. Above 100 the arc stops at a full circle
        // while the number keeps counting. A negative target draws an empty arc and 0.
        if (mProgress >= 0 && mProgress <= 100) {
            drawRing(canvas, mCurrentProgress);
            drawCenterText(canvas, mCurrentProgress);
        } else if (mProgress > 100) {
            if (mCurrentProgress > 100) {
                drawRing(canvas, 100);
            } else {
                drawRing(canvas, mCurrentProgress);
            }
            drawCenterText(canvas, mCurrentProgress);
        } else {
            drawRing(canvas, 0);
            drawCenterText(canvas, 0);
        }
    }
    //画中心文本
    private void drawCenterText(Canvas canvas, int progress) {
        String percent = String.valueOf(progress);
        // The number's text size is 0.8 of the centre radius; adding a quarter of the line height
        // to the centre puts its baseline near the vertical middle.
        mTextPaint.setTextSize(mCenterCircleRadius * 0.8f);
        mTextHeight = initTextHeight(mTextPaint);
        mTextWidth = mTextPaint.measureText(percent, 0, percent.length());
        float str_text_StartDrawPositionX = mXCenter - mTextWidth / 2;
        float str_text_StartDrawPositionY = mYCenter + mTextHeight / 4f;
        // The shader is rebuilt on each call because it spans the measured width of the current
        // number.
        mTextShader = new LinearGradient(str_text_StartDrawPositionX, str_text_StartDrawPositionY, str_text_StartDrawPositionX + mTextWidth, str_text_StartDrawPositionY + mTextHeight, mTextGradient, mTextGradientPosition, Shader.TileMode.CLAMP);
        mTextPaint.setShader(mTextShader);
        canvas.drawText(percent, str_text_StartDrawPositionX, str_text_StartDrawPositionY, mTextPaint);
        // The percent sign keeps the gradient shader set above and is drawn 5 px right of the
        // number and 5 px above its baseline.
        mTextPaint.setTextSize(mCenterCircleRadius * 0.2f);
        float str_text_StartDrawPositionX2 = str_text_StartDrawPositionX + mTextWidth + 5;
        float str_text_StartDrawPositionY2 = str_text_StartDrawPositionY - 5;
        canvas.drawText("%", str_text_StartDrawPositionX2, str_text_StartDrawPositionY2, mTextPaint);
    }

    //画进度圈
    private void drawRing(Canvas canvas, int progress) {
        // 绘制圆弧(进度条)
        RectF rectF = new RectF();
        // These bounds enclose the circle of radius mRingRadius around the centre; right works out
        // to mXCenter plus mRingRadius.
        rectF.left = mXCenter - mRingRadius;
        rectF.top = mYCenter - mRingRadius;
        rectF.right = mRingRadius * 2 + (mXCenter - mRingRadius);
        rectF.bottom = mRingRadius * 2 + (mYCenter - mRingRadius);
        // The shader is built only once, as a vertical gradient from the top of the view to twice
        // the centre height at the first draw.
        if (mRingShader == null) {
            mRingShader = new LinearGradient(mXCenter, 0f, mXCenter, mYCenter * 2, mRingGradient, mRingGradientPosition, Shader.TileMode.MIRROR);
        }
        mRingPaint.setShader(mRingShader);
        // The arc starts at -90 degrees, which is twelve o'clock. The float cast avoids integer
        // division, so 37 gives 133.2 degrees.
        canvas.drawArc(rectF, -90, ((float) progress / mTotalProgress) * 360, false, mRingPaint);
    }

    /**
     * @param progress 设置进度
     */
    public void setProgress(int progress) {

        if (mProgress != progress) {
            // The running chain is dropped, so only the one started below counts up.
            mHandler.removeCallbacksAndMessages(null);
            if (mProgress < progress) {
                mProgress = progress;
                // Both branches send the shown value, so a higher target continues counting from
                // what is on screen rather than from 0.
                if (mCurrentProgress == 0) {
                    mHandler.sendEmptyMessage(0);
                }else{
                    mHandler.sendEmptyMessage(mCurrentProgress);
                }
            } else {
                mProgress = progress;
                // A lower target restarts from 0; moving from 80 to 40 redraws 0 through 40.
                mCurrentProgress = 0;
                mHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     *
     * @param maxValue  设置目标值
     */
    public void setMaxValue(int maxValue){
        // This only stores the goal; nothing is redrawn until the next setValue.
        mMaxValue = maxValue;
    }
    /**
     * 初始化
     * @param goal 目标值
     */
    public void initMaxValue(int goal){
        // This resets both progress fields without redrawing; the next positive percentage then
        // counts up from 0.
        mProgress = 0;
        mCurrentProgress = 0;
        mMaxValue = goal;
    }
    /**
     * 设置步数
     */
    public void setValue(int steps) {

        // Integer arithmetic truncates: 2500 steps of an 8000 goal gives 250000 / 8000 = 31.
        mSteps = steps;
        if (mMaxValue == 0) {
            mMaxValue = DatabaseHelper.getInstance().getPersonFromDataBase().getGoal();
        }
        setProgress(steps * 100 / mMaxValue);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewParent parent = this.getParent();
        if (parent != null) {
            // With a parent, the height is four fifths of the height the parent offers.
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec) * 4 / 5);
        } else {
            super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;
        // Each event first asks the parent not to intercept, so this view keeps the gesture until
        // a drag releases it.
        requestDisallowInterceptTouchEvent(true);
        if (this.mVelocityTracker == null) {
            this.mVelocityTracker = VelocityTracker.obtain();
        } else {
            // Clearing on every event leaves the tracker holding only the current event.
            this.mVelocityTracker.clear();
        }
        this.mVelocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:// 第一次落下
                mLastMotionX = (int) event.getX();
                mLastMotionY = (int) event.getY();
                this.getLocationOnScreen(positionOfScreen);
                mHasPressed = false;
                if (this.mPendingCheckForTap == null) {
                    this.mPendingCheckForTap = new CheckForTap();
                }

                // A tap check is posted only while the gate is open, and posting closes it until
                // mCanSendMessage or a drag reopens it.
                synchronized (this) {
                    if (canSendMessage == true) {
                        this.postDelayed(this.mPendingCheckForTap, 200L);
                        canSendMessage = false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:// 手指抬起来
                // ACTION_UP reports the event consumed only if click() ran during this press.
                if (mHasPressed) {
                    mHasPressed = false;
                } else {
                    consumed = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:// 滑动
                this.mVelocityTracker.computeCurrentVelocity(1000);
                if (!mHasPressed) {
                    // Movement beyond the slop on either axis counts as a drag.
                    if ((Math.abs(mLastMotionY - event.getY()) > ViewConfiguration
                            .getTouchSlop())
                            || (Math.abs(mLastMotionX - event.getX()) > ViewConfiguration
                            .getTouchSlop())) {
                        // Cancelling both callbacks and reopening the gate lets the next
                        // ACTION_DOWN post a fresh check.
                        removeCallbacks(mPendingCheckForTap);
                        removeCallbacks(mCanSendMessage);
                        canSendMessage = true;
                        // 纵向滑动时交由VerticalViewPager的父容器处理
                        if (Math.abs(mLastMotionY - event.getY()) > ViewConfiguration
                                .getTouchSlop()) {
                            requestDisallowInterceptTouchEvent(false);
                            // This line expects a VerticalViewPager ancestor that has a parent;
                            // getVerticalViewPagerParent returns null when none is found.
                            this.getVerticalViewPagerParent().getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            requestDisallowInterceptTouchEvent(false);
                        }
                        // The tracker is released here, and the next event obtains a new one.
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    // Every move is reported unconsumed until a click has happened, even when it
                    // stays within the slop.
                    consumed = false;
                }
                break;
            default:
                consumed = super.onTouchEvent(event);
                break;
        }
        return consumed;
    }

    /**
     * Forwards the request only when the view is attached to a parent.
     */
    private void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        ViewParent parent = this.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    /**
     * 获取VerticalViewPager类型的父容器
     */
    private VerticalViewPager getVerticalViewPagerParent() {
        // Walks up the ancestors until it reaches a VerticalViewPager or runs out of parents.
        ViewParent parent = this.getParent();
        while (parent != null
                && !(parent instanceof VerticalViewPager)) {
            parent = parent.getParent();
        }
        return (VerticalViewPager) parent;
    }

    /**
     * 获取ScrollView类型的父容器
     */
    private ScrollView getScrollViewParent() {
        // Walks up the ancestors in the same way, looking for a ScrollView.
        ViewParent parent = this.getParent();
        while (parent != null
                && !(parent instanceof ScrollView)) {
            parent = parent.getParent();
        }
        return (ScrollView) parent;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is kept in this class's own field, so only click() invokes it.
        mOnClickListener = l;
    }

    /**
     * Setting mHasPressed makes the following ACTION_UP report the touch consumed; the sound and
     * the callback run only when a listener is set.
     */
    public void click() {
        mHasPressed = true;
        if (mOnClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnClickListener.onClick(this);
        }
    }

    /**
     * Runs 200 ms after ACTION_DOWN and fires click() only when the view's screen position is
     * unchanged on both axes, so scrolling that moves the view cancels the tap.
     */
    private final class CheckForTap implements Runnable {
        public void run() {
            synchronized (this) {
                final int[] positionOfCurrentScreen = new int[2];
                getLocationOnScreen(positionOfCurrentScreen);
                if (positionOfCurrentScreen[1] == positionOfScreen[1]
                        && positionOfCurrentScreen[0] == positionOfScreen[0]) {
                    click();
                }
                // The gate reopens 500 ms after this check, so about 700 ms pass between one
                // ACTION_DOWN posting a check and the next one being allowed to.
                postDelayed(mCanSendMessage,500);
            }
        }
    }
}
