/*
 * Stages a downloaded update APK into a PackageInstaller session and records each attempt in the
 * update transaction store. installTransaction checks the staged file and writes it into a new
 * session. It then moves the stored transaction from DOWNLOADED to INSTALLING with a
 * compare-and-set and commits with a broadcast PendingIntent that carries the target version code
 * and session id. If staging fails before the commit, the session is abandoned and the stored
 * transaction goes back to DOWNLOADED. The other methods cover opening the APK through
 * ACTION_VIEW, the unknown-sources permission, and checking whether a session still exists.
 */
package app.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.talterio.toolkit.utils.log.L;

import kotlin.Unit;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import tv.huan.mobile.xiaoyou.cast.update.ApkUpdateInstallReceiver;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;

public final class ApkInstaller {

    public static final Companion Companion = new Companion(null);

    public final Context appContext;

    public final ApkUpdateVerifier apkVerifier;

    /**
     * Obtained from the application context's package manager; it creates, opens, queries and
     * abandons sessions by integer id.
     */
    public final PackageInstaller packageInstaller;

    /**
     * Rooted at files/app-update inside the app's private storage; it yields the complete APK file
     * for a given version code.
     */
    public final UpdateFileStore stagingDirectory;

    public final UpdateStateStore transactionStore;

    /**
     * Every helper is built on the application context, so the installer holds no reference to the
     * Context it was given.
     */
    public ApkInstaller(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.appContext = context.getApplicationContext();
        PackageInstaller packageInstaller = this.appContext.getPackageManager().getPackageInstaller();
        Intrinsics.checkNotNullExpressionValue(packageInstaller, "getPackageInstaller(...)");
        this.packageInstaller = packageInstaller;
        Context context1 = this.appContext;
        Intrinsics.checkNotNullExpressionValue(context1, "appContext");
        this.transactionStore = new UpdateStateStore(context1);
        Context context2 = this.appContext;
        this.stagingDirectory = new UpdateFileStore(new File(context2.getFilesDir(), "app-update"));
        Context context3 = this.appContext;
        Intrinsics.checkNotNullExpressionValue(context3, "appContext");
        this.apkVerifier = new ApkUpdateVerifier(context3);
    }

    /**
     * Rolls the store back after a failed staging attempt, but only if the stored record still
     * belongs to this attempt. If it still equals the original transaction, it becomes DOWNLOADED
     * with INSTALL_STAGE_FAILED. If it is INSTALLING with the same version code and this attempt's
     * session id, it is rolled back the same way. Any other record was written by someone else and
     * is returned unchanged.
     */
    public static final ApkUpdateTransaction installTransaction$reconcileTransaction(ApkUpdateTransaction transaction, Ref.IntRef intRef, ApkUpdateTransaction current) {
        UpdateCandidate candidate;
        if (Intrinsics.areEqual(current, transaction)) {
            return ApkUpdateTransaction.copy$default(current, null, UpdateStatus.DOWNLOADED, 0L, 0L, null, 0, true, "INSTALL_STAGE_FAILED", 61, null);
        }
        // The session id is compared with intRef.element, which is still -1 when createSession
        // never returned.
        return (current == null || (candidate = current.getCandidate()) == null || candidate.getVersionCode() != transaction.getCandidate().getVersionCode() || current.getInstallSessionId() != intRef.element || current.getState() != UpdateStatus.INSTALLING) ? current : ApkUpdateTransaction.copy$default(current, null, UpdateStatus.DOWNLOADED, 0L, 0L, null, -1, true, "INSTALL_STAGE_FAILED", 29, null);
    }

    public final boolean canRequestInstall() {
        // canRequestPackageInstalls exists only from API 26; before that there is no per-app
        // check, so the answer is always true.
        return Build.VERSION.SDK_INT < 26 || this.appContext.getPackageManager().canRequestPackageInstalls();
    }

