/*
 * Runs the in-app APK update flow for one activity: it fetches a candidate, stores it as an
 * ApkUpdateTransaction in UpdateStateStore, downloads it through one unique WorkManager job,
 * verifies the APK and hands it to an installer. start() registers a listener and observes the
 * job, then recoverUpdate() reads the stored transaction and handleDownloadState dispatches on its
 * UpdateStatus to the check, download, verify, permission or install-result path. Most state
 * changes go through store.compareAndSet, and a step whose swap is not applied continues from
 * whatever the store now holds. Prompts are gated by isUiActive, and the started, recovering and
 * installAttempted flags are shared by all paths.
 */
package app.update

import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.update.UpdateStatesKt.clearStaleInstallSession
import app.update.UpdateStatesKt.installModeOf
import app.update.UpdateStatesKt.nextActionFor
import app.update.UpdateStatesKt.progressActionFor
import app.update.UpdateStatesKt.recoveryActionFor
import app.policy.ProgressNotifier
import com.talterio.toolkit.utils.log.L
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import tv.huan.mobile.xiaoyou.cast.ui.common.BaseCheckUserPolicyActivity
import tv.huan.mobile.xiaoyou.cast.update.ApkUpdateDownloadWorker

internal class ApkUpdateManager(private val activity: BaseCheckUserPolicyActivity) {
    private val store = UpdateStateStore(activity)
    private val fileCache = UpdateFileStore(File(activity.filesDir, "app-update"))
    private val installer = ApkUpdateVerifier(activity)
    private val permissionChecker = ApkInstaller(activity)
    private val progressTracker = UpdateNotifier(activity)
    private val workManager = WorkManager.getInstance(activity)
    private val progressNotifier = ProgressNotifier(activity)
    private val clock = ProgressTracker()
    /**
     * Kept as one reference so the same function object is passed to both addListener and
     * removeListener.
     */
    private val lifecycleCallback = ::checkOnResume
    /**
     * Set by start() and cleared by stopUpdates(); recovery, the work observer and every UI check
     * return early while it is false.
     */
    private var started = false

    // True while a recovery pass runs; further requests are counted and replayed afterwards.
    private var recovering = false
    /**
     * Guards the install block of downloadAndInstall; it is set before the first suspension there
     * and reset in its finally, so a second call arriving meanwhile skips installing.
     */
    private var installAttempted = false
    private var registered = false

    /**
     * Runs through lifecycleCallback once start() has added it to ListenerRegistry.
     */
    private fun checkOnResume() {
        if (started) recoverUpdate()
    }

    /**
     * Ignores work whose id differs from the stored workerId, such as a run replaced by a later
     * enqueue; progressActionFor maps the stored status and the work state to show progress,
     * recover or ignore.
     */
    private fun onUpdateListChanged(list: List<WorkInfo>) {
        if (!started) return
        val transaction = store.current ?: return
        val workInfo = list.firstOrNull { current -> current.id.toString() == transaction.workerId } ?: return
        when (progressActionFor(transaction.state, workInfo.state)) {
            PromptAction.SHOW_PROGRESS -> showProgress(transaction, workInfo)
            PromptAction.RECOVER -> recoverUpdate()
            PromptAction.IGNORE -> Unit
        }
    }

    fun stopUpdates() {
        // Cleared first so coroutines still running see isUiActive() and recoverUpdate() turn
        // inert; the LiveData observer stays attached, but onUpdateListChanged returns at once.
        started = false
        if (registered) {
            ListenerRegistry.INSTANCE.removeListener(lifecycleCallback)
            registered = false
        }
        progressNotifier.dismiss()
    }

    fun recoverIfActive() {
        if (started) recoverUpdate()
    }

    /**
     * The cancel result is awaited with a blocking get(), so callers run this on Dispatchers.IO; a
     * failed cancel is swallowed and the files, stored state and notification are still cleared.
     */
    fun clearUpdateState() {
        runCatching { workManager.cancelUniqueWork("apk-update-download").result.get() }
        fileCache.clearDirectory()
        store.clear()
        progressTracker.cancelNotification()
    }

