/*
 * Keeps prebuilt Views in a SparseArray, one View per integer id. The one-argument release stores
 * a View under its own getId(). acquire returns the stored View without removing it, so it stays
 * pooled until remove or clear.
 */
package com.obvito.pool;

import android.util.SparseArray;
import android.view.View;

public class PreCreateViewPool extends BasePool<Integer, View> {

    private final SparseArray<View> mPools;

    private static final int DEFAULT_PRE_CREATE_POOL_SIZE = 32;

    public PreCreateViewPool() {
        mPools = new SparseArray<>(DEFAULT_PRE_CREATE_POOL_SIZE);
    }

    public PreCreateViewPool(int maxPoolSize) {
        // Initial capacity is never below 32: a maxPoolSize of 10 gives 32 and 50 gives 50. This
        // only presizes storage and limits nothing.
        mPools = new SparseArray<>(Math.max(DEFAULT_PRE_CREATE_POOL_SIZE, maxPoolSize));
    }

    public void clear() {
        mPools.clear();
    }

    public View acquire(Integer pid) {
        return mPools.get(pid);
    }

    public void release(View data) {
        release(data.getId(), data);
    }

    public void release(Integer pid, View data) {
        // A View already stored under the same id is replaced.
        mPools.put(pid, data);
    }

    public void remove(Integer pid) {
        mPools.remove(pid);
    }

}