    public final InstallStageResult launchInstallViewer(Activity activity, File file) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(file, "apk");
        try {
            // The authority is the package name plus ".apkupdate.files". getUriForFile throws when
            // the file lies outside that provider's configured paths, which lands in the catch
            // below.
            Uri uriForFile = FileProvider.getUriForFile(this.appContext, this.appContext.getPackageName() + ".apkupdate.files", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            // Flag value 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the viewer read the
            // content URI.
            intent.addFlags(1);
            activity.startActivity(intent);
            L.logD("apk update compat ACTION_VIEW: STARTED");
            // Mask bit 2 makes the error code null, so this is a success with no error.
            return new InstallStageResult(true, null, 2, null);
        } catch (Throwable unused) {
            L.logW("apk update compat ACTION_VIEW: FAILED");
            // Any failure, including no activity handling the intent, is reported as a code rather
            // than thrown.
            return new InstallStageResult(false, "INSTALL_COMPAT_LAUNCH_FAILED");
        }
    }

    public final void openUnknownSourcesSettings(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // The package: URI opens this app's own entry in the per-app install-sources screen, which
        // exists from API 26.
        activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
    }

    public final int immutableFlag() {
        // FLAG_MUTABLE, so the installer can add its status extras; from API 31 a mutability flag
        // is required.
        return Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
    }

    /**
     * Returns MISSING for a negative id without asking the system, since -1 marks "no session".
     * Otherwise it returns PRESENT or MISSING depending on whether getSessionInfo finds the
     * session, and UNKNOWN if the query throws.
     */
    public final QualityTier sessionState(int sessionId) {
        Object result;
        if (sessionId < 0) {
            return QualityTier.MISSING;
        }
        try {
            result = this.packageInstaller.getSessionInfo(sessionId) == null ? QualityTier.MISSING : QualityTier.PRESENT;
        } catch (Throwable ignored) {
            result = QualityTier.UNKNOWN;
        }
        return (QualityTier) result;
    }

