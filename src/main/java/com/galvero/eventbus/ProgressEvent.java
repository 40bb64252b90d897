package com.galvero.eventbus;

/**
 * Import progress: mCurrent photos of mTotal have been handled.
 */
public class ProgressEvent {

    public final int mCurrent;
    public final int mTotal;

    public ProgressEvent(int current, int total) {
        mCurrent = current;
        mTotal = total;
    }
}
