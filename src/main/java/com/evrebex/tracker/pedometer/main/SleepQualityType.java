/*
 * The three states a sleep block can have, each shown with its own label.
 */
package com.evrebex.tracker.pedometer.main;

public enum SleepQualityType {
    NO_SLEEP,
    LIGHT_SLEEP,
    DEEP_SLEEP
}
