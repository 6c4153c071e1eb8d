/*
 * Unit holds the user's chosen display units for distance and weight, stored as int codes in
 * t_unit. It converts those codes to and from the DistanceUnit and WeightUnit enums. Its helpers
 * turn kilograms or kilometres into the chosen unit for display.
 */
package com.evrebex.tracker.pedometer.database;

import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;

@Table(name = "t_unit")
public class Unit extends Model {

	@Column(name = "distance")
	private int distanceUnit;

	@Column(name = "weight")
	private int weightUnit;

	public Unit() {
		super();
	}

	public int getDistanceUnit() {
		return distanceUnit;
	}

	public void setDistanceUnit(int distanceUnit) {
		this.distanceUnit = distanceUnit;
	}

	public int getWeightUnit() {
		return weightUnit;
	}

	public void setWeightUnit(int weightUnit) {
		this.weightUnit = weightUnit;
	}

	/**
	 * Inserts a new kilometre and kilogram row on every call. It does not check whether a Unit row
	 * already exists.
	 */
	public static void saveDefaultUnit(){
        Unit temp = new Unit();
        temp.setDistanceUnit(DistanceUnit.KM.getValue());
        temp.setWeightUnit(WeightUnit.Kg.getValue());
        temp.save();
	}

    public WeightUnit getEnumWeightUnit() {
        return WeightUnit.getEnum(weightUnit);
    }

    public DistanceUnit getEnumDistanceUnit() {
        return DistanceUnit.getEnum(distanceUnit);
    }

	public void setEnumWeightUnit(WeightUnit weightUnit) {
		this.weightUnit = weightUnit.getValue();
	}

	public void setEnumDistanceUnit(DistanceUnit distanceUnit) {
		this.distanceUnit = distanceUnit.getValue();
	}

	/**
	 * Any unit other than Kg, including an unknown code that maps to null, is treated as pounds.
	 * For example, 70 kg gives about 154.32.
	 */
	public double getWeightValue(double value_kg) {
		if (getEnumWeightUnit() == WeightUnit.Kg) {
			return value_kg;
		} else {
			return value_kg * 2.20462;
		}
	}

	/**
	 * Any unit other than KM is converted with the 0.62 factor. For example, 10 km gives 6.2.
	 */
	public double getDistanceValue(double kilometre) {
		if(getEnumDistanceUnit() == DistanceUnit.KM) {
			return kilometre;
		}  else {
			return kilometre * 0.62;
		}
	}

	@Override
	public String toString() {
		return "Unit{" +
				"distanceUnit=" + distanceUnit +
				", weightUnit=" + weightUnit +
				'}';
	}

    /**
     * Converts pounds to grams at 453.592 g per pound, so 2 lb gives 907.184. It does not read the
     * stored units.
     */
    public double convertLbTog(double value_lb) {
        return 453.592 * value_lb;
	}
}
