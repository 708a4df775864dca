/*
 * Lets Hippy script download images over HTTPS into files that native code manages, and release
 * those files later. `download` turns the options into a `DownloadRequest` and claims the
 * `requestId` in a `RequestRegistry`. It then runs `ImageDownloader` on a pool of three threads;
 * the downloader writes into the `FileTransferManager` store and is given `isImageFile` as its
 * content check. Every outcome is settled through the registry: `finish` on success, `release`
 * (via `failRequest`) on failure, and `dispatch` for early rejections. A success returns the
 * file's `fileId` and `leaseId`, which script passes back to `releaseFile`; leases of files that
 * are not delivered are released by `releaseUndelivered`.
 */
package tv.huan.mobile.xiaoyou.cast.module

import android.graphics.BitmapFactory
import app.filetransfer.CancelSignal
import app.filetransfer.DownloadException
import app.filetransfer.DownloadRequest
import app.filetransfer.FileTransferManager
import app.filetransfer.HttpsUrlValidator
import app.filetransfer.ImageDownloader
import app.filetransfer.ManagedFile
import app.filetransfer.RequestValidation
import app.media.MediaEngines
import app.media.OkHttpFetcher
import app.media2.appContext
import com.talterio.toolkit.utils.log.L
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Hippy module that downloads images into native-managed files. Only one download per requestId
 * can be active at a time.
 */
@HippyNativeModule(name = FileTransferModule.NAME)
class FileTransferModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {

    /**
     * Three downloads run at once and further tasks wait in the queue. Once `destroy` has called
     * `shutdown`, `execute` throws `RejectedExecutionException`, which `download` handles.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * Holds the active entry for each `requestId`. `download`, `cancel`, `runDownload`,
     * `failRequest` and `destroy` all act on this same registry.
     */
    private val requests = RequestRegistry()
    private val engine = MediaEngines.create()
    /**
     * Files are stored under the app's files directory in `filetransfer/downloads`. `releaseFile`
     * and `releaseUndelivered` drop leases on this store.
     */
    private val fileStore = FileTransferManager(
        File(appContext().filesDir, "filetransfer/downloads"), 0L, 0L, 6, null,
    )
    private val fileDownloader = ImageDownloader(
        fileStore,
        OkHttpFetcher(engine.client),
        ::isImageFile,
    )

    @HippyMethod(name = "download")
    fun download(options: HippyMap?, promise: Promise) {
        // A validation error is rejected before `acquire` is called, so an invalid call never
        // claims its `requestId` and cannot make a later call with that id `BUSY`.
        val request = try {
            parseRequest(options)
        } catch (e: DownloadException) {
            requests.dispatch { rejectWithError(this, promise, e) }
            return
        }
        // Each call offers a new `CancelSignal`; `runDownload` reads it back as `entry.signal`.
        val acquired = requests.acquire(request.requestId, CancelSignal())
        when (acquired.state) {
            // Only this state starts work. The entry returned here must later be passed to either
            // `finish` or `release`.
            RequestRegistry.State.REGISTERED -> {
                val entry = requireNotNull(acquired.entry)
                try {
                    // If the pool refuses the task, the entry is released at once so the id does
                    // not stay claimed. The code is `CANCELLED` when the registry is already
                    // destroyed, otherwise `INTERNAL_ERROR`.
                    executor.execute { runDownload(request, entry, promise) }
                } catch (e: RejectedExecutionException) {
                    val destroyed = requests.isDestroyed()
                    failRequest(
                        request.requestId,
                        entry,
                        promise,
                        if (destroyed) "CANCELLED" else "INTERNAL_ERROR",
                        if (destroyed) "engine destroyed" else "download could not start",
                    )
                }
            }
            // The same id is still active: the call is rejected with `BUSY` and the `requestId` in
            // `userInfo`, and the running download is left as it is.
            RequestRegistry.State.BUSY -> requests.dispatch { rejectBusy(this, promise, request) }
            // After `destroy`, nothing is done with this promise.
            RequestRegistry.State.DESTROYED -> Unit
        }
    }

    @HippyMethod(name = "cancel")
    fun cancel(options: HippyMap?) {
        // Missing, non-string or blank ids are ignored without any reply; the id is trimmed before
        // lookup.
        val requestId = (options?.get("requestId") as? String)?.trim().orEmpty()
        if (requestId.isNotEmpty()) requests.cancel(requestId)
    }

    @HippyMethod(name = "getCapabilities")
    fun getCapabilities(promise: Promise) {
        promise.resolve(MediaEngines.capabilities())
    }

