/*
 * Pure functions that turn PackageInstaller outcomes into transaction changes and error codes,
 * with no state of their own.
 */
package app.update;

public abstract class InstallStatus {

    /**
     * Maps the platform's PackageInstaller STATUS_FAILURE_* values, 2 through 7, to codes. Generic
     * failure (1) and anything unknown become INSTALL_NOT_COMPLETED.
     */
    public static final String describeFailure(int status) {
        switch (status) {
            case 2:
                return "INSTALL_BLOCKED";
            case 3:
                return "INSTALL_ABORTED";
            case 4:
                return "INSTALL_INVALID";
            case 5:
                return "INSTALL_CONFLICT";
            case 6:
                return "INSTALL_STORAGE";
            case 7:
                return "INSTALL_INCOMPATIBLE";
            default:
                return "INSTALL_NOT_COMPLETED";
        }
    }

    /**
     * Once commit has been called the session is kept; before that it is abandoned.
     */
    public static final StageAction resolveAction(boolean submitted) {
        return submitted ? StageAction.KEEP_INSTALLING : StageAction.ABANDON_UNCOMMITTED;
    }

    /**
     * Returns null when the stored transaction does not match the version and session in the
     * status, so stale broadcasts change nothing. Status -1, pending user action, becomes
     * WAITING_USER_ACTION. Status 0 becomes SUCCESS. Any other status returns to DOWNLOADED with
     * the described failure code.
     */
    public static final ApkUpdateTransaction applyInstallStatus(ApkUpdateTransaction existing, long targetVersionCode, int expectedSessionId, int status) {
        if (!UpdatePolicy.INSTANCE.matchesWorker(existing, targetVersionCode, expectedSessionId)) {
            return null;
        }
        if (existing == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (status == -1) {
            return ApkUpdateTransaction.copy$default(existing, null, UpdateStatus.WAITING_USER_ACTION, 0L, 0L, null, 0, true, null, 61, null);
        }
        if (status != 0) {
            return ApkUpdateTransaction.copy$default(existing, null, UpdateStatus.DOWNLOADED, 0L, 0L, null, -1, true, describeFailure(status), 29, null);
        }
        return ApkUpdateTransaction.copy$default(existing, null, UpdateStatus.SUCCESS, 0L, 0L, null, -1, true, null, 29, null);
    }
}