    fun scheduleDownload(transaction: ApkUpdateTransaction) {
        // Only the expected channel code is downloaded; any other value just logs and leaves the
        // store unchanged.
        if (transaction.candidate.channelCode.trim() != "yingyongbao") {
            L.logW("apk update download ignored: CHANNEL_MISMATCH")
            return
        }
        // The worker needs a connected network, retries with exponential backoff starting at 10000
        // ms (then about 20 s, 40 s), and receives the target version code as input.
        val request = OneTimeWorkRequest.Builder(ApkUpdateDownloadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS)
            .setInputData(Data.Builder().put("target_version_code", transaction.candidate.versionCode).build())
            .build()
        // The request id is stored before enqueueing so onUpdateListChanged and resolveDownload,
        // which match work by workerId, recognise this run.
        val scheduled = UpdatePolicy.INSTANCE.withWorkerId(transaction, request.id.toString())
        store.save(scheduled)
        progressTracker.cancelNotification()
        if (isUiActive()) progressNotifier.showProgress(scheduled.candidate, 0L, 0L)
        runCatching {
            // REPLACE cancels any earlier download under the same unique name, so only the run
            // just recorded can report progress.
            workManager.enqueueUniqueWork("apk-update-download", ExistingWorkPolicy.REPLACE, request)
        }.onFailure {
            // If enqueueing throws, the transaction is stored as FAILED with
            // DOWNLOAD_SCHEDULE_FAILED, keeping its byte counts and worker id, and the failure
            // prompt offers a retry.
            val failed = scheduled.copy(scheduled.candidate, UpdateStatus.FAILED, scheduled.downloadedBytes, scheduled.totalBytes, scheduled.workerId, scheduled.installSessionId, scheduled.installAttempted, "DOWNLOAD_SCHEDULE_FAILED")
            store.save(failed)
            showFailure(failed)
        }
    }

    fun downloadOrRedownload(transaction: ApkUpdateTransaction) {
        // Only checks that the complete file exists; checkDownloadState then re-verifies it and
        // schedules a new download when verification fails.
        if (fileCache.getCompleteApkFile(transaction.candidate.versionCode).isFile) {
            progressNotifier.showReady(transaction.candidate)
            activity.lifecycleScope.launch { checkDownloadState(transaction) }
        } else {
            scheduleDownload(transaction)
        }
    }

    fun checkVersionMismatch(verification: ApkVerificationResult) {
        // Only logs; a display-name mismatch does not block installing.
        if (verification.displayNameMismatch) {
            L.logW("apk update display version differs from archive version")
        }
    }

    fun showProgress(transaction: ApkUpdateTransaction, workInfo: WorkInfo) {
        if (!isUiActive()) return
        // While the transaction is marked DOWNLOAD_RETRY, progress is shown as 0 of 0 instead of
        // the worker's counts.
        if (transaction.lastError == "DOWNLOAD_RETRY") {
            progressNotifier.showProgress(transaction.candidate, 0L, 0L)
            return
        }
        // The worker publishes its byte counts as progress data, which may lack the keys, and then 0 is used. maxOf keeps the shown progress from
        // going backwards: stored 4096 with worker 2048 shows 4096.
        val workDownloaded = if (workInfo.progress.keyValueMap.containsKey("downloaded_bytes")) {
            workInfo.progress.getLong("downloaded_bytes", 0L)
        } else {
            0L
        }
        val workTotal = if (workInfo.progress.keyValueMap.containsKey("total_bytes")) {
            workInfo.progress.getLong("total_bytes", 0L)
        } else {
            0L
        }
        progressNotifier.showProgress(
            transaction.candidate,
            maxOf(transaction.downloadedBytes, workDownloaded),
            maxOf(transaction.totalBytes, workTotal),
        )
    }

    /**
     * The first callback reloads the stored transaction and installs it through
     * startRefreshCoroutine; the second records today for this version through markDeferredPrompt.
     */
    fun showInstallPrompt(transaction: ApkUpdateTransaction) {
        if (!isUiActive()) return
        // Returns without a prompt whenever store.isDeferredPromptDue reports true for this
        // version and today's date.
        if (store.isDeferredPromptDue(transaction.candidate.versionCode, todayDate)) return
        progressNotifier.showInstallPrompt(transaction.candidate, ::startRefreshCoroutine) { markPendingInstall(transaction) }
    }

    private fun markPendingInstall(transaction: ApkUpdateTransaction) {
        store.markDeferredPrompt(transaction.candidate.versionCode, todayDate)
    }

