package com.talterio.toolkit.utils;

import android.provider.Settings;

import java.io.File;

public final class DeviceUtils {
    /**
     * Android directories where a su binary is installed on a rooted device.
     */
    private static final String[] SU_DIRS = {
            "/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/",
            "/vendor/bin/"
    };

    private DeviceUtils() {
    }

    /**
     * True when USB debugging is switched on in the developer options.
     */
    public static boolean isAdbEnabled() {
        return Settings.Global.getInt(Utils.getApp().getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) > 0;
    }

    /**
     * True when a su binary exists in one of the Android system directories.
     */
    public static boolean isDeviceRooted() {
        for (String dir : SU_DIRS) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
