/*
 * Days of the week, each paired with its string resource and one bit for Reminder's repeat mask.
 * Sunday is bit 0 and Saturday is bit 6.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.tracker.pedometer.R;

public enum  RepeatItem {
    Sun(R.string.sunday, 1<<0), Mon(R.string.monday, 1<<1), Tue(R.string.tuesday, 1<<2), Wed(R.string.wednesday, 1<<3),
    Thu(R.string.thursday, 1<<4), Fri(R.string.friday, 1<<5), Sat(R.string.saturday, 1<<6);
    private int resourceIdOfName;
    private int value;
    public int getResourceIdOfName() {
        return resourceIdOfName;
    }

    RepeatItem(int resourceIdOfName, int value){
        this.resourceIdOfName = resourceIdOfName;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The enum constants are shared process-wide, so a new value is seen by every Reminder that
     * reads or writes that day's bit.
     */
    public void setValue(int value) {
        this.value = value;
    }
}
