package com.talterio.toolkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings kept in the app's "spUtils" SharedPreferences file.
 */
public final class SPUtils {

    private final SharedPreferences sp;

    private SPUtils(SharedPreferences sp) {
        this.sp = sp;
    }

    /**
     * The Context keeps one SharedPreferences per file, so each instance reads the same data.
     */
    public static SPUtils getInstance() {
        return new SPUtils(Utils.getApp().getSharedPreferences("spUtils", Context.MODE_PRIVATE));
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
