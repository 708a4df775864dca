/*
 * Takes image-save requests from a Hippy script, checks them, and copies a readable local image
 * into the shared Pictures collection on one background thread. saveImage parses the options and
 * checks storage permission. It then asks RequestRegistry for the requestId's status and token,
 * and queues runSave only when the status is REGISTERED. runSave checks the format and decode
 * bounds, then takes one of two paths. On Android 10 and later it writes a pending MediaStore row
 * and publishes it. On older releases it writes a temp file in Pictures, renames it and has the
 * media scanner return a URI. Every outcome after registration settles the promise through
 * succeedRequest or failRequest with the request's token, and destroy marks the registry destroyed
 * before stopping the executor.
 */
package tv.huan.mobile.xiaoyou.cast.module

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.media.AlbumModuleDescriptor
import app.media2.appContext
import com.talterio.toolkit.utils.log.L
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import image.ImageFormat
import image.ImageFormatDetector
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Saves a local image into the public system Pictures location.
 */
@HippyNativeModule(name = AlbumModule.NAME)
class AlbumModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {

    companion object {
        /**
         * The name under which the Hippy bridge exposes this module, referenced by the annotation
         * on the class.
         */
        const val NAME = "AlbumModule"
    }

    /**
     * A single worker thread runs saves one at a time in submission order. After shutdown in
     * destroy, execute throws RejectedExecutionException, which saveImage handles.
     */
    val executor = Executors.newSingleThreadExecutor()
    /**
     * Tracks requests by requestId and hands out the tokens that runSave and the completion
     * helpers pass back to it.
     */
    val registry = RequestRegistry()

    @HippyMethod(name = "getCapabilities")
    fun getCapabilities(promise: Promise) {
        // Builds the descriptor elsewhere and does not read any state of this module.
        promise.resolve(AlbumModuleDescriptor.buildDescriptor())
    }

    @HippyMethod(name = "saveImage")
    fun saveImage(options: HippyMap?, promise: Promise) {
        // Rejects before parsing, so this rejection carries no requestId in userInfo.
        if (registry.isDestroyed) {
            rejectPromise(promise, "CANCELLED", "engine destroyed")
            return
        }

        // parseRequest reports bad input as a SaveException, whose code and message go straight to
        // the script.
        val request = try {
            parseRequest(options)
        } catch (error: SaveException) {
            rejectPromise(promise, error.code, error.message)
            return
        }

        // Check permission early on API 23-28 before accepting the request
        if (!hasStoragePermission()) {
            // From this point on, rejections include the parsed requestId under userInfo.
            rejectPromise(promise, "PERMISSION_DENIED",
                "WRITE_EXTERNAL_STORAGE permission is required on Android 6 through 9",
                request.requestId)
            return
        }

        // Only REGISTERED continues. BUSY means the same requestId is already active, and
        // DESTROYED covers an engine torn down after the check at the top.
        val existing = registry.stateOf(request.requestId)
        when (existing.status) {
            RequestRegistry.RequestStatus.BUSY -> {
                rejectPromise(promise, "BUSY", "requestId is already active", request.requestId)
                return
            }
            RequestRegistry.RequestStatus.DESTROYED -> {
                rejectPromise(promise, "CANCELLED", "engine destroyed", request.requestId)
                return
            }
            RequestRegistry.RequestStatus.REGISTERED -> {}
        }

        // A REGISTERED state is expected to carry a token; requireNotNull throws if it does not.
        val token = requireNotNull(existing.token)
        try {
            // The runnable captures the token, so later checks can tell whether this exact request
            // is still the current one.
            executor.execute { runSave(request, token, promise) }
        } catch (error: RejectedExecutionException) {
            // Rejection happens once the executor is shut down. The registry state picks the code:
            // CANCELLED after destroy, SAVE_FAILED otherwise.
            val destroyed = registry.isDestroyed
            val code = if (destroyed) "CANCELLED" else "SAVE_FAILED"
            val message = if (destroyed) "engine destroyed" else "save could not start"
            failRequest(request.requestId, token, promise, code, message)
        }
    }

    override fun destroy() {
        // The registry is destroyed first, so a racing saveImage is turned away by isDestroyed or
        // mapped to CANCELLED. Tasks already queued still run after shutdown and hit the isCurrent
        // check in runSave.
        registry.destroy()
        executor.shutdown()
        super.destroy()
    }

