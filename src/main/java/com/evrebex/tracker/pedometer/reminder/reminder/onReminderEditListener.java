package com.evrebex.tracker.pedometer.reminder.reminder;

import com.evrebex.tracker.pedometer.database.Reminder;

/**
 * Implemented by SettingReminderFragment to receive reminders edited on child pages.
 */
public interface onReminderEditListener {

    // interface to pass the edited reminder to calling page
    public void onReminderEditComplete(Reminder reminder);
}
