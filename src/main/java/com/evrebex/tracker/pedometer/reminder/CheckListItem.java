/*
 * Data holder for one reminder row: a string resource id for its text and a checked flag, both
 * read and written by CheckListAdapter.
 */
package com.evrebex.tracker.pedometer.reminder;

public class CheckListItem {


    /**
     * 提醒项ResId
     */
    private int reminderTextId;

    /**
     * 是否被选中
     */
    private boolean check;



    public int getReminderTextId() {
        return reminderTextId;
    }

    public void setReminderTextId(int reminderTextId) {
        this.reminderTextId = reminderTextId;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