    private fun startRefreshCoroutine() {
        with(activity) {
            lifecycleScope.launch { loadAndApply() }
        }
    }

    /**
     * Reads the store again instead of reusing the transaction the prompt was built from, since
     * the state may have changed while it was open; passing true as alreadyCheckedPermission
     * steers installModeOf.
     */
    private suspend fun loadAndApply() {
        val saved = withContext(Dispatchers.IO) { store.current }
        // When nothing is saved, the progress prompt is dismissed before recovery runs.
        if (saved == null) {
            progressNotifier.dismiss()
            recoverUpdate()
        } else {
            downloadAndInstall(saved, true)
        }
    }

    /**
     * Shows at most one update prompt per version per day; the mark is written before showing, so
     * a second call on the same day finds it already set.
     */
    fun showUpdatePrompt(transaction: ApkUpdateTransaction) {
        if (!isUiActive()) return
        val today = todayDate
        if (!store.isPromptShown(transaction.candidate.versionCode, today)) {
            store.markPromptShown(transaction.candidate.versionCode, today)
            progressNotifier.showUpdatePrompt(transaction.candidate, { downloadOrRedownload(transaction) }, {})
        }
    }

    fun showFailure(transaction: ApkUpdateTransaction) {
        if (!isUiActive()) return
        progressNotifier.showFailure(transaction.candidate, { downloadOrRedownload(transaction) }, {})
    }

    /**
     * Replaces the stored transaction only when UpdatePolicy.isAvailableFor accepts the stored one
     * against current; then current's version files are deleted and next is saved, or the store is
     * cleared when next is null. Returns whether anything changed.
     */
    fun applyDownloadState(current: ApkUpdateTransaction, next: ApkUpdateTransaction?): Boolean {
        val stored = store.current
        if (!UpdatePolicy.INSTANCE.isAvailableFor(stored, current)) return false
        fileCache.deleteVersionFiles(current.candidate.versionCode)
        if (next == null) store.clear() else store.save(next)
        return true
    }

    private fun commitHandler(previous: ApkUpdateTransaction?, transaction: ApkUpdateTransaction): Boolean {
        // With no previous transaction, the new one is stored only when none is saved yet; the
        // result tells whether it was stored.
        if (previous == null) {
            return if (store.current == null) {
                store.save(transaction)
                true
            } else {
                false
            }
        }
        return applyDownloadState(previous, transaction)
    }

    /**
     * A failed fetch is logged with the ApkUpdateException reason or CHECK_FAILED and leaves
     * stored state alone; a missing or wrong-channel candidate discards previous; otherwise a
     * fresh AVAILABLE transaction is committed and prompted.
     */
    suspend fun checkForUpdate(previous: ApkUpdateTransaction? = null) {
        // The installed version code goes to the API client, which uses it to decide whether a
        // newer candidate exists.
        val installedCode = withContext(Dispatchers.IO) { installedVersionCode }
        val result = withContext(Dispatchers.IO) {
            runCatching { UpdateApiClient(activity).fetchCandidate(installedCode) }
        }
        result.exceptionOrNull()?.let { error ->
            val code = (error as? ApkUpdateException)?.reason ?: "CHECK_FAILED"
            L.logW("apk update check failed: $code")
            return
        }
        val candidate = result.getOrNull()
        if (candidate == null) {
            if (previous != null) withContext(Dispatchers.IO) { applyDownloadState(previous, null) }
            return
        }
        if (candidate.channelCode.trim() != "yingyongbao") {
            L.logW("apk update ignored: CHANNEL_MISMATCH")
            if (previous != null) withContext(Dispatchers.IO) { applyDownloadState(previous, null) }
            return
        }
        // A new transaction starts with zero bytes, no worker id, installSessionId -1,
        // installAttempted false and no error.
        val transaction = ApkUpdateTransaction(candidate, UpdateStatus.AVAILABLE, 0L, 0L, null, -1, false, null)
        val saved = withContext(Dispatchers.IO) { commitHandler(previous, transaction) }
        if (saved) {
            showUpdatePrompt(transaction)
        }
    }

    /**
     * Re-checks with the stored transaction as previous only when the UI is resumed and no prompt
     * was shown today for that version; otherwise an AVAILABLE transaction stays silent.
     */
    suspend fun checkForUpdateIfDue(current: ApkUpdateTransaction) {
        if (!isUiActive()) return
        val today = todayDate
        if (!store.isPromptShown(current.candidate.versionCode, today)) checkForUpdate(current)
    }

