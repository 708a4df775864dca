/*
 * Pairs a failed Worker with the wall-clock time it may run again, so a DelayQueue releases it
 * only after the worker's retry interval.
 */
package com.talterio.toolkit.utils.worker;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

final class RetryWrapper implements Delayed {
    public final Worker task;
    public final long retryTime;

    public RetryWrapper(Worker task) {
        this.task = task;
        // Fixed at construction: an interval of 2000 ms set at time t gives t + 2000.
        this.retryTime = System.currentTimeMillis() + task.getRetryInterval();
    }

    @Override
    public long getDelay(TimeUnit unit) {
        long delay = retryTime - System.currentTimeMillis();
        // Clamped at zero so an overdue entry reports no delay rather than a negative one.
        return unit.convert(Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    public long getNextRetryTime() {
        return retryTime;
    }

    @Override
    public int compareTo(Delayed delayed) {
        if (delayed instanceof RetryWrapper) {
            return Long.compare(retryTime, ((RetryWrapper) delayed).retryTime);
        }
        return 0;
    }

    public Worker getTask() {
        return task;
    }
}