    // ------------------------------------------------------------------
    // Request parsing
    // ------------------------------------------------------------------

    fun parseRequest(options: HippyMap?): SaveRequest {
        if (options == null) {
            throw SaveException("INVALID_PARAMS", "options are required")
        }

        // A missing or non-string value becomes an empty string and fails the check. For example,
        // "  abc  " becomes "abc", while a 129-character id is rejected.
        val rawId = options.get("requestId") as? String
        val requestId = rawId.orEmpty().trim()
        if (requestId.isEmpty() || requestId.length > 128
            || requestId.any(Character::isISOControl)) {
            throw SaveException("INVALID_PARAMS", "requestId is invalid")
        }

        val rawPath = options.get("path") as? String
        val path = rawPath.orEmpty()
        if (path.isBlank() || path.contains("://")) {
            throw SaveException(
                "INVALID_PARAMS", "path must be an absolute raw local path"
            )
        }

        val source = File(path)
        // A relative path such as "img.png" is rejected even if it exists relative to the working
        // directory.
        if (!source.isAbsolute) {
            throw SaveException("INVALID_PARAMS", "path must be absolute")
        }
        // Directories, unreadable files and zero-length files all fail here.
        if (!source.isFile || !source.canRead() || source.length() <= 0L) {
            throw SaveException("FILE_NOT_FOUND", "local image file is not readable")
        }

        // A fileName key that is present but null or non-string is an error. A blank string trims
        // to null and acts like an absent key, so the source file's own name is used later.
        val requestedFileName = if (options.containsKey("fileName")) {
            val rawName = options.get("fileName") as? String
                ?: throw SaveException("INVALID_PARAMS", "fileName must be a string")
            rawName.trim().takeIf { it.isNotEmpty() }
        } else null

        return SaveRequest(
            requestId = requestId,
            source = source,
            requestedFileName = requestedFileName
        )
    }

    // ------------------------------------------------------------------
    // Save pipeline
    // ------------------------------------------------------------------

    fun runSave(
        request: SaveRequest,
        token: RequestRegistry.RequestToken,
        promise: Promise
    ) {
        // Returns without settling the promise when the registry no longer treats this token as
        // current for the requestId.
        if (!registry.isCurrent(request.requestId, token)) return

        try {
            val format = validateImage(request.source)
            val originalName = request.requestedFileName ?: request.source.name
            // The name shown in the album comes from the requested or source name combined with
            // the format detected from content.
            val finalName = ImageFormatDetector.INSTANCE.buildFileName(originalName, format)

            // The Android 10+ path needs no media scan and settles the promise as soon as the row
            // is published.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val saved = copyToAlbum(
                    file = request.source,
                    displayName = finalName,
                    format = format
                )
                succeedRequest(request.requestId, token, promise, saved)
                return
            }