    /**
     * Handles two states: WAITING_PERMISSION after the user returns from settings, and DOWNLOADED,
     * which is verified and installed. Any other state leads to recovery; DOWNLOADED with an
     * inactive UI or an install already in progress does nothing.
     */
    suspend fun downloadAndInstall(
        transaction: ApkUpdateTransaction,
        alreadyCheckedPermission: Boolean = false,
    ) {
        if (transaction.state == UpdateStatus.WAITING_PERMISSION && isUiActive()) {
            // Permission still missing: settings are opened again; if that throws, the state goes
            // back to DOWNLOADED with INSTALL_PERMISSION_SETTINGS_FAILED and session -1, and the
            // install prompt is shown.
            if (!permissionChecker.canRequestInstall()) {
                runCatching { permissionChecker.openUnknownSourcesSettings(activity) }.onFailure {
                    val failed = transaction.copy(transaction.candidate, UpdateStatus.DOWNLOADED, transaction.downloadedBytes, transaction.totalBytes, transaction.workerId, -1, transaction.installAttempted, "INSTALL_PERMISSION_SETTINGS_FAILED")
                    val result = withContext(Dispatchers.IO) { store.compareAndSet(transaction, failed) }
                    if (result.applied) showInstallPrompt(failed) else recoverUpdate()
                    return
                }
                return
            }
            // Permission now granted: the error and session are cleared and the call repeats with
            // the DOWNLOADED copy, which reaches the install block; a swap that is not applied
            // means another writer changed the state, so recovery runs instead.
            val cleared = transaction.copy(transaction.candidate, UpdateStatus.DOWNLOADED, transaction.downloadedBytes, transaction.totalBytes, transaction.workerId, -1, transaction.installAttempted, null)
            val result = withContext(Dispatchers.IO) { store.compareAndSet(transaction, cleared) }
            if (result.applied) downloadAndInstall(cleared) else recoverUpdate()
            return
        }
        if (!installAttempted && isUiActive() && transaction.state == UpdateStatus.DOWNLOADED) {
            installAttempted = true
            // Recovery is requested only from the finally block, after installAttempted has been
            // reset.
            var restartRecovery = false
            try {
                val completeFile = fileCache.getCompleteApkFile(transaction.candidate.versionCode)
                val verification = withContext(Dispatchers.IO) {
                    installer.verify(completeFile, transaction.candidate)
                }
                if (!verification.isValid) {
                    // A file that fails verification is stored as FAILED with zero bytes and the
                    // verifier's error code, or APK_VERIFY_FAILED; the files are deleted in the
                    // same IO block, and only if the swap was applied.
                    val failed = transaction.copy(transaction.candidate, UpdateStatus.FAILED, 0L, 0L, transaction.workerId, transaction.installSessionId, transaction.installAttempted, verification.errorCode ?: "APK_VERIFY_FAILED")
                    val result = withContext(Dispatchers.IO) {
                        store.compareAndSet(transaction, failed).also { saved ->
                            if (saved.applied) fileCache.deleteVersionFiles(transaction.candidate.versionCode)
                        }
                    }
                    if (result.applied) showFailure(failed) else restartRecovery = true
                } else {
                    checkVersionMismatch(verification)
                    progressNotifier.showReady(transaction.candidate)
                    if (!permissionChecker.canRequestInstall()) {
                        // installAttempted is stored as true here, so later passes through
                        // prepareDownload show a prompt instead of starting an install on their
                        // own.
                        val waiting = transaction.copy(transaction.candidate, UpdateStatus.WAITING_PERMISSION, transaction.downloadedBytes, transaction.totalBytes, transaction.workerId, transaction.installSessionId, true, null)
                        val result = withContext(Dispatchers.IO) { store.compareAndSet(transaction, waiting) }
                        if (result.applied) {
                            runCatching { permissionChecker.openUnknownSourcesSettings(activity) }.onFailure {
                                val failed = waiting.copy(waiting.candidate, UpdateStatus.DOWNLOADED, waiting.downloadedBytes, waiting.totalBytes, waiting.workerId, waiting.installSessionId, waiting.installAttempted, "INSTALL_PERMISSION_SETTINGS_FAILED")
                                val saved = withContext(Dispatchers.IO) { store.compareAndSet(waiting, failed) }
                                if (saved.applied) showInstallPrompt(failed) else restartRecovery = true
                            }
                        } else {
                            restartRecovery = true
                        }
                    } else {
                        // The count is read before the install call, so a submitted install hands
                        // raisePeakTo the value from before any requests counted while installing.
                        val beforeInstall = clock.count
                        // SESSION installs through permissionChecker on Dispatchers.IO;
                        // COMPAT_ACTION_VIEW launches a viewer with the activity and the complete
                        // file.
                        val mode = installModeOf(alreadyCheckedPermission)
                        L.logD("apk update install route: ${mode.name}")
                        val install = when (mode) {
                            InstallRoute.SESSION -> withContext(Dispatchers.IO) {
                                permissionChecker.installTransaction(transaction)
                            }
                            InstallRoute.COMPAT_ACTION_VIEW -> permissionChecker.launchInstallViewer(
                                activity,
                                completeFile,
                            )
                        }
                        if (install.submitted) {
                            clock.raisePeakTo(beforeInstall)
                        } else {
                            // Not submitted: nextActionFor compares the transaction with the
                            // stored one; SHOW_PERSISTED_RETRY expects a non-null stored value,
                            // which checkNotNull asserts.
                            val saved = withContext(Dispatchers.IO) { store.current }
                            when (nextActionFor(transaction, saved)) {
                                RetryAction.SHOW_PERSISTED_RETRY -> showInstallPrompt(checkNotNull(saved))
                                RetryAction.RECOVER_LATEST -> {
                                    if (saved == null) progressNotifier.dismiss()
                                    restartRecovery = true
                                }
                            }
                        }
                    }
                }
            } finally {
                installAttempted = false
                if (restartRecovery) recoverUpdate()
            }
            return
        }
        // Reached for every state except DOWNLOADED, including WAITING_PERMISSION while the UI is
        // not resumed.
        if (transaction.state != UpdateStatus.DOWNLOADED) recoverUpdate()
    }

