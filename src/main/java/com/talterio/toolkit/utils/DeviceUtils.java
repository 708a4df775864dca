package com.talterio.toolkit.utils;

import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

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

    /**
     * True when the build properties are those of an emulator image.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * A stable id of this device: the name-based UUID of its ANDROID_ID.
     */
    public static String getUniqueDeviceId() {
        String androidId = Settings.Secure.getString(Utils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
