package com.evrebex.tracker.pedometer.chart;

/**
 * Callbacks around loading history activity; the weekly view calls getActivityFinished before
 * drawing.
 */
public interface OnGetHistoryActivityListener {
    void startToGetActivity();
    void getActivityFinished();
}
