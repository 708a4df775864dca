/*
 * Applies package-installer status broadcasts to the stored APK update transaction and notifies
 * registered listeners when it changed. onReceive maps the status through
 * InstallStatus.applyInstallStatus inside UpdateStateStore.update. Single-element arrays carry
 * results out of the callbacks, because lambdas can only capture effectively final locals. A
 * pending-user-action status launches the system confirmation screen. If that screen is missing or
 * fails to start, reportInstallFailure rewrites the transaction to DOWNLOADED with an error code
 * before notifying.
 */
package tv.huan.mobile.xiaoyou.cast.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talterio.toolkit.utils.log.L;

import app.update.ApkUpdateTransaction;
import app.update.InstallStatus;
import app.update.ListenerRegistry;
import app.update.UpdateStateStore;
import app.update.UpdateStatus;

import java.util.Objects;

public final class ApkUpdateInstallReceiver extends BroadcastReceiver {

    /**
     * Reads the nested confirmation Intent: API 33 and later use the typed getParcelableExtra,
     * older releases the untyped form.
     */
    public final Intent getConfirmationIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
        }
        return (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
    }

    public final void reportInstallFailure(UpdateStateStore updateStateStore, long targetVersionCode, int sessionId, String error) {
        // Set from inside the update callback when the stored transaction was changed
        final boolean[] changed = new boolean[1];
        updateStateStore.update(existing -> reportInstallFailure$lambda$1(targetVersionCode, sessionId, error, changed, (ApkUpdateTransaction) existing));
        // Listeners are notified only when the callback replaced the transaction; an unmapped
        // failure leaves them untouched.
        if (changed[0]) {
            ListenerRegistry.INSTANCE.notifyListeners();
        }
    }

    public static final ApkUpdateTransaction reportInstallFailure$lambda$1(long targetVersionCode, int sessionId, String error, boolean[] changed, ApkUpdateTransaction apkUpdateTransaction) {
        // Maps the failure as status 1, the same value onReceive assumes when the STATUS extra is
        // absent.
        ApkUpdateTransaction mappedTransaction = InstallStatus.applyInstallStatus(apkUpdateTransaction, targetVersionCode, sessionId, 1);
        ApkUpdateTransaction applyDownloadedState;
        if (mappedTransaction != null) {
            // Builds a copy of the mapped transaction with status DOWNLOADED and the given error
            // text.
            applyDownloadedState = ApkUpdateTransaction.copy$default(mappedTransaction, null, UpdateStatus.DOWNLOADED, 0L, 0L, null, -1, true, error, 29, null);
        } else {
            applyDownloadedState = null;
        }
        if (applyDownloadedState == null) {
            // Returning the input unchanged keeps the stored transaction as it was when the status
            // does not apply to it.
            return apkUpdateTransaction;
        }
        changed[0] = true;
        return applyDownloadedState;
    }

    public static final ApkUpdateTransaction onReceive$lambda$1(long targetVersionCode, int sessionId, int status, ApkUpdateTransaction[] mapped, ApkUpdateTransaction apkUpdateTransaction) {
        ApkUpdateTransaction applyInstallStatus = InstallStatus.applyInstallStatus(apkUpdateTransaction, targetVersionCode, sessionId, status);
        // A null result means the status does not fit the stored transaction; the store gets the
        // original back and mapped stays null.
        if (applyInstallStatus != null) {
            mapped[0] = applyInstallStatus;
        } else {
            applyInstallStatus = apkUpdateTransaction;
        }
        return applyInstallStatus;
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), "tv.huan.mobile.xiaoyou.cast.action.APK_UPDATE_INSTALL_STATUS")) {
            // Missing extras fall back to -1 for the version code and session, and to 1 for the
            // status.
            final long targetVersionCode = intent.getLongExtra("target_version_code", -1L);
            final int sessionId = intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1);
            UpdateStateStore updateStateStore = new UpdateStateStore(context);
            final int status = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
            // Receives the transaction mapped inside the update callback, if any
            final ApkUpdateTransaction[] mapped = new ApkUpdateTransaction[1];
            updateStateStore.update(existing -> onReceive$lambda$1(targetVersionCode, sessionId, status, mapped, (ApkUpdateTransaction) existing));
            ApkUpdateTransaction apkUpdateTransaction = mapped[0];
            // Nothing is logged or notified when the status did not map onto the stored
            // transaction.
            if (apkUpdateTransaction != null) {
                StringBuilder sbAppend = new StringBuilder().append("apk update install status mapped: status=").append(status).append(" state=").append(apkUpdateTransaction.getState().name()).append(" error=");
                String lastError = apkUpdateTransaction.getLastError();
                L.logD(sbAppend.append(lastError == null ? "NONE" : lastError).toString());
                // -1 is PackageInstaller.STATUS_PENDING_USER_ACTION: the install waits for the
                // user, and the confirmation screen arrives in the EXTRA_INTENT extra.
                if (status == -1) {
                    Intent confirmationIntent = getConfirmationIntent(intent);
                    if (confirmationIntent == null) {
                        reportInstallFailure(updateStateStore, targetVersionCode, sessionId, "INSTALL_CONFIRMATION_MISSING");
                        return;
                    }
                    boolean started;
                    try {
                        // A receiver's Context is not an Activity, so the new-task flag is needed
                        // to start the confirmation activity from it.
                        confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirmationIntent);
                        started = true;
                    } catch (Throwable ignored) {
                        started = false;
                    }
                    if (!started) {
                        reportInstallFailure(updateStateStore, targetVersionCode, sessionId, "INSTALL_CONFIRMATION_FAILED");
                        return;
                    }
                    // The pending state was already stored by the update callback, so only a
                    // listener refresh is left.
                    ListenerRegistry.INSTANCE.notifyListeners();
                    return;
                }
                ListenerRegistry.INSTANCE.notifyListeners();
            }
        }
    }
}