    /**
     * Verifies a stored DOWNLOADED file; on success both byte counts become the file length, so a
     * 5242880-byte APK gives downloadedBytes = totalBytes = 5242880.
     */
    suspend fun prepareDownload(transaction: ApkUpdateTransaction) {
        val completeFile = fileCache.getCompleteApkFile(transaction.candidate.versionCode)
        val verification = withContext(Dispatchers.IO) {
            installer.verify(completeFile, transaction.candidate)
        }
        if (verification.isValid) {
            val prepared = transaction.copy(transaction.candidate, UpdateStatus.DOWNLOADED, completeFile.length(), completeFile.length(), transaction.workerId, transaction.installSessionId, transaction.installAttempted, null)
            val result = withContext(Dispatchers.IO) { store.compareAndSet(transaction, prepared) }
            if (result.applied) {
                checkVersionMismatch(verification)
                // An install starts on its own only once per transaction and only in the
                // foreground; after one attempt, or while inactive, it goes through
                // showInstallPrompt, which itself returns unless the UI is resumed.
                if (prepared.installAttempted || !isUiActive()) showInstallPrompt(prepared) else downloadAndInstall(prepared)
            } else {
                // The swap lost to another writer, so the state now stored is handled instead.
                handleDownloadResult(result.transaction)
            }
        } else {
            val failed = transaction.copy(transaction.candidate, UpdateStatus.FAILED, 0L, 0L, transaction.workerId, transaction.installSessionId, transaction.installAttempted, verification.errorCode ?: "APK_VERIFY_FAILED")
            val result = withContext(Dispatchers.IO) {
                store.compareAndSet(transaction, failed).also { saved ->
                    if (saved.applied) fileCache.deleteVersionFiles(transaction.candidate.versionCode)
                }
            }
            if (result.applied) {
                showFailure(failed)
            } else {
                handleDownloadResult(result.transaction)
            }
        }
    }

    /**
     * A null result means the store was emptied, so recovery begins again with an update check.
     */
    suspend fun handleDownloadResult(current: ApkUpdateTransaction?) {
        if (current == null) {
            recoverUpdate()
            return
        }
        handleDownloadState(current)
    }

