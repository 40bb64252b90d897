package com.galvero.eventbus;

/**
 * Posted when photos have been deleted: from the device (with the number of files), or purged
 * from the trash (no count, mCount is 0).
 */
public class EndDeleting {

    public final int mCount;

    public EndDeleting() {
        this(0);
    }

    public EndDeleting(int count) {
        mCount = count;
    }
}
