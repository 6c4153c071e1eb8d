package com.evrebex.tracker.pedometer.wheel;

/**
 * Receives a wheel's selected index before and after a change.
 */
public interface OnWheelChangedListener {
    /**
     * Set the callback when the selected item is changed after scrolling.
     * @param wheel Which WheelView has been changed.
     * @param oldValue the last value.
     * @param newValue the new value.
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