    /**
     * Dispatches on the stored status; WAITING_USER_ACTION, INSTALLING and SUCCESS all depend on
     * the installer session and the installed version, so they share handleScheduled.
     */
    suspend fun handleDownloadState(current: ApkUpdateTransaction) {
        when (current.state) {
            UpdateStatus.AVAILABLE -> checkForUpdateIfDue(current)
            UpdateStatus.DOWNLOADING -> resolveDownload(current)
            UpdateStatus.DOWNLOADED -> prepareDownload(current)
            UpdateStatus.WAITING_PERMISSION -> {
                // Permission granted while waiting: the session is reset to -1 and the install
                // proceeds; without permission only the prompt is shown.
                if (permissionChecker.canRequestInstall()) {
                    val cleared = current.copy(current.candidate, UpdateStatus.DOWNLOADED, current.downloadedBytes, current.totalBytes, current.workerId, -1, current.installAttempted, null)
                    val result = withContext(Dispatchers.IO) { store.compareAndSet(current, cleared) }
                    if (result.applied) downloadAndInstall(cleared) else handleDownloadResult(result.transaction)
                } else {
                    showInstallPrompt(current)
                }
            }
            UpdateStatus.WAITING_USER_ACTION, UpdateStatus.INSTALLING, UpdateStatus.SUCCESS -> handleScheduled(current)
            UpdateStatus.FAILED -> showFailure(current)
        }
    }

    /**
     * Used when a complete file already exists: an invalid file is deleted and downloaded again,
     * while a valid one removes the partial file and is installed.
     */
    suspend fun checkDownloadState(transaction: ApkUpdateTransaction) {
        val completeFile = fileCache.getCompleteApkFile(transaction.candidate.versionCode)
        val verification = withContext(Dispatchers.IO) {
            installer.verify(completeFile, transaction.candidate)
        }
        if (!verification.isValid) {
            withContext(Dispatchers.IO) { fileCache.deleteVersionFiles(transaction.candidate.versionCode) }
            scheduleDownload(transaction)
        } else {
            checkVersionMismatch(verification)
            withContext(Dispatchers.IO) { fileCache.getPartialApkFile(transaction.candidate.versionCode).delete() }
            // Saved without compareAndSet and with installAttempted false, so downloadAndInstall
            // starts a new install attempt whatever was stored before.
            val prepared = transaction.copy(transaction.candidate, UpdateStatus.DOWNLOADED, completeFile.length(), completeFile.length(), transaction.workerId, transaction.installSessionId, false, null)
            withContext(Dispatchers.IO) { store.save(prepared) }
            downloadAndInstall(prepared)
        }
    }

    suspend fun resolveDownload(transaction: ApkUpdateTransaction) {
        val workerId = transaction.workerId
        val workInfos = withContext(Dispatchers.IO) {
            // Blocking get(), hence Dispatchers.IO.
            workManager.getWorkInfosForUniqueWork("apk-update-download").get()
        }
        val workInfo = workInfos.firstOrNull { current -> current.id.toString() == workerId }
        when (workInfo?.state) {
            // No matching work (the id differs or the record has gone) or a cancelled run both
            // lead to a new download.
            null, WorkInfo.State.CANCELLED -> scheduleDownload(transaction)
            WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> {
                if (workInfo != null) showProgress(transaction, workInfo)
            }
            WorkInfo.State.FAILED -> {
                // An already stored FAILED transaction is shown as is, keeping its error code;
                // otherwise DOWNLOAD_FAILED is stored with zero bytes.
                val failed = store.current?.takeIf { current -> current.state == UpdateStatus.FAILED }
                    ?: transaction.copy(transaction.candidate, UpdateStatus.FAILED, 0L, 0L, transaction.workerId, transaction.installSessionId, transaction.installAttempted, "DOWNLOAD_FAILED").also(store::save)
                showFailure(failed)
            }
            // On success the store is read again and its current state dispatched; nothing happens
            // when it is empty.
            WorkInfo.State.SUCCEEDED -> withContext(Dispatchers.IO) { store.current }?.let { current ->
                handleDownloadState(current)
            }
        }
    }

