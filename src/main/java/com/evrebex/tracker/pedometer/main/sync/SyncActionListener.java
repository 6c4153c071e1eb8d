/*
 * Callbacks SyncManager fires as a device sync starts, progresses, finishes or fails.
 */
package com.evrebex.tracker.pedometer.main.sync;

public interface SyncActionListener {
    void onSyncStart();

    void onSyncFail();

    /**
     * Receives the history day offset now being requested, counting down to 0.
     */
    void onSyncProgress(int saveToDay);

    void onSyncFinish();
    void onTodaySleepSyncFinish();
}
