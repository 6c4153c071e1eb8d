package com.evrebex.tracker.pedometer.main;

import android.graphics.RectF;

/**
 * One run of equal sleep quality on the night bar: its time span, its share of the bar's width,
 * where it was drawn and whether the finger is on it.
 */
public class SleepQualityBlock {
    private long startTime;
    private long endTime;
    private SleepQualityType sleepQualityType;
    private float weight;
    private RectF visibleRectF;
    private boolean touched;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public SleepQualityType getSleepQualityType() {
        return sleepQualityType;
    }

    public void setSleepQualityType(SleepQualityType sleepQualityType) {
        this.sleepQualityType = sleepQualityType;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public RectF getVisibleRectF() {
        return visibleRectF;
    }

    public void setVisibleRectF(RectF visibleRectF) {
        this.visibleRectF = visibleRectF;
    }

    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }
}
