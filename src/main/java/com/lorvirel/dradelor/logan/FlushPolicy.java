package com.lorvirel.dradelor.logan;

/**
 * Says whether a WRITE action flushes the log at once.
 */
public interface FlushPolicy {
    boolean shouldFlush();
}
