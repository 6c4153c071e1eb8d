/*
 * Compound view holding two cyclic wheels, one for hour (0–23) and one for minute (0–59), each
 * showing three items. Both adapters start at 0, so each item index equals the value it shows. The
 * setters and getters therefore pass wheel indexes straight through. getCurrentCalendar takes the
 * present date and time and replaces only the hour and minute. Seconds and milliseconds stay as
 * they were at the moment of the call.
 */
package com.evrebex.tracker.pedometer.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.LinearLayout;

import com.evrebex.tracker.pedometer.R;

import java.util.Calendar;

public class HourMinuteWheelView extends LinearLayout{

    private WheelView mWheelViewHour;
    private WheelView mWheelViewMinute;

    private int HOUR_MAX = 23;
    private int MINUTE_MAX = 59;
    /**
     * These zero minimums are what make a wheel index equal the hour or minute.
     */
    private int HOUR_MIN = 0;
    private int MINUTE_MIN = 0;

    /**
     * Every constructor runs initView, so creating the view from code or from XML gives the same
     * wheels.
     */
    public HourMinuteWheelView(Context context) {
        super(context);
        initView(context);
    }

    public HourMinuteWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HourMinuteWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        // Inflates the layout into this view itself, so the findViewById calls below search its
        // own children.
        this.inflate(context, R.layout.layout_time_wheel_view, this);
        mWheelViewHour = (WheelView) this.findViewById(R.id.wheel_number_hour);
        mWheelViewMinute = (WheelView) this.findViewById(R.id.wheel_number_minute);

        mWheelViewHour.setAdapter(new NumericWheelAdapter(HOUR_MIN, HOUR_MAX));
        mWheelViewMinute.setAdapter(new NumericWheelAdapter(MINUTE_MIN, MINUTE_MAX));

        mWheelViewHour.setVisibleItems(3);
        mWheelViewMinute.setVisibleItems(3);

        mWheelViewHour.setCyclic(true);
        mWheelViewMinute.setCyclic(true);

        mWheelViewHour.setInterpolator(new AnticipateOvershootInterpolator());
        mWheelViewMinute.setInterpolator(new AnticipateOvershootInterpolator());
    }

    /**
     * Set the current hour of HourMinute wheel
     * @param hour
     */
    public void setCurrentHour(int hour){
        // The hour is used as an item index, which matches the value because the adapter starts at
        // 0.
        mWheelViewHour.setCurrentItem(hour);
    }

    /**
     * Set the current minute of HourMinute wheel
     * @param minute
     */
    public void setCurrentMinute(int minute){
        mWheelViewMinute.setCurrentItem(minute);
    }

    /**
     * @return current hour
     */
    public int getCurrentHour(){
        return mWheelViewHour.getCurrentItem();
    }

    /**
     * @return current minute
     */
    public int getCurrentMinute(){
        return mWheelViewMinute.getCurrentItem();
    }

    /**
     * @param calendar use calendar to set the current hour and minute
     */
    public void setCurrentCalendar(Calendar calendar){
        mWheelViewHour.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        mWheelViewMinute.setCurrentItem(calendar.get(Calendar.MINUTE));
    }

    /**
     * @return current time of calendar
     */
    public Calendar getCurrentCalendar(){
        // The date, seconds and milliseconds come from now. For example, at 10:15:42 with the
        // wheels on 7 and 30, the result is today at 07:30:42.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mWheelViewHour.getCurrentItem());
        calendar.set(Calendar.MINUTE, mWheelViewMinute.getCurrentItem());
        return calendar;
    }


}
