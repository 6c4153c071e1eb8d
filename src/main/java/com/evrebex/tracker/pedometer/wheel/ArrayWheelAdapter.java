/*
 * Adapts an array for WheelView, which counts, reads and sizes the wheel's items through these
 * three methods.
 */
package com.evrebex.tracker.pedometer.wheel;

/**
 * Wheel items taken from an array, shown through toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

    private T[] mItems;

    public ArrayWheelAdapter(T[] items) {
        mItems = items;
    }

    @Override
    public int getItemsCount() {
        return mItems.length;
    }

    @Override
    public String getItem(int index) {
        // Returns null out of range; WheelView skips a null row while drawing past either end.
        if (index < 0 || index >= mItems.length) {
            return null;
        }
        return mItems[index].toString();
    }

    @Override
    public int getMaximumLength() {
        // Length in characters of the longest item text; an empty array gives 0.
        int max = 0;
        for (T item : mItems) {
            max = Math.max(max, item.toString().length());
        }
        return max;
    }
}
