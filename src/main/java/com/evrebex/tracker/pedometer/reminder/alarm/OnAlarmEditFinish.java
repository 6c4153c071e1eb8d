/*
 * Callback through which an alarm editor returns its alarm and edit type.
 */
package com.evrebex.tracker.pedometer.reminder.alarm;

import com.evrebex.tracker.pedometer.database.Alarm;

public interface OnAlarmEditFinish {
    void onEditFinish(int type, Alarm alarm);
}
