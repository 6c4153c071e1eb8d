/*
 * Pairs one RepeatItem with a checked flag; WeekRepeatAdapter toggles the flag, and the reminder
 * pages count and name the checked items.
 */
package com.evrebex.tracker.pedometer.reminder.reminder;

import com.evrebex.tracker.pedometer.database.RepeatItem;

public class WeekRepeatItem {
    private boolean check;
    private RepeatItem repeatItem;
    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public RepeatItem getRepeatItem() {
        return repeatItem;
    }

    public void setRepeatItem(RepeatItem repeatItem) {
        this.repeatItem = repeatItem;
    }
}
