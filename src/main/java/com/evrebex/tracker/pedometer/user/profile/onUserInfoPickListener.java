/*
 * Callback that receives a picked integer value and a decimal value.
 */
package com.evrebex.tracker.pedometer.user.profile;

public interface onUserInfoPickListener {
    public void onDataPickFinish(int integer, double decimal);
}
