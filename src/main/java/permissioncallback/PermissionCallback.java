package permissioncallback;

/**
 * Receives the grant results of one permission request, index for index with the names asked.
 */
public interface PermissionCallback {
    void onResult(int[] grantResults);
}