    @HippyMethod(name = "releaseFile")
    fun releaseFile(options: HippyMap?, promise: Promise) {
        val fileId = (options?.get("fileId") as? String)?.trim().orEmpty()
        val leaseId = (options?.get("leaseId") as? String)?.trim().orEmpty()
        // Both ids are checked after trimming, so a `fileId` of `"  "` is empty and is rejected
        // with `INVALID_PARAMS`.
        if (fileId.isEmpty() || leaseId.isEmpty()) {
            rejectWithCode(promise, "INVALID_PARAMS", "fileId and leaseId are required")
            return
        }
        try {
            fileStore.releaseLease(fileId, leaseId)
            promise.resolve(HippyMap().apply {
                pushString("fileId", fileId)
                pushBoolean("released", true)
            })
        } catch (e: DownloadException) {
            // Store errors keep their own code. Any other throwable is logged by class name only
            // and reported as `INTERNAL_ERROR`.
            rejectWithCode(promise, e.code, e.message)
        } catch (t: Throwable) {
            L.logEF("FileTransferModule release failed: ${t.javaClass.simpleName}")
            rejectWithCode(promise, "INTERNAL_ERROR", "FileTransfer file release failed")
        }
    }

    private fun runDownload(
        request: DownloadRequest,
        entry: RequestRegistry.Entry,
        promise: Promise,
    ) {
        // Declared outside `try` so that each `catch` block can release a file that was obtained
        // before a later step threw.
        var file: ManagedFile? = null
        try {
            file = fileDownloader.download(request, entry.signal)
            // The registry receives both callbacks: `onSuccess` resolves the promise with the file
            // map, and `onSuppressedSuccess` releases the file's lease instead.
            requests.finish(
                requestId = request.requestId,
                entry = entry,
                result = file,
                onSuccess = { resolveManagedFile(promise, request, it) },
                onSuppressedSuccess = ::releaseUndelivered,
            )
        } catch (e: DownloadException) {
            releaseUndelivered(file)
            failRequest(request.requestId, entry, promise, e.code, e.message)
        } catch (e: OutOfMemoryError) {
            releaseUndelivered(file)
            L.logEF("FileTransferModule download out of memory")
            failRequest(
                request.requestId,
                entry,
                promise,
                "OUT_OF_MEMORY",
                "image download ran out of memory",
            )
        } catch (t: Throwable) {
            releaseUndelivered(file)
            // A throwable seen while the signal is cancelled is reported as `CANCELLED`; otherwise
            // it is reported as `INTERNAL_ERROR`.
            val cancelled = entry.signal.isCancelled
            L.logEF("FileTransferModule download failed: ${t.javaClass.simpleName}")
            failRequest(
                request.requestId,
                entry,
                promise,
                if (cancelled) "CANCELLED" else "INTERNAL_ERROR",
                if (cancelled) "download cancelled" else "image download failed",
            )
        }
    }

    private fun parseRequest(options: HippyMap?): DownloadRequest {
        // The checks run in this order and the first failure throws; `download` turns the
        // exception into a rejection.
        if (options == null) throw DownloadException("INVALID_PARAMS", "options are required")
        // The key's presence alone is rejected, even when its value is null.
        if (options.containsKey("cacheKey")) {
            throw DownloadException("INVALID_PARAMS", "cacheKey is not supported in contract v1")
        }
        val requestId = RequestValidation.validateRequestId((options.get("requestId") as? String).orEmpty())
        val url = HttpsUrlValidator.INSTANCE.parseHttpsUrl(options.get("url") as? String ?: "")
        val expectedMimeType = when {
            !options.containsKey("expectedMimeType") -> null
            else -> (options.get("expectedMimeType") as? String)?.trim()
                ?: throw DownloadException("INVALID_PARAMS", "expectedMimeType must be a string")
        }
        if (expectedMimeType != null && expectedMimeType != "image/*") {
            throw DownloadException("INVALID_PARAMS", "expectedMimeType must be image/*")
        }
        val maxBytes = parseMaxBytes(options)
        val headers = linkedMapOf<String, String>()
        val headerMap = options.get("headers")?.let {
            // A missing or null `headers` entry means no headers; any other non-map value rejects
            // the request.
            it as? HippyMap ?: throw DownloadException("INVALID_PARAMS", "headers must be an object")
        }
        headerMap?.let { source ->
            source.keySet().forEach { key ->
                val value = source.get(key) as? String
                    ?: throw DownloadException("INVALID_PARAMS", "request header values must be strings")
                headers[key] = value
            }
        }
        return DownloadRequest(requestId, url, RequestValidation.validateHeaders(headers), maxBytes)
    }

