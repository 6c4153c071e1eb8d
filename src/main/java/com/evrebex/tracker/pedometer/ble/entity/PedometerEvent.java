package com.evrebex.tracker.pedometer.ble.entity;

/**
 * One decoded reply or notice from the pedometer: what it is, its data (a String, Integer,
 * Activities, PedometerDetailData, Persons, Calendar, Alarm, Reminder or null) and whether the
 * pedometer reported success.
 */
public class PedometerEvent {
    private PedometerEventType type;
    private Object content;
    private boolean success;

    public PedometerEventType getType() {
        return type;
    }

    public void setType(PedometerEventType type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