            val scanTarget = copyToPictures(
                source = request.source,
                displayName = finalName
            )
            // Re-checks after the copy. A request that stopped being current meanwhile has its new
            // file removed and its promise left unsettled.
            if (!registry.isCurrent(request.requestId, token)) {
                scanTarget.delete()
                return
            }
            scanIntoGallery(request.requestId, token, scanTarget, format, promise)
        } catch (_: OutOfMemoryError) {
            L.logEF("AlbumModule image validation out of memory")
            failRequest(request.requestId, token, promise, "OUT_OF_MEMORY",
                "image validation ran out of memory")
        } catch (error: SaveException) {
            failRequest(request.requestId, token, promise, error.code, error.message)
        } catch (error: Throwable) {
            // Any other failure becomes a generic SAVE_FAILED, and only the exception class name
            // is logged.
            L.logEF("AlbumModule save failed: ${error.javaClass.simpleName}")
            failRequest(request.requestId, token, promise, "SAVE_FAILED",
                "image could not be saved")
        }
    }

    fun validateImage(file: File): ImageFormat {
        // The format is detected from the file's contents, and a null result means the type is
        // unsupported.
        val format = ImageFormatDetector.INSTANCE.detectFromFile(file)
            ?: throw SaveException("UNSUPPORTED_MEDIA_TYPE",
                "file is not a supported PNG, JPEG, WebP, or GIF image")

        // inJustDecodeBounds makes decodeFile read only the dimensions, without allocating pixel
        // memory.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            BitmapFactory.decodeFile(file.absolutePath, options)
        } catch (error: Throwable) {
            // OutOfMemoryError is rethrown unchanged so that runSave can map it to OUT_OF_MEMORY.
            if (error is OutOfMemoryError) throw error
            throw SaveException("IMAGE_DECODE_FAILED", "image cannot be decoded", error)
        }

        // A bounds-only decode returns no bitmap either way, so a failed decode shows up as a
        // non-positive width or height.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw SaveException("IMAGE_DECODE_FAILED", "image cannot be decoded")
        }

        return format
    }

    // ------------------------------------------------------------------
    // Permission check
    // ------------------------------------------------------------------

    fun hasStoragePermission(): Boolean {
        // Android 10+ writes through MediaStore with RELATIVE_PATH, and this code asks for no
        // permission there. Below Android 6 the permission is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        // On API 23 through 28 the runtime grant decides.
        return appContext().checkSelfPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    // ------------------------------------------------------------------
    // Album copy (Android 10+)
    // ------------------------------------------------------------------

    fun copyToAlbum(file: File, displayName: String, format: ImageFormat): SavedImage {
        val resolver = appContext().contentResolver
        // IS_PENDING=1 keeps the new row out of view for other apps until the bytes are written
        // and the flag is cleared.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        // A null insert result means no row exists yet, so nothing needs cleanup.
        val destination = resolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        ) ?: throw SaveException("SAVE_FAILED", "system album entry could not be created")

        return try {
            // The use block closes the stream. copyTo returns the number of bytes copied, which
            // becomes the reported size.
            val copied = resolver.openOutputStream(destination, "w").use { output ->
                output ?: throw SaveException("SAVE_FAILED",
                    "system album file could not be opened")
                file.inputStream().use { input -> input.copyTo(output) }
            }
            // An empty copy is treated as failure, and the catch below deletes the row.
            if (copied <= 0L) {
                throw SaveException("SAVE_FAILED", "system album image is empty")
            }

            val publishValues = ContentValues().apply {
                // Clearing IS_PENDING publishes the image. An update count of zero means it stayed
                // hidden, which also counts as failure.
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            val updated = resolver.update(destination, publishValues, null, null)
            if (updated <= 0) {
                throw SaveException("SAVE_FAILED",
                    "system album entry could not be published")
            }

            SavedImage(destination.toString(), displayName, format.mimeType, copied)
        } catch (error: SaveException) {
            resolver.delete(destination, null, null)
            throw error
        } catch (error: Throwable) {
            resolver.delete(destination, null, null)
            throw SaveException("SAVE_FAILED", "image copy to system album failed", error)
        }
    }

    // ------------------------------------------------------------------
    // Pictures directory copy (before Android 10)
    // ------------------------------------------------------------------

    fun uniqueFile(directory: File, fileName: String): File {
        // If "cat.png" exists, the code tries "cat (1).png", "cat (2).png" and so on up to index
        // 9999. A name without an extension gets "cat (1)" instead.
        var candidate = File(directory, fileName)
        if (!candidate.exists()) return candidate

        // substringAfterLast returns the empty default when the name has no dot.
        val extension = fileName.substringAfterLast('.', "")
        val baseName = if (extension.isNotEmpty()) {
            fileName.substringBeforeLast('.')
        } else fileName
        for (index in 1 until 10000) {
            val nextName = if (extension.isEmpty()) {
                "$baseName ($index)"
            } else {
                "$baseName ($index).$extension"
            }
            candidate = File(directory, nextName)
            if (!candidate.exists()) return candidate
        }
        throw SaveException("SAVE_FAILED",
            "a unique system Pictures file name could not be allocated")
    }

    fun copyToPictures(source: File, displayName: String): File {
        val pictures = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        // isDirectory is checked again after mkdirs because mkdirs returns false when the
        // directory already exists, for example if it was created in between.
        if (!pictures.isDirectory && !pictures.mkdirs() && !pictures.isDirectory) {
            throw SaveException("SAVE_FAILED",
                "system Pictures directory is unavailable")
        }

        // Compares canonical paths to confirm the name resolves directly inside Pictures.
        // "../x.png" or "a/b.png" both have a different parent and are rejected.
        val picturesDir = pictures.canonicalFile
        if (File(picturesDir, displayName).canonicalFile.parentFile != picturesDir) {
            throw SaveException("INVALID_PARAMS", "fileName is invalid")
        }

        val target = uniqueFile(picturesDir, displayName)
        // The temp file is dot-prefixed and carries a random UUID, so a partial copy never appears
        // under the final name.
        val temp = File(picturesDir, ".${target.name}.${UUID.randomUUID()}.part")
        try {
            source.inputStream().use { input ->
                temp.outputStream().use { output ->
                    input.copyTo(output)
                    output.flush()
                    // Syncing to disk before the rename means the file is complete once it appears
                    // under its final name.
                    output.fd.sync()
                }
            }
            // A failed rename throws, and the catch below removes the temp file.
            if (!temp.renameTo(target)) {
                throw SaveException("SAVE_FAILED", "system Pictures file commit failed")
            }
            return target
        } catch (error: SaveException) {
            temp.delete()
            throw error
        } catch (error: Throwable) {
            temp.delete()
            throw SaveException("SAVE_FAILED", "image copy to system Pictures failed", error)
        }
    }

    fun scanIntoGallery(
        requestId: String,
        token: RequestRegistry.RequestToken,
        file: File,
        format: ImageFormat,
        promise: Promise
    ) {
        try {
            // The callback runs asynchronously after runSave has returned, so on this path the
            // promise is settled from the scanner callback. A null URI means the image was not
            // indexed, so the file is deleted.
            MediaScannerConnection.scanFile(
                appContext(),
                arrayOf(file.absolutePath),
                arrayOf(format.mimeType)
            ) { _, uri ->
                if (uri == null) {
                    file.delete()
                    failRequest(requestId, token, promise, "SAVE_FAILED",
                        "system media scanner rejected the image")
                    return@scanFile
                }
                succeedRequest(
                    requestId, token, promise,
                    SavedImage(uri.toString(), file.name, format.mimeType, file.length())
                )
            }
        } catch (error: Throwable) {
            // Only a failure to start the scan lands here. The file is deleted and the exception
            // propagates to runSave's catch, which fails the request.
            file.delete()
            throw SaveException("SAVE_FAILED",
                "system media scanner could not start", error)
        }
    }

    // ------------------------------------------------------------------
    // Promise completion helpers
    // ------------------------------------------------------------------

    fun succeedRequest(
        requestId: String,
        token: RequestRegistry.RequestToken,
        promise: Promise,
        saved: SavedImage
    ) {
        // The promise is resolved inside registry.complete, which gets the same requestId and
        // token that failRequest passes.
        registry.complete(requestId, token) {
            promise.resolve(saved.toHippyMap(requestId))
        }
    }

    fun failRequest(
        requestId: String,
        token: RequestRegistry.RequestToken,
        promise: Promise,
        code: String,
        message: String
    ) {
        registry.complete(requestId, token) {
            rejectPromise(promise, code, message, requestId)
        }
    }

    fun rejectPromise(
        promise: Promise,
        code: String,
        message: String,
        requestId: String? = null
    ) {
        // Builds {code, message, userInfo: {requestId}}, and userInfo is omitted when requestId is
        // null, as for early rejections.
        val error = HippyMap().also {
            it.pushString("code", code)
            it.pushString("message", message)
            if (requestId != null) {
                it.pushMap("userInfo", HippyMap().also { userInfo ->
                    userInfo.pushString("requestId", requestId)
                })
            }
        }
        promise.reject(error)
    }

    /**
     * Builds the success payload, for example {requestId, saved: true, uri, fileName: "cat
     * (1).png", mimeType, size}.
     */
    fun SavedImage.toHippyMap(requestId: String): HippyMap = HippyMap().also {
        it.pushString("requestId", requestId)
        it.pushBoolean("saved", true)
        it.pushString("uri", uri)
        it.pushString("fileName", fileName)
        it.pushString("mimeType", mimeType)
        it.pushLong("size", size)
    }

    /**
     * The checked output of parseRequest. A null requestedFileName means the source file's name is
     * used.
     */
    data class SaveRequest(
        val requestId: String,
        val source: File,
        val requestedFileName: String?
    )

    /**
     * uri holds a MediaStore content URI on Android 10+ or the scanner's URI before that. size is
     * the copied byte count or the file length.
     */
    data class SavedImage(
        val uri: String,
        val fileName: String,
        val mimeType: String,
        val size: Long
    )

    /**
     * code is the string sent to the script as "code", and message is overridden as non-null so it
     * can be passed on directly.
     */
    class SaveException(
        val code: String,
        override val message: String,
        cause: Throwable? = null
    ) : Exception(message, cause)
}