    private fun parseMaxBytes(options: HippyMap): Long {
        // When `maxBytes` is absent, the 30 MiB ceiling is used.
        if (!options.containsKey("maxBytes")) return MAX_DOWNLOAD_BYTES
        val numberValue = options.get("maxBytes") as? Number
            ?: throw DownloadException("INVALID_PARAMS", "maxBytes must be an integer")
        val doubleValue = numberValue.toDouble()
        val longValue = numberValue.toLong()
        // Comparing the double with the long rejects fractions, NaN and infinity. For example,
        // `1024.5` becomes long `1024`, and `1024.0 != 1024.5`, so it fails, while `1024.0`
        // passes. `0` and values above `31457280` fail the range check.
        if (!doubleValue.isFinite() || doubleValue != longValue.toDouble() ||
            longValue !in 1L..MAX_DOWNLOAD_BYTES
        ) {
            throw DownloadException("INVALID_PARAMS", "maxBytes must be an integer between 1 and 31457280")
        }
        return longValue
    }

    private fun failRequest(
        requestId: String,
        entry: RequestRegistry.Entry,
        promise: Promise,
        code: String,
        message: String?,
    ) {
        // Frees the `requestId` in the registry and, through the lambda given to `release`,
        // rejects with that id in `userInfo`.
        requests.release(requestId, entry) {
            rejectWithDetails(this, promise, code, message, requestId)
        }
    }

    private fun resolveManagedFile(promise: Promise, request: DownloadRequest, file: ManagedFile) {
        promise.resolve(buildFileResult(request.requestId, file))
    }

    /**
     * Best effort: a failing `releaseLease` is swallowed so that it cannot replace the error being
     * reported.
     */
    private fun releaseUndelivered(file: ManagedFile?) {
        if (file == null) return
        runCatching { fileStore.releaseLease(file.fileId, file.leaseId) }
    }

    /**
     * `fileId` together with `ownership.leaseId` is the pair that `releaseFile` expects back.
     */
    private fun buildFileResult(requestId: String, file: ManagedFile): HippyMap {
        return HippyMap().apply {
            pushString("requestId", requestId)
            pushString("fileId", file.fileId)
            pushString("path", file.path)
            pushString("uri", file.uri)
            pushLong("size", file.size)
            pushString("fileName", file.fileName)
            pushString("mimeType", file.mimeType)
            pushMap(
                "ownership",
                HippyMap().apply {
                    pushString("kind", "nativeManaged")
                    pushString("producer", NAME)
                    pushString("leaseId", file.leaseId)
                },
            )
        }
    }

    override fun destroy() {
        // The registry is destroyed before the pool is shut down. A task the stopped pool rejects
        // then finds `isDestroyed` true and is reported as `CANCELLED`.
        requests.destroy()
        executor.shutdown()
        engine.primary.close()
        engine.secondary.close()
        super.destroy()
    }

    /**
     * All rejections share this shape: `code` and `message`, plus `userInfo.requestId` only when
     * an id is given.
     */
    private fun rejectWithCode(promise: Promise, code: String, message: String?, requestId: String? = null) {
        val payload = HippyMap().apply {
            pushString("code", code)
            pushString("message", message)
            if (requestId != null) {
                pushMap("userInfo", HippyMap().apply { pushString("requestId", requestId) })
            }
        }
        promise.reject(payload)
    }

    companion object {
        const val NAME = "FileTransferModule"

        // 30 MiB, used as default and upper bound for maxBytes
        private const val MAX_DOWNLOAD_BYTES = 31457280L

        private fun rejectWithError(module: FileTransferModule, promise: Promise, error: DownloadException) {
            module.rejectWithCode(promise, error.code, error.message)
        }

        private fun rejectBusy(module: FileTransferModule, promise: Promise, request: DownloadRequest) {
            module.rejectWithCode(promise, "BUSY", "requestId is already active", request.requestId)
        }

        private fun rejectWithDetails(
            module: FileTransferModule,
            promise: Promise,
            code: String,
            message: String?,
            requestId: String?,
        ) {
            module.rejectWithCode(promise, code, message, requestId)
        }

        private fun isImageFile(file: File): Boolean {
            // `inJustDecodeBounds` reads only the image header and allocates no pixels. A failed
            // decode leaves `outWidth` at -1, so the check returns false.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            return options.outWidth > 0 && options.outHeight > 0
        }

    }
}
