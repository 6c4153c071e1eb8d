/*
 * SleepQualityCount holds the totals of deep, light and wake sleep, in minutes, for one summary.
 * It is a plain holder: nothing here computes or stores the totals.
 */
package com.evrebex.tracker.pedometer.database;

public class SleepQualityCount {

	/**
	 * All three start at 0 until a caller sets them.
	 */
	private int deepSleepMinute;
	private int lightSleepMinute;
	private int wakeSleepMinute;

	public SleepQualityCount() {

	}

	public int getDeepSleepMinute() {
		return deepSleepMinute;
	}

	public void setDeepSleepMinute(int deepSleepMinute) {
		this.deepSleepMinute = deepSleepMinute;
	}

	public int getLightSleepMinute() {
		return lightSleepMinute;
	}

	public void setLightSleepMinute(int lightSleepMinute) {
		this.lightSleepMinute = lightSleepMinute;
	}

	public int getWakeSleepMinute() {
		return wakeSleepMinute;
	}

	public void setWakeSleepMinute(int wakeSleepMinute) {
		this.wakeSleepMinute = wakeSleepMinute;
	}
}
