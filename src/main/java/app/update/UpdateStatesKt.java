/*
 * Pure decision helpers for the update flow. Each one maps the transaction state and outside
 * signals (WorkManager work state, install session presence, version codes) to an action enum or a
 * changed transaction, and no state is held between calls.
 */
package app.update;

import androidx.work.WorkInfo;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public abstract class UpdateStatesKt {

    public static final InstallRoute installModeOf(boolean compatMode) {
        return compatMode ? InstallRoute.COMPAT_ACTION_VIEW : InstallRoute.SESSION;
    }

    /**
     * The checks run in a fixed order. If the installed version has reached the candidate's, the
     * result is CLEAR_COMPLETED whatever the state: installed 10 against candidate 10 clears even
     * a failed transaction. After that, a persisted SUCCESS is kept, and only then does session
     * presence decide.
     */
    public static final ResultAction recoveryActionFor(UpdateStatus transactionState, QualityTier sessionPresence, long installedVersionCode, long candidateVersionCode) {
        Intrinsics.checkNotNullParameter(transactionState, "transactionState");
        Intrinsics.checkNotNullParameter(sessionPresence, "sessionPresence");
        if (installedVersionCode >= candidateVersionCode) {
            return ResultAction.CLEAR_COMPLETED;
        }
        if (transactionState == UpdateStatus.SUCCESS) {
            return ResultAction.KEEP_SUCCESS;
        }
        // An UNKNOWN session is treated like a PRESENT one, so the flow waits instead of restoring
        // the downloaded APK.
        switch (sessionPresence) {
            case PRESENT:
            case UNKNOWN:
                return ResultAction.WAIT_FOR_RESULT;
            case MISSING:
                return ResultAction.RESTORE_DOWNLOADED;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final RetryAction nextActionFor(ApkUpdateTransaction submittedTransaction, ApkUpdateTransaction current) {
        Intrinsics.checkNotNullParameter(submittedTransaction, "submittedTransaction");
        // A null current transaction never equals the submitted one, so it gives RECOVER_LATEST.
        return Intrinsics.areEqual(current, submittedTransaction) ? RetryAction.SHOW_PERSISTED_RETRY : RetryAction.RECOVER_LATEST;
    }

    public static final PromptAction progressActionFor(UpdateStatus transactionState, WorkInfo.State workState) {
        Intrinsics.checkNotNullParameter(transactionState, "transactionState");
        Intrinsics.checkNotNullParameter(workState, "workState");
        switch (workState) {
            case RUNNING:
            case ENQUEUED:
                // Running or queued work shows progress only while the transaction is DOWNLOADING.
                return transactionState == UpdateStatus.DOWNLOADING ? PromptAction.SHOW_PROGRESS : PromptAction.IGNORE;
            case SUCCEEDED:
            case FAILED:
            case CANCELLED:
                // Finished work of any outcome leads to recovery.
                return PromptAction.RECOVER;
            case BLOCKED:
                return PromptAction.IGNORE;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final ApkUpdateTransaction clearStaleInstallSession(ApkUpdateTransaction current, long versionCode, int sessionId) {
        if (current == null) {
            return null;
        }
        // The transaction is reset only when the version code, the session id and a
        // WAITING_USER_ACTION or INSTALLING state all match. Mask 61 keeps the candidate, byte
        // counts, worker id and session id, and sets DOWNLOADED, installAttempted true and the
        // missing-session error. Any other transaction is returned unchanged.
        return (current.getCandidate().getVersionCode() == versionCode && current.getInstallSessionId() == sessionId && (current.getState() == UpdateStatus.WAITING_USER_ACTION || current.getState() == UpdateStatus.INSTALLING)) ? ApkUpdateTransaction.copy$default(current, null, UpdateStatus.DOWNLOADED, 0L, 0L, null, 0, true, "INSTALL_SESSION_MISSING", 61, null) : current;
    }
}
