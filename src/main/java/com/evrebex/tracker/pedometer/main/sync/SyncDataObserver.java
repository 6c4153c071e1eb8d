/*
 * Single callback through which SyncManager learns a requested day's reply arrived.
 */
package com.evrebex.tracker.pedometer.main.sync;

public interface SyncDataObserver {
    void notifySyncDataFinish(boolean sucess);
}