    public final InstallStageResult installTransaction(final ApkUpdateTransaction transaction) {
        Intrinsics.checkNotNullParameter(transaction, "transaction");
        // Only a DOWNLOADED transaction may be staged; anything else means another step already
        // moved it.
        if (transaction.getState() != UpdateStatus.DOWNLOADED) {
            return new InstallStageResult(false, "INSTALL_TRANSACTION_CHANGED");
        }
        File completeApkFile = this.stagingDirectory.getCompleteApkFile(transaction.getCandidate().getVersionCode());
        // The file is verified again against the candidate just before it is handed to the
        // installer. If verification fails without giving a code, APK_VERIFY_FAILED is used.
        ApkVerificationResult verification = this.apkVerifier.verify(completeApkFile, transaction.getCandidate());
        if (!verification.getIsValid()) {
            String errorCode = verification.getErrorCode();
            if (errorCode == null) {
                errorCode = "APK_VERIFY_FAILED";
            }
            return new InstallStageResult(false, errorCode);
        }
        // Holds the session id across the try blocks so the failure path can abandon and reconcile
        // it; -1 means no session was created.
        final Ref.IntRef intRef = new Ref.IntRef();
        intRef.element = -1;
        // Once true, a later exception no longer abandons the session, because the system may
        // already own the commit.
        boolean committed = false;
        try {
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionParams.setAppPackageName(this.appContext.getPackageName());
            if (Build.VERSION.SDK_INT >= 31) {
                // The system always shows a confirmation.
                sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            }
            // From here on the session exists and must be committed or abandoned on every path.
            intRef.element = this.packageInstaller.createSession(sessionParams);
            PackageInstaller.Session session = this.packageInstaller.openSession(intRef.element);
            boolean submitted;
            try {
                // The whole file is written as one entry named base.apk; its length is declared up
                // front so the session can size it.
                OutputStream outputStream = session.openWrite("base.apk", 0L, completeApkFile.length());
                try {
                    FileInputStream fileInputStream = new FileInputStream(completeApkFile);
                    try {
                        Intrinsics.checkNotNull(outputStream);
                        // The input stream is closed even if the copy fails, and the error is
                        // rethrown to the outer handlers.
                        ByteStreamsKt.copyTo(fileInputStream, outputStream, 8192);
                    } catch (Throwable copyError) {
                        CloseableKt.closeFinally(fileInputStream, copyError);
                        throw copyError;
                    }
                    CloseableKt.closeFinally(fileInputStream, null);
                    // fsync makes sure the bytes are persisted before the session is committed.
                    session.fsync(outputStream);
                } catch (Throwable writeError) {
                    CloseableKt.closeFinally(outputStream, writeError);
                    throw writeError;
                }
                CloseableKt.closeFinally(outputStream, null);
                ApkUpdateTransaction installing = ApkUpdateTransaction.copy$default(transaction, null, UpdateStatus.INSTALLING, 0L, 0L, null, intRef.element, true, null, 29, null);
                // The store moves to INSTALLING with the new session id only if it still holds
                // exactly the transaction read at entry. This happens before the commit, so the
                // stored record already holds the session id before the commit can report a
                // status.
                submitted = this.transactionStore.compareAndSet(transaction, installing).getApplied();
                if (submitted) {
                    // Keyed by version code and session id so the status broadcast can be matched
                    // to this attempt.
                    IntentSender sender = createStatusIntentSender(transaction.getCandidate().getVersionCode(), intRef.element);
                    // set before commit so that a failing commit still keeps the session
                    committed = true;
                    session.commit(sender);
                }
            } catch (Throwable sessionError) {
                CloseableKt.closeFinally(session, sessionError);
                throw sessionError;
            }
            CloseableKt.closeFinally(session, null);
            // Reached only when no exception escaped: either the commit was issued, or the
            // compare-and-set was refused.
            if (submitted) {
                return new InstallStageResult(true, null, 2, null);
            }
            try {
                // The store changed underneath us, so the written session is discarded and the
                // store is left as it is.
                this.packageInstaller.abandonSession(intRef.element);
            } catch (Throwable ignored) {
            }
            return new InstallStageResult(false, "INSTALL_TRANSACTION_CHANGED");
        } catch (Throwable unused) {
        }
        // Any exception lands here. A committed session is treated as still installing, and its
        // outcome is left to the status broadcast.
        if (InstallStatus.resolveAction(committed) == StageAction.KEEP_INSTALLING) {
            return new InstallStageResult(true, null, 2, null);
        }
        // A failure before createSession leaves the id at -1, so there is nothing to abandon.
        int sessionId = intRef.element;
        if (sessionId >= 0) {
            try {
                this.packageInstaller.abandonSession(sessionId);
            } catch (Throwable ignored) {
            }
        }
        // The rollback runs through update so it applies against the latest stored value, not the
        // one read at entry.
        this.transactionStore.update(current -> installTransaction$lambda$4$lambda$3$lambda$2(transaction, intRef, (ApkUpdateTransaction) current));
        return new InstallStageResult(false, "INSTALL_STAGE_FAILED");
    }

    public final IntentSender createStatusIntentSender(long targetVersionCode, int sessionId) {
        Context context = this.appContext;
        // An explicit component, so the status broadcast reaches only this app's install receiver.
        Intent intent = new Intent(this.appContext, (Class<?>) ApkUpdateInstallReceiver.class);
        intent.setAction("tv.huan.mobile.xiaoyou.cast.action.APK_UPDATE_INSTALL_STATUS");
        intent.putExtra("target_version_code", targetVersionCode);
        intent.putExtra("android.content.pm.extra.SESSION_ID", sessionId);
        // Using the session id as the request code gives each session its own PendingIntent.
        // FLAG_UPDATE_CURRENT, so a reused id gets fresh extras.
        IntentSender intentSender = PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()).getIntentSender();
        Intrinsics.checkNotNullExpressionValue(intentSender, "getIntentSender(...)");
        return intentSender;
    }

    /**
     * Adapter passed to the store's update; it forwards to the reconcile function.
     */
    public static ApkUpdateTransaction installTransaction$lambda$4$lambda$3$lambda$2(ApkUpdateTransaction transaction, Ref.IntRef intRef, ApkUpdateTransaction current) {
        return installTransaction$reconcileTransaction(transaction, intRef, current);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