    /**
     * Reads the installed version code and the installer session state on Dispatchers.IO;
     * recoveryActionFor turns these, the stored status and the candidate version into one of four
     * actions.
     */
    suspend fun handleScheduled(transaction: ApkUpdateTransaction) {
        val installedCode = withContext(Dispatchers.IO) { installedVersionCode }
        val session = withContext(Dispatchers.IO) { permissionChecker.sessionState(transaction.installSessionId) }
        when (recoveryActionFor(transaction.state, session, installedCode, transaction.candidate.versionCode)) {
            ResultAction.CLEAR_COMPLETED -> {
                withContext(Dispatchers.IO) { clearUpdateState() }
                progressNotifier.dismiss()
            }
            ResultAction.WAIT_FOR_RESULT -> if (isUiActive()) progressNotifier.showReady(transaction.candidate)
            // clearStaleInstallSession runs inside store.update; recovered is set only when it
            // changed the value, and then the install prompt is shown; otherwise whatever the
            // update left stored is dispatched again.
            ResultAction.RESTORE_DOWNLOADED -> {
                var recovered: ApkUpdateTransaction? = null
                val result = withContext(Dispatchers.IO) {
                    store.update { current ->
                        clearStaleInstallSession(current as ApkUpdateTransaction?, transaction.candidate.versionCode, transaction.installSessionId)
                            .also { if (it != current) recovered = it }
                    }
                }
                recovered?.let {
                    showInstallPrompt(it)
                    return
                }
                handleDownloadResult(result.transaction)
            }
            ResultAction.KEEP_SUCCESS -> progressNotifier.dismiss()
        }
    }

    /**
     * Allows one pass at a time; calls during a pass only increment the tracker, and the finally
     * block replays once when raisePeakToCount reports true.
     */
    private fun recoverUpdate() {
        if (!started) return
        if (recovering) {
            clock.increment()
            return
        }
        recovering = true
        activity.lifecycleScope.launch {
            try {
                val transaction = withContext(Dispatchers.IO) { currentUpdate }
                if (transaction == null) checkForUpdate() else handleDownloadState(transaction)
            } catch (error: CancellationException) {
                // Rethrown so cancelling lifecycleScope stops the pass normally; any other error
                // is only logged with a fixed code, and the flags are still reset.
                throw error
            } catch (error: Throwable) {
                L.logW("apk update recovery failed: RECOVERY_FAILED")
            } finally {
                recovering = false
                // Run once more if requests arrived while this pass was running.
                if (clock.raisePeakToCount()) recoverUpdate()
            }
        }
    }

    private fun observeWork() {
        // Observed with the activity as lifecycle owner, so updates arrive only while it is at
        // least started and the observer is removed when it is destroyed.
        workManager.getWorkInfosForUniqueWorkLiveData("apk-update-download").observe(activity, ::onUpdateListChanged)
    }

    /**
     * Repeated calls are ignored. Nothing starts unless UpdateChannel.INSTANCE.isEnabled.
     */
    fun start() {
        if (!started && UpdateChannel.INSTANCE.isEnabled) {
            started = true
            ListenerRegistry.INSTANCE.addListener(lifecycleCallback)
            registered = true
            observeWork()
            recoverUpdate()
        }
    }

    private val installedVersionCode: Long
        get() {
            // When the package lookup fails, a fixed fallback code is returned instead.
            val info = runCatching {
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            }.getOrNull() ?: return 211L
            // longVersionCode exists only from API 28; older devices use the int versionCode
            // widened to Long.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        }

    /**
     * Key for the once-per-day prompt records; it uses the device's default time zone, and
     * Locale.US keeps the digits ASCII.
     */
    private val todayDate: String
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Discards stored state for another channel or for a version already installed, so installed
     * 120 against candidate 120 clears everything and returns null; clearUpdateState blocks, so
     * this is read on Dispatchers.IO.
     */
    private val currentUpdate: ApkUpdateTransaction?
        get() {
            val transaction = store.current ?: return null
            if (transaction.candidate.channelCode.trim() != "yingyongbao") {
                L.logW("apk update state ignored: CHANNEL_MISMATCH")
                clearUpdateState()
                return null
            }
            if (installedVersionCode >= transaction.candidate.versionCode) {
                clearUpdateState()
                return null
            }
            return transaction
        }

    /**
     * Prompts and automatic installs need the activity resumed and not finishing or destroyed;
     * paused or backgrounded states return false.
     */
    private fun isUiActive(): Boolean =
        started &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
}
