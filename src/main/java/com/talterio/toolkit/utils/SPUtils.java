package com.talterio.toolkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings kept in the app's "spUtils" SharedPreferences file.
 */
public final class SPUtils {

    private static volatile SPUtils sInstance;
    private final SharedPreferences sp;

    private SPUtils(SharedPreferences sp) {
        this.sp = sp;
    }

    public static SPUtils getInstance() {
        if (sInstance == null) {
            synchronized (SPUtils.class) {
                if (sInstance == null) {
                    sInstance = new SPUtils(
                            Utils.getApp().getSharedPreferences("spUtils", Context.MODE_PRIVATE));
                }
            }
        }
        return sInstance;
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    /**
     * Written with commit, so the value is on disk when this returns.
     */
    public void put(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }
}
