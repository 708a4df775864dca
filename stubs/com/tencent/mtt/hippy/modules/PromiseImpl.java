// Stand-in for the Hippy SDK (not served by any registry): the promise of one JS call; keeps what it was settled with.
package com.tencent.mtt.hippy.modules;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PromiseImpl implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile boolean rejected;
    private volatile Object value;

    @Override
    public void resolve(Object value) {
        settle(false, value);
    }

    @Override
    public void reject(Object error) {
        settle(true, error);
    }

    private synchronized void settle(boolean reject, Object v) {
        if (settled.getCount() == 0) {
            return; // a JS promise settles once
        }
        this.rejected = reject;
        this.value = v;
        settled.countDown();
    }

    public boolean isSettled() {
        return settled.getCount() == 0;
    }

    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return settled.await(timeout, unit);
    }

    public boolean isRejected() {
        return rejected;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return !isSettled() ? "pending" : (rejected ? "rejected: " : "resolved: ") + value;
    }
}
