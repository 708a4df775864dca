/*
 * Immutable record of one update attempt: the candidate, its status, download byte counts, worker
 * id, install session id, whether an install was tried, and the last error. It is never changed in
 * place; callers make a changed version through copy, or through copy$default with a bit mask.
 * equals and hashCode cover all eight fields, so two transactions match only when every field
 * matches, which nextActionFor in UpdateStatesKt relies on when it compares a submitted
 * transaction with the current one.
 */
package app.update;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ApkUpdateTransaction {
    public final UpdateCandidate candidate;
    public final UpdateStatus state;
    public final long downloadedBytes;
    public final long totalBytes;
    public final String workerId;
    /**
     * Set to -1 by the mask constructor when bit 32 is set.
     */
    public final int installSessionId;
    public final boolean installAttempted;
    public final String lastError;

    public ApkUpdateTransaction(UpdateCandidate candidate, UpdateStatus state, long downloadedBytes, long totalBytes, String workerId, int installSessionId, boolean installAttempted, String lastError) {
        Intrinsics.checkNotNullParameter(candidate, "candidate");
        Intrinsics.checkNotNullParameter(state, "state");
        this.candidate = candidate;
        this.state = state;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.workerId = workerId;
        this.installSessionId = installSessionId;
        this.installAttempted = installAttempted;
        this.lastError = lastError;
    }

    /**
     * Mask constructor: bits 4, 8, 16, 32, 64 and 128 replace the matching argument with a default
     * (0 bytes, 0 bytes, null worker, session -1, false, null error). Candidate and state have no
     * default bit, so callers must always supply them.
     */
    public ApkUpdateTransaction(UpdateCandidate candidate, UpdateStatus state, long downloadedBytes, long totalBytes, String workerId, int installSessionId, boolean installAttempted, String lastError, int mask, DefaultConstructorMarker marker) {
        this(candidate, state, (mask & 4) != 0 ? 0L : downloadedBytes, (mask & 8) != 0 ? 0L : totalBytes, (mask & 16) != 0 ? null : workerId, (mask & 32) != 0 ? -1 : installSessionId, (mask & 64) != 0 ? false : installAttempted, (mask & 128) != 0 ? null : lastError);
    }

    /**
     * Each set mask bit keeps the existing field and ignores the argument. For example, mask 61
     * (1+4+8+16+32) keeps the candidate, both byte counts, the worker id and the session id, and
     * takes the new state, installAttempted and lastError from the arguments.
     */
    public static ApkUpdateTransaction copy$default(ApkUpdateTransaction transaction, UpdateCandidate candidate, UpdateStatus state, long downloadedBytes, long totalBytes, String workerId, int installSessionId, boolean installAttempted, String lastError, int mask, Object ignored) {
        return transaction.copy((mask & 1) != 0 ? transaction.candidate : candidate, (mask & 2) != 0 ? transaction.state : state, (mask & 4) != 0 ? transaction.downloadedBytes : downloadedBytes, (mask & 8) != 0 ? transaction.totalBytes : totalBytes, (mask & 16) != 0 ? transaction.workerId : workerId, (mask & 32) != 0 ? transaction.installSessionId : installSessionId, (mask & 64) != 0 ? transaction.installAttempted : installAttempted, (mask & 128) != 0 ? transaction.lastError : lastError);
    }

    public final ApkUpdateTransaction copy(UpdateCandidate candidate, UpdateStatus state, long downloadedBytes, long totalBytes, String workerId, int installSessionId, boolean installAttempted, String lastError) {
        Intrinsics.checkNotNullParameter(candidate, "candidate");
        Intrinsics.checkNotNullParameter(state, "state");
        return new ApkUpdateTransaction(candidate, state, downloadedBytes, totalBytes, workerId, installSessionId, installAttempted, lastError);
    }

    public final UpdateCandidate getCandidate() {
        return this.candidate;
    }

    public final long getDownloadedBytes() {
        return this.downloadedBytes;
    }

    public final boolean getInstallAttempted() {
        return this.installAttempted;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ApkUpdateTransaction)) {
            return false;
        }
        ApkUpdateTransaction apkUpdateTransaction = (ApkUpdateTransaction) other;
        // Candidate equality is delegated to UpdateCandidate.equals; the nullable strings are
        // compared null-safely.
        return Intrinsics.areEqual(this.candidate, apkUpdateTransaction.candidate) && this.state == apkUpdateTransaction.state && this.downloadedBytes == apkUpdateTransaction.downloadedBytes && this.totalBytes == apkUpdateTransaction.totalBytes && Intrinsics.areEqual(this.workerId, apkUpdateTransaction.workerId) && this.installSessionId == apkUpdateTransaction.installSessionId && this.installAttempted == apkUpdateTransaction.installAttempted && Intrinsics.areEqual(this.lastError, apkUpdateTransaction.lastError);
    }

    public final int getInstallSessionId() {
        return this.installSessionId;
    }

    public final String getLastError() {
        return this.lastError;
    }

    public final UpdateStatus getState() {
        return this.state;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier chain in field order; null workerId and lastError each add 0,
        // which keeps the hash consistent with equals.
        int hashCode = ((((((this.candidate.hashCode() * 31) + this.state.hashCode()) * 31) + Long.hashCode(this.downloadedBytes)) * 31) + Long.hashCode(this.totalBytes)) * 31;
        String workerId = this.workerId;
        int partialHash = (((((hashCode + (workerId == null ? 0 : workerId.hashCode())) * 31) + Integer.hashCode(this.installSessionId)) * 31) + Boolean.hashCode(this.installAttempted)) * 31;
        String lastError = this.lastError;
        return partialHash + (lastError != null ? lastError.hashCode() : 0);
    }

    public final long getTotalBytes() {
        return this.totalBytes;
    }

    public final String getWorkerId() {
        return this.workerId;
    }

    @Override
    public String toString() {
        return "ApkUpdateTransaction(candidate=" + this.candidate + ", state=" + this.state + ", downloadedBytes=" + this.downloadedBytes + ", totalBytes=" + this.totalBytes + ", workerId=" + this.workerId + ", installSessionId=" + this.installSessionId + ", installAttempted=" + this.installAttempted + ", lastError=" + this.lastError + ")";
    }
}
