package permission;

import android.app.Activity;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import permissioncallback.PermissionCallback;

/**
 * Runtime permission checks and requests for a host activity; each request's callback gets the
 * results when the activity passes them back through handleResult.
 */
public final class PermissionHelper {

    /**
     * An activity that can check and request permissions for its content.
     */
    public interface Host {
        int[] getPermissionsStatus(String[] permissions);

        void requestPermission(String[] permissions, PermissionCallback callback);
    }

    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    private static int nextRequestCode = 0x2100;

    private PermissionHelper() {
    }

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for each permission, in order.
     */
    public static int[] checkStatus(Activity activity, String[] permissions) {
        int[] result = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            result[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
        }
        return result;
    }

    public static synchronized void request(Activity activity, String[] permissions, PermissionCallback callback) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Hands the results to the callback of that request code; other codes are ignored.
     */
    public static synchronized void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.get(requestCode);
        if (callback == null) {
            return;
        }
        pending.remove(requestCode);
        callback.onResult(grantResults);
    }
}
