package com.evrebex.tracker.pedometer.wheel;

/**
 * The adapter for a wheel view
 * <p/>The set of views provided by the adapter can be recycled.
 * <p/>Other adapters (like List adapters) keep the whole set of data 
 * in memory and expect to receive the number of items and some fixed item size for AdapterView.
 * <p/>That is not applicable for wheel, especially for big amounts of items so it has such differences.
 * <p/>Though, all other adapters can be used with wheel :-).
 */
public interface WheelAdapter {
    /**
     * Gets number of items
     * @return
     *      the count of wheel items
     */
    public int getItemsCount();

    /**
     * Gets item text
     * @param index
     *      the item index
     * @return
     *      the item text or null
     */
    public String getItem(int index);

    /**
     * Gets maximum length of text items
     * @return
     *      the maximum length of text items
     */
    public int getMaximumLength();
}
