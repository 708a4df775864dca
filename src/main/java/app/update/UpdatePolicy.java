/*
 * Decision helpers for the update flow, with no state of their own. They cover offer gating,
 * transaction matching, the progress percentage and the per-date prompt keys that UpdateStateStore
 * stores and compares.
 */
package app.update;

import java.util.Set;

import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.Intrinsics;

public final class UpdatePolicy {

    public static final UpdatePolicy INSTANCE = new UpdatePolicy();

    public final boolean isAvailableFor(ApkUpdateTransaction current, ApkUpdateTransaction target) {
        Intrinsics.checkNotNullParameter(target, "expected");

        // True only when current exists, is AVAILABLE and equals target as a whole.
        return (current != null ? current.getState() : null) == UpdateStatus.AVAILABLE && Intrinsics.areEqual(current, target);
    }

    public final boolean matchesWorker(ApkUpdateTransaction current, long versionCode, int sessionId) {
        // A negative sessionId never matches, so the -1 that withWorkerId writes cannot pair a
        // worker with a transaction.
        return current != null && sessionId >= 0 && current.getCandidate().getVersionCode() == versionCode && current.getInstallSessionId() == sessionId;
    }

    public final Integer percentOf(long downloadedBytes, long totalBytes) {
        if (totalBytes <= 0) {
            return null;
        }

        // Downloaded bytes are first clamped to 0..total. 512 of 2048 gives 25, 3000 of 2048 gives
        // 100, and a total of 0 or less returns null.
        return RangesKt.coerceIn((int) (((double) RangesKt.coerceIn(downloadedBytes, 0L, totalBytes) / ((double) totalBytes)) * 100.0d), 0, 100);
    }

    public final String promptKey(long versionCode, String localDate) {
        Intrinsics.checkNotNullParameter(localDate, "localDate");
        // A key is localDate, a colon and the version code, so the same version gets a different
        // key for each localDate.
        return localDate + ":" + versionCode;
    }

    public final ApkUpdateTransaction withWorkerId(ApkUpdateTransaction transaction, String workerId) {
        Intrinsics.checkNotNullParameter(transaction, "transaction");

        return ApkUpdateTransaction.copy$default(transaction, null, UpdateStatus.DOWNLOADING, 0L, 0L, workerId, -1, false, null, 1, null);
    }

    public final boolean shouldOfferUpdate(long currentVersionCode, long candidateVersionCode, boolean needUpdate) {
        // An equal version code is never offered, even when needUpdate is true.
        return needUpdate && candidateVersionCode > currentVersionCode;
    }

    public final boolean isPromptKeyUnshown(Set shownPromptKeys, long versionCode, String localDate) {
        Intrinsics.checkNotNullParameter(shownPromptKeys, "shownPromptKeys");
        Intrinsics.checkNotNullParameter(localDate, "localDate");
        return !shownPromptKeys.contains(promptKey(versionCode, localDate));
    }

    public final boolean isDeferredPromptStale(String savedKey, long versionCode, String localDate) {
        Intrinsics.checkNotNullParameter(localDate, "localDate");
        // A null savedKey counts as stale.
        return !Intrinsics.areEqual(savedKey, promptKey(versionCode, localDate));
    }
}
