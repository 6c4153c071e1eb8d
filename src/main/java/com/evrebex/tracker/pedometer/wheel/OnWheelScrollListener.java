package com.evrebex.tracker.pedometer.wheel;

/**
 * Brackets a user drag so listeners can defer work until it ends.
 */
public interface OnWheelScrollListener {
    /**
     * Set the callback when the wheel starts scrolling.
     * @param wheel the WheelView that started scrolling.
     */
    void onScrollingStarted(WheelView wheel);


    /**
     * Set the callback when the wheel stops scrolling.
     * @param wheel the WheelView that stopped scrolling.
     */
    void onScrollingFinished(WheelView wheel);
}
