/*
 * WeightUnit lists the weight units with the int code stored in Unit's weight column and the
 * string resource for each one's label. getEnum maps a stored code back to its constant.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.tracker.pedometer.R;

public enum WeightUnit {
	Kg(0, R.string.radio_button_kg), LBS(1, R.string.radio_button_lbs);

	private int value;
	private int resourceId;

	private WeightUnit(int intValue, int resId) {
		value = intValue;
        resourceId = resId;
	}

    public int getValue(){
		return value;
	}

    public int getResourceId() {
        return resourceId;
    }

    /**
     * Linear search over the constants. It returns null when no constant has that code, so callers
     * must handle an unknown stored value.
     */
    public static WeightUnit getEnum(int value){
		WeightUnit weightUnit = null;
        WeightUnit[] weightUnits = WeightUnit.values();
        for (int i = 0; i < weightUnits.length; i++) {
            if (weightUnits[i].getValue() == value) {
                weightUnit = weightUnits[i];
                break;
            }
        }
		return weightUnit;
	}
}
