/*
 * Checks whether the device reports one specific model and device-name pair.
 */
package app.media2;

import android.os.Build;

public abstract class DeviceQuirks {
    public static boolean isPdam10Op4() {
        return Build.MODEL.equals("PDAM10") && Build.DEVICE.equals("OP4AE7");
    }
}
