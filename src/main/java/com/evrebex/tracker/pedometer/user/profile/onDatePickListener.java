/*
 * Callback that receives a picked date and its formatted text.
 */
package com.evrebex.tracker.pedometer.user.profile;

import java.util.Date;

public interface onDatePickListener {
    public void onDatePickFinish(Date date, String dateInString);
}
