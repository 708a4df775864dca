/*
 * Reads ANDROID_ID from Settings.Secure through the content resolver of the application returned
 * by Utils.getApp().
 */
package dradelor.bridge;

import android.provider.Settings;

import com.talterio.toolkit.utils.Utils;

public final class DeviceIdProvider {
    private DeviceIdProvider() {
    }

    /**
     * The device's id: its ANDROID_ID.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(Utils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
