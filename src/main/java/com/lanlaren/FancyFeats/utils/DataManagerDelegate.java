package com.lanlaren.FancyFeats.utils;

/**
 * Called back on the UI thread when a DataManager update has applied what it fetched.
 */
public interface DataManagerDelegate {

    /**
     * Receives the manager whose update has just been applied.
     */
    void updated(DataManager dataManager);
}
