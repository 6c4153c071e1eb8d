package com.evrebex.tracker.pedometer.ble.entity;

/**
 * Names the commands and notifications exchanged with the pedometer. The constant comments give
 * the meaning of each one.
 */
public enum PedometerEventType {
    /**
     * set time to pedometer
     */
    SET_TIME,
    /**
     * get time from pedometer
     */
    GET_TIME,

    /**
     * sync personal information
     */
    SET_PERSON,
    /**
     * reboot
     */
    REBOOT,
    /**
     * delete all data
     */
    DELETE_RECORD,

    /**
     * stop realtime
     */
    STOP_REALTIME,

    /**
     * set goal
     */
    SET_GOAL,

    /**
     * get one day detail
     */
    ONE_DAY_DETAIL,

    /**
     * get activity
     */
    GET_OVERVIEW_ACTIVITY,
    
    /**
     * get goal rate
     */
    GET_GOAL_RATE,
    
    /**
     * get realtime activity
     */
    GET_REALTIME_ACTIVITY,
    
    /**
     * get goal
     */
    GET_GOAL,
    
    /**
     * when battery is low
     */
    BATTERY_LOW,
    
    /**
     * when set alarm
     */
    SET_ALARM,
    
    /**
     * when get alarm
     */
    GET_ALARM,
    
    /**
     * when set reminder
     */
    SET_REMINDER,
    
    /**
     * when get reminder
     */
    GET_REMINDER,
    
    /**
     * when binding
     */
    BIND_SUCCESS,
    
    /**
     * delete alarm
     */
    DELETE_ALARM,
    
    /**
     * get current activity
     */
    GET_CURRENT_ACTIVITY,
    
    /**
     * motor vibrate
     */
    MOTOR_VIBRATE,
    
    /**
     * get personal information
     */
    GET_PERSON,
}
