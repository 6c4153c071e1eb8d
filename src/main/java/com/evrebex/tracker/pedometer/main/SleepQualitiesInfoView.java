/*
 * A LinearLayout that inflates its own layout and shows three sleep values (awake, deep and
 * light), each paired with a unit label. Values arrive in minutes and are formatted here. The
 * matching units are set separately through updateSleepQualityUnit, and the caller picks them with
 * the same 60-minute threshold.
 */
package com.evrebex.tracker.pedometer.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.Utils;

/**
 * 展示用户睡眠质量信息的view
 */
public class SleepQualitiesInfoView extends LinearLayout {
    private static final String TAG = LogUtils.makeLogTag(SleepQualitiesInfoView.class);
    private TextView mTextViewAwake;
    private TextView mTextViewDeepSleep;
    private TextView mTextViewLightSleep;
    private TextView mTextViewDeepSleepUnit;
    private TextView mTextViewLightSleepUnit;
    private TextView mTextViewAwakeSleepUnit;

    /**
     * Both constructors inflate the same layout, so the view works whether it is built in code or
     * from XML.
     */
    public SleepQualitiesInfoView(Context context) {
        super(context);
        initView(context);
    }

    public SleepQualitiesInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.layout_night_info_view, this);
        mTextViewAwake = (TextView) findViewById(R.id.text_view_sleep_quality_time_awake);
        mTextViewDeepSleep = (TextView) findViewById(R.id.text_view_sleep_quality_time_deep);
        mTextViewLightSleep = (TextView) findViewById(R.id.text_view_sleep_quality_time_light);
        mTextViewDeepSleepUnit = (TextView) findViewById(R.id.text_view_sleep_quality_unit_deep);
        mTextViewLightSleepUnit = (TextView) findViewById(R.id.text_view_sleep_quality_unit_light);
        mTextViewAwakeSleepUnit = (TextView) findViewById(R.id.text_view_sleep_quality_unit_awake);

    }

    /**
     * 更新睡眠信息
     *
     * @param awakeTime      清醒时间
     * @param deepSleepTime  深睡时间
     * @param lightSleepTime 浅睡时间
     */
    public void updateSleepQualityInfo(int awakeTime, int deepSleepTime, int lightSleepTime) {
        mTextViewAwake.setText(getHandledDoubleString(awakeTime));
        mTextViewDeepSleep.setText(getHandledDoubleString(deepSleepTime));
        mTextViewLightSleep.setText(getHandledDoubleString(lightSleepTime));
    }

    /**
     * 更新单位
     */
    public void updateSleepQualityUnit(String awakeUnit, String deepUnit, String lightUnit) {
        mTextViewAwakeSleepUnit.setText(awakeUnit);
        mTextViewDeepSleepUnit.setText(deepUnit);
        mTextViewLightSleepUnit.setText(lightUnit);
    }

    /**
     * Under 60 the minutes are shown as a whole number, and exactly 60 is shown as 1. Above that
     * the value is divided by 60.0 and passed through Utils.getDecimalDouble, so 90 minutes
     * becomes 1.5 before that call.
     */
    private String getHandledDoubleString(int minute) {
        return minute < 60?(String.valueOf(minute)) : minute == 60? String.valueOf(minute/60):
                (String.valueOf(Utils.getDecimalDouble(minute / 60.0,1,4)));
    }

}
