/*
 * Callback that reports a finished sleep load with its page position and night, so the receiver
 * can ignore results for pages no longer shown.
 */
package com.evrebex.tracker.pedometer.main;

import com.evrebex.tracker.pedometer.database.SleepQualityCount;

import java.util.Calendar;

public interface OnSleepQualitiesLoadListener {
    void onSleepQualitiesLoadFinish(int position, Calendar calendar,
                                    SleepQualityCount sleepQualityCount);
}
