/*
 * Downloads the update APK for the stored transaction whose candidate version code matches the
 * worker input, then promotes and verifies the file before marking the transaction downloaded. If
 * a complete file from an earlier run verifies, it is reused and no request is made. Otherwise
 * bytes stream into a partial file, which is promoted to the complete file and checked by
 * ApkUpdateVerifier. Every stage is saved through UpdateStateStore and published with setProgress
 * and UpdateNotifier. Errors mark the transaction FAILED with a code, except the first two failed
 * download attempts, which ask WorkManager to retry.
 */
package tv.huan.mobile.xiaoyou.cast.update

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.update.ApkUpdateException
import app.update.ApkUpdateTransaction
import app.update.ApkUpdateVerifier
import app.update.ApkVerificationResult
import app.update.HttpClientHolder
import app.update.UpdateFileStore
import app.update.UpdateNotifier
import app.update.UpdatePolicy
import app.update.UpdateStateStore
import app.update.UpdateStatus
import com.talterio.toolkit.utils.log.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException

class ApkUpdateDownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    private val transactionStore = UpdateStateStore(appContext)
    /**
     * Both the partial and complete APK files for a version live under filesDir/app-update.
     */
    private val apkStorage = UpdateFileStore(File(appContext.filesDir, "app-update"))
    private val apkVerifier = ApkUpdateVerifier(appContext)
    private val progressNotifier = UpdateNotifier(appContext)

    override suspend fun doWork(): Result {
        // A missing input gives -1, which matches a stored transaction only if its candidate
        // version code is also -1.
        val versionCode = inputData.getLong("target_version_code", -1L)
        // When there is no current transaction or it targets another version, nothing is saved and
        // the output carries only TRANSACTION_MISSING.
        val existingTransaction = transactionStore.getCurrent()
            ?.takeIf { it.candidate.versionCode == versionCode }
            ?: return Result.failure(createErrorData("TRANSACTION_MISSING"))

        // Only the "yingyongbao" channel is accepted, compared after trimming, so " yingyongbao "
        // passes.
        if (existingTransaction.candidate.channelCode.trim() != "yingyongbao".trim()) {
            return failWithError(existingTransaction, "CHANNEL_MISMATCH")
        }

        // A complete file left from an earlier run is checked again. If valid, the stale partial
        // is deleted and both byte counts are set to the file's length.
        val completeFile = apkStorage.getCompleteApkFile(versionCode)
        if (completeFile.isFile) {
            val verification = apkVerifier.verify(completeFile, existingTransaction.candidate)
            if (verification.isValid) {
                apkStorage.getPartialApkFile(versionCode).delete()
                logVerifyWarning(verification)
                transactionStore.save(
                    existingTransaction.copy(existingTransaction.candidate, UpdateStatus.DOWNLOADED, completeFile.length(), completeFile.length(), existingTransaction.workerId, existingTransaction.installSessionId, existingTransaction.installAttempted, null)
                )
                progressNotifier.showStatusNotification()
                return Result.success()
            }
            // An invalid complete file is discarded along with the rest of this version's files,
            // and a fresh download starts.
            apkStorage.deleteVersionFiles(versionCode)
        }

        val partialFile = try {
            apkStorage.createPartialFile(versionCode)
        } catch (_: IOException) {
            return failWithError(existingTransaction, "PARTIAL_RESET_FAILED")
        }

        val workingTransaction = UpdatePolicy.INSTANCE.withWorkerId(
            existingTransaction,
            existingTransaction.workerId,
        )
        // Zero totals are published before the foreground notification, so observers begin from an
        // empty state rather than an earlier run's numbers.
        setProgress(createProgressData(downloadedBytes = 0L, totalBytes = 0L))
        transactionStore.save(workingTransaction)
        setForeground(
            progressNotifier.createForegroundInfo(0L, 0L)
        )

        // The partial file is renamed to the complete name only after the whole body is written,
        // and the verifier then checks that promoted file.
        return try {
            val downloadedBytes = downloadApk(workingTransaction, partialFile)
            val promotedFile = apkStorage.promotePartialFile(versionCode)
            val verification = apkVerifier.verify(promotedFile, existingTransaction.candidate)
            if (!verification.isValid) {
                // A file that fails verification is deleted. The verifier's own error code is
                // stored when it gives one, otherwise APK_VERIFY_FAILED.
                apkStorage.deleteVersionFiles(versionCode)
                return failWithError(
                    workingTransaction,
                    verification.errorCode ?: "APK_VERIFY_FAILED",
                )
            }

            logVerifyWarning(verification)
            transactionStore.save(
                workingTransaction.copy(workingTransaction.candidate, UpdateStatus.DOWNLOADED, downloadedBytes, downloadedBytes, workingTransaction.workerId, workingTransaction.installSessionId, workingTransaction.installAttempted, null)
            )
            setProgress(createProgressData(downloadedBytes, downloadedBytes))
            progressNotifier.showStatusNotification()
            Result.success()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            // runAttemptCount starts at 0, so attempts 0 and 1 retry and attempt 2 fails, giving
            // at most three runs.
            if (runAttemptCount >= 2) {
                failWithError(workingTransaction, "DOWNLOAD_FAILED")
            } else {
                // The retry drops the partial bytes, keeps the previous state, and records
                // DOWNLOAD_RETRY as the error code.
                runCatching { apkStorage.getPartialApkFile(versionCode).delete() }
                transactionStore.save(workingTransaction.copy(workingTransaction.candidate, workingTransaction.state, workingTransaction.downloadedBytes, workingTransaction.totalBytes, workingTransaction.workerId, workingTransaction.installSessionId, workingTransaction.installAttempted, "DOWNLOAD_RETRY"))
                setProgress(createProgressData(0L, 0L))
                progressNotifier.showProgress(0L, 0L)
                Result.retry()
            }
        }
    }

    /**
     * 下载 APK 到 [destination]，返回已下载的字节数：
     *  - 手动处理重定向（最多 5 次），每一跳使用新的 Request
     *  - Worker 被停止时抛出 [CancellationException]
     */
    private suspend fun downloadApk(
        transaction: ApkUpdateTransaction,
        destination: File,
    ): Long = withContext(Dispatchers.IO) {
        var currentHttpUrl = HttpClientHolder.INSTANCE.parseDownloadUrl(transaction.candidate.downloadUrl)
        var redirectCount = 0
        var response: Response
        do {
            // A stop is checked before each hop, so a long redirect chain still ends promptly.
            if (isStopped) throw CancellationException("worker stopped")

            val request = Request.Builder()
                .url(currentHttpUrl)
                .header(
                    "Accept",
                    "application/vnd.android.package-archive, application/octet-stream",
                )
                .get()
                .build()
            response = HttpClientHolder.INSTANCE.client.newCall(request).execute()
            // Redirects are followed by hand. Each hop gets a fresh request that keeps the Accept
            // header.
            val isRedirect = response.code in REDIRECT_CODES
            if (isRedirect) {
                val location = response.header("Location").orEmpty()
                // The redirect response is closed before the next call so its connection is
                // released.
                response.close()
                // The count is checked before following. Hops with counts 0 through 4 are
                // followed, and a sixth redirect response throws.
                if (redirectCount >= 5) throw ApkUpdateException("TOO_MANY_REDIRECTS")
                currentHttpUrl = HttpClientHolder.INSTANCE.resolveRedirect(currentHttpUrl, location)
                redirectCount++
            }
        } while (isRedirect)

        response.use { apkResponse ->
            if (apkResponse.code != 200) {
                throw ApkUpdateException("DOWNLOAD_HTTP_${apkResponse.code}")
            }

            val body = apkResponse.body ?: throw ApkUpdateException("EMPTY_APK_BODY")
            // An unknown length (-1) becomes 0, which skips the final length check.
            val totalBytes = body.contentLength().coerceAtLeast(0L)
            var downloadedBytes = 0L
            // When percentOf returns null, status stays -1, equal to lastStatus, so only the 500ms
            // timer triggers updates. lastNotificationAt starts at 0, so the first chunk always
            // updates.
            var lastStatus = -1
            var lastNotificationAt = 0L

            // false truncates any earlier content rather than appending.
            val output = FileOutputStream(destination, false)
            val buffered = BufferedOutputStream(output, 65536)
            try {
                body.byteStream().use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        if (isStopped) throw CancellationException("worker stopped")
                        val read = input.read(buffer)
                        if (read < 0) break
                        buffered.write(buffer, 0, read)
                        downloadedBytes += read

                        val now = SystemClock.elapsedRealtime()
                        val status = UpdatePolicy.INSTANCE.percentOf(downloadedBytes, totalBytes) ?: -1
                        // 进度未变化时最多每 500ms 更新一次
                        if (
                            status != lastStatus ||
                            now - lastNotificationAt >= 500L
                        ) {
                            lastStatus = status
                            lastNotificationAt = now
                            // Each throttled update writes DOWNLOADING with the running counts,
                            // publishes progress data and refreshes the notification.
                            transactionStore.save(
                                transaction.copy(transaction.candidate, UpdateStatus.DOWNLOADING, downloadedBytes, totalBytes, transaction.workerId, transaction.installSessionId, transaction.installAttempted, null)
                            )
                            setProgress(
                                createProgressData(
                                    downloadedBytes = downloadedBytes,
                                    totalBytes = totalBytes,
                                )
                            )
                            progressNotifier.showProgress(downloadedBytes, totalBytes)
                        }
                    }
                }
                buffered.flush()
                // The buffer is flushed and the descriptor synced so the bytes are on disk before
                // the file is promoted. Closing the buffered stream in finally also closes the
                // file stream.
                output.fd.sync()
            } finally {
                buffered.close()
            }

            // With a known length, a short or long body throws. For example, 900 bytes read
            // against 1000 declared fails.
            if (totalBytes > 0L && downloadedBytes != totalBytes) {
                throw ApkUpdateException("CONTENT_LENGTH_MISMATCH")
            }
            downloadedBytes
        }
    }

    /**
     * Keeps the transaction's byte counts, sets FAILED with the code, removes the notification,
     * and returns the code under "error_code".
     */
    private fun failWithError(
        transaction: ApkUpdateTransaction,
        errorCode: String,
    ): Result {
        transactionStore.save(
            transaction.copy(transaction.candidate, UpdateStatus.FAILED, transaction.downloadedBytes, transaction.totalBytes, transaction.workerId, transaction.installSessionId, transaction.installAttempted, errorCode)
        )
        progressNotifier.cancelNotification()
        return Result.failure(createErrorData(errorCode))
    }

    private fun createErrorData(errorCode: String): Data =
        workDataOf("error_code" to errorCode)

    /**
     * Callers pass 0/0 when the size is not yet known.
     */
    private fun createProgressData(
        downloadedBytes: Long,
        totalBytes: Long,
    ): Data =
        workDataOf(
            "downloaded_bytes" to downloadedBytes,
            "total_bytes" to totalBytes,
        )

    private fun logVerifyWarning(result: ApkVerificationResult) {
        // A display-version mismatch is only logged and never fails the update.
        if (result.displayNameMismatch) {
            L.logW(
                "apk update display version differs from archive version"
            )
        }
    }

    companion object {
        // 需要手动跟随的 HTTP 重定向状态码
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
    }
}
