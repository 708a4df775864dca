/*
 * Implements PermissionHelper.Host by forwarding status checks, permission requests and the
 * system's result callback to PermissionHelper's static methods, always passing this activity as
 * the host.
 */
package tv.huan.mobile.xiaoyou.cast.ui.common;

import permission.PermissionHelper;
import permissioncallback.PermissionCallback;

public class BasePermissionActivity extends BaseActivity implements PermissionHelper.Host {

    @Override
    public int[] getPermissionsStatus(String[] permissions) {
        return PermissionHelper.checkStatus(this, permissions);
    }

    @Override
    public void requestPermission(String[] permissions, PermissionCallback callback) {
        PermissionHelper.request(this, permissions, callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionHelper sees the result before the superclass handler runs.
        PermissionHelper.handleResult(this, requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
