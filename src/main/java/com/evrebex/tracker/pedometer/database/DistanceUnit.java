/*
 * Distance units, each with a stored int code and a string resource for its label; getEnum maps a
 * stored code back to its constant.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.tracker.pedometer.R;

public enum DistanceUnit {
    KM(0, R.string.radio_button_km),
    MI(1, R.string.radio_button_mi);

    private int value;
    private int resourceId;

    private DistanceUnit(int value, int resourceId) {
        this.value = value;
        this.resourceId = resourceId;
    }

    public int getValue() {
        return this.value;
    }

    public int getResourceId() {
        return this.resourceId;
    }

    /**
     * Linear scan over the constants; returns null for a code no constant has, such as 2.
     */
    public static DistanceUnit getEnum(int value) {
        DistanceUnit[] distanceUnitArray = DistanceUnit.values();
        for(int index = 0; index < distanceUnitArray.length; index++) {
            if(distanceUnitArray[index].getValue() == value) {
                return distanceUnitArray[index];
            }
        }
        return null;
    }
}
