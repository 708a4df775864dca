/*
 * Persists the single update transaction and the prompt bookkeeping in the apk_update
 * SharedPreferences file. Transaction access goes through the static LOCK: getCurrent, save,
 * clear, compareAndSet and update each read or write inside it. loadTransaction rebuilds the
 * transaction from the twelve KEYS, and write stores it in one commit. The prompt methods are
 * synchronized on the instance instead, and their two keys are outside KEYS, so clearing the
 * transaction leaves prompt history in place. Every write uses commit, which returns after the
 * change is stored.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.text.StringsKt;


import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateStateStore {

    public static final Companion Companion = new Companion(null);

    /**
     * Static, so every instance serialises transaction access on this one monitor; the
     * synchronized prompt methods lock on the instance, which is a separate monitor.
     */
    public static final Object LOCK = new Object();

    /**
     * removeAllKeys deletes exactly these keys; deferred_install_prompt and shown_prompts are not
     * among them.
     */
    public static final List<String> KEYS = CollectionsKt.listOf(new String[]{"version_code", "version_name", "download_url", "description", "channel_code", "state", "downloaded_bytes", "total_bytes", "worker_id", "install_session_id", "install_attempted", "last_error"});

    public final SharedPreferences prefs;

    public UpdateStateStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        this.prefs = context.getApplicationContext().getSharedPreferences("apk_update", 0);
    }


    public final void clear() {
        synchronized (LOCK) {
            removeAllKeys();
        }
    }

    /**
     * clear, compareAndSet and update call this under LOCK. All removals go into one editor, so
     * the transaction disappears in a single commit.
     */
    public void removeAllKeys() {
        SharedPreferences.Editor editorEdit = this.prefs.edit();
        Iterator it = KEYS.iterator();
        while (it.hasNext()) {
            editorEdit.remove((String) it.next());
        }
        editorEdit.commit();
    }

    public final ApkUpdateTransactionMutationResult compareAndSet(ApkUpdateTransaction expected, ApkUpdateTransaction newValue) {
        synchronized (LOCK) {
            ApkUpdateTransaction current = loadTransaction();
            // The write happens only when the stored value, or its absence, equals expected; a
            // null expected succeeds only when nothing is stored.
            if (!Intrinsics.areEqual(current, expected)) {
                return new ApkUpdateTransactionMutationResult(false, current);
            }

            // A null newValue clears every transaction key, and the result then carries null as
            // the new value.
            if (newValue == null) {
                removeAllKeys();
            } else {
                write(newValue);
            }

            return new ApkUpdateTransactionMutationResult(true, newValue);
        }
    }

    public final synchronized boolean isDeferredPromptDue(long versionCode, String localDate) {
        Intrinsics.checkNotNullParameter(localDate, "localDate");

        String savedKey = this.prefs.getString("deferred_install_prompt", null);


        // The prompt is due only when the saved key equals the key for this version and localDate;
        // a missing key or a key for another date or version is not due.
        return !UpdatePolicy.INSTANCE.isDeferredPromptStale(savedKey, versionCode, localDate);
    }

    public final synchronized boolean isPromptShown(long versionCode, String localDate) {
        Intrinsics.checkNotNullParameter(localDate, "localDate");

        Set<String> savedSet = this.prefs.getStringSet("shown_prompts", SetsKt.emptySet());
        if (savedSet == null) {
            savedSet = SetsKt.emptySet();
        }

        // Looks for promptKey(versionCode, localDate) in the saved set. A missing set reads as
        // empty, so nothing counts as shown.
        return !UpdatePolicy.INSTANCE.isPromptKeyUnshown(savedSet, versionCode, localDate);
    }

    public final ApkUpdateTransaction getCurrent() {
        synchronized (LOCK) {
            return loadTransaction();
        }
    }

    /**
     * Takes no lock itself; getCurrent, compareAndSet and update call it under LOCK.
     */
    public final ApkUpdateTransaction loadTransaction() {
        long versionCode = this.prefs.getLong("version_code", -1L);

        String downloadUrl = this.prefs.getString("download_url", null);

        // Without a positive version code and a non-blank URL, nothing counts as stored, so a
        // cleared record reads as null.
        if (versionCode <= 0 || downloadUrl == null || StringsKt.isBlank(downloadUrl)) {
            return null;
        }

        String savedStateName = this.prefs.getString("state", null);

        // Unknown or missing state names fall back to AVAILABLE.
        UpdateStatus state;
        try {
            String stateName = savedStateName;
            if (savedStateName == null) {
                stateName = "";
            }

            state = UpdateStatus.valueOf(stateName);

        } catch (Throwable error) {
            state = UpdateStatus.AVAILABLE;
        }

        String versionName = this.prefs.getString("version_name", "");
        if (versionName == null) {
            versionName = "";
        }

        String description = this.prefs.getString("description", "");
        if (description == null) {
            description = "";
        }

        String channelCode = this.prefs.getString("channel_code", "");
        if (channelCode == null) {
            channelCode = "";
        }

        // Missing counters default to 0, the install session to -1 and install_attempted to false;
        // worker_id and last_error stay null when absent.
        return new ApkUpdateTransaction(new UpdateCandidate(versionCode, versionName, downloadUrl, description, channelCode), state, this.prefs.getLong("downloaded_bytes", 0L), this.prefs.getLong("total_bytes", 0L), this.prefs.getString("worker_id", null), this.prefs.getInt("install_session_id", -1), this.prefs.getBoolean("install_attempted", false), this.prefs.getString("last_error", null));
    }

    public final synchronized void markDeferredPrompt(long versionCode, String localDate) {
        Intrinsics.checkNotNullParameter(localDate, "localDate");

        this.prefs.edit().putString("deferred_install_prompt", UpdatePolicy.INSTANCE.promptKey(versionCode, localDate)).commit();
    }

    public final synchronized void markPromptShown(long versionCode, String localDate) {
        Intrinsics.checkNotNullParameter(localDate, "localDate");
        String strPromptKey = UpdatePolicy.INSTANCE.promptKey(versionCode, localDate);

        Set<String> savedSet = this.prefs.getStringSet("shown_prompts", SetsKt.emptySet());
        if (savedSet == null) {
            savedSet = SetsKt.emptySet();
        }
        // The set from getStringSet is copied before adding, so the stored instance is not changed
        // in place.
        Set<String> updatedKeys = CollectionsKt.toMutableSet(savedSet);

        updatedKeys.add(strPromptKey);

        // Keep only 32 entries once the set grows past that.
        Set trimmedKeys = updatedKeys.size() > 32 ? CollectionsKt.toSet(CollectionsKt.takeLast(CollectionsKt.sorted(updatedKeys), 32)) : updatedKeys;

        // Once the set holds more than 32 keys, they are sorted as strings and the 32 largest are
        // kept; with 33 keys, the lexicographically smallest one is dropped.
        this.prefs.edit().putStringSet("shown_prompts", trimmedKeys).commit();
    }

    /**
     * A null value removes the key instead of storing null, so loadTransaction's null default
     * reads it back as null.
     */
    public final SharedPreferences.Editor putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        if (value == null) {
            SharedPreferences.Editor editorRemove = editor.remove(key);
            Intrinsics.checkNotNullExpressionValue(editorRemove, "remove(...)");
            return editorRemove;
        }
        SharedPreferences.Editor editorPutString = editor.putString(key, value);
        Intrinsics.checkNotNullExpressionValue(editorPutString, "putString(...)");
        return editorPutString;
    }

    public final void save(ApkUpdateTransaction transaction) {
        Intrinsics.checkNotNullParameter(transaction, "transaction");

        synchronized (LOCK) {
            write(transaction);
        }
    }

    /**
     * All fields go into one editor and one commit, so the stored record is replaced as a whole;
     * worker_id and last_error are removed when null.
     */
    public void write(ApkUpdateTransaction transaction) {
        SharedPreferences.Editor editorPutInt = this.prefs.edit()
                .putLong("version_code", transaction.getCandidate().getVersionCode())
                .putString("version_name", transaction.getCandidate().getDisplayVersionName())
                .putString("download_url", transaction.getCandidate().getDownloadUrl())
                .putString("description", transaction.getCandidate().getUpdateDescription())
                .putString("channel_code", transaction.getCandidate().getChannelCode())
                .putString("state", transaction.getState().name())
                .putLong("downloaded_bytes", transaction.getDownloadedBytes())
                .putLong("total_bytes", transaction.getTotalBytes());
        Intrinsics.checkNotNullExpressionValue(editorPutInt, "putLong(...)");

        SharedPreferences.Editor editorPutString = putOrRemove(editorPutInt, "worker_id", transaction.getWorkerId()).putInt("install_session_id", transaction.getInstallSessionId());

        SharedPreferences.Editor editorPutBoolean = editorPutString.putBoolean("install_attempted", transaction.getInstallAttempted());
        Intrinsics.checkNotNullExpressionValue(editorPutBoolean, "putBoolean(...)");

        putOrRemove(editorPutBoolean, "last_error", transaction.getLastError()).commit();
    }

    public final ApkUpdateTransactionMutationResult update(Function1 transform) {
        Intrinsics.checkNotNullParameter(transform, "transform");
        synchronized (LOCK) {
            ApkUpdateTransaction current = loadTransaction();

            // The transform receives null when nothing is stored and may return null to clear the
            // record.
            ApkUpdateTransaction invoke = (ApkUpdateTransaction) transform.invoke(current);

            // An equal result, including null for null, skips the write and reports no change
            // along with the current value.
            if (Intrinsics.areEqual(invoke, current)) {
                return new ApkUpdateTransactionMutationResult(false, current);
            }

            if (invoke == null) {
                removeAllKeys();
            } else {
                write(invoke);
            }

            return new ApkUpdateTransactionMutationResult(true, invoke);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
