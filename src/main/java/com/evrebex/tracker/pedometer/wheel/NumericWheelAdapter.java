package com.evrebex.tracker.pedometer.wheel;

/**
 * Wheel items min, min + step, ... up to max, shown as numbers or through a format.
 */
public class NumericWheelAdapter implements WheelAdapter {

    private int mMinValue;
    private int mMaxValue;
    private String mFormat;
    private int mStep;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null, 1);
    }

    /**
     * @param format a String.format pattern for the value, or null for the plain number
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format, int step) {
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
        mStep = step;
    }

    @Override
    public int getItemsCount() {
        return (mMaxValue - mMinValue) / mStep + 1;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = mMinValue + index * mStep;
        return mFormat == null ? Integer.toString(value) : String.format(mFormat, value);
    }

    @Override
    public int getMaximumLength() {
        int max = Math.max(Math.abs(mMaxValue), Math.abs(mMinValue));
        int length = Integer.toString(max).length();
        return mMinValue < 0 ? length + 1 : length;
    }
}
