/*
 * Receives media that other apps share or open with this app, copies each content URI into a cache
 * directory on a single background thread, and hands the resulting items to a share sink before
 * launching the delivery screen. onCreate validates the intent, takes a token, shows a progress
 * view and schedules a ten-minute timeout. The worker then builds the items through
 * ShareHelper.buildItems, whose callback copies each URI and works out its size, dimensions,
 * duration and a JPEG preview. Results return to the UI thread, where the sink commits the token,
 * or cancels it on failure or cancellation. Cancellation is shared through an atomic flag, a
 * CancellationSignal and the open input stream, so the UI thread can stop a copy that is in
 * progress.
 */
package tv.huan.mobile.xiaoyou.cast.share

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast

import com.talterio.toolkit.utils.log.L

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import oc.MediaItem

import share.FileCopier
import share.ProgressView
import share.ShareComponents
import share.ShareException
import share.ShareHelper
import share.ShareRegistry
import share.ShareSink
import share.ShareToken

import navigation.ActivityClassNames

class MediaShareActivity : Activity() {
  /**
   * A single worker thread runs one import at a time; onDestroy interrupts it with shutdownNow.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Set from the UI thread and polled by the worker before each item and during the copy loop.
   */
  private val cancelled = AtomicBoolean(false)
  /**
   * Passed to the provider query and openFileDescriptor, so cancelCopy can abort a provider call
   * that is blocked.
   */
  private val cancelSignal = CancellationSignal()
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Fires 600000 ms (ten minutes) after onCreate unless onDestroy removes it first; it cancels the
   * copy, shows a toast and closes the screen.
   */
  private val timeoutTask = Runnable {
    cancelCopy()
    Toast
      .makeText(
        this,
        "\u8bfb\u53d6\u8d85\u65f6\uff0c\u8bf7\u91cd\u65b0\u5206\u4eab",
        Toast.LENGTH_LONG,
      ).show()
    finish()
  }

  /**
   * Written on the worker thread and closed from the UI thread in cancelCopy, so it is volatile.
   */
  @Volatile
  private var input: InputStream? = null
  /**
   * Set just before the delivery activity starts, so the onStop caused by that launch does not
   * cancel the share.
   */
  private var delivered = false
  private var progressView: ProgressView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A recreated instance finishes instead of starting a second import, since the copy state is
    // not restored.
    if (savedInstanceState != null) {
      finish()
      return
    }
    try {
      val uris = extractUris(intent)
      // The token is taken before any work starts; every later failure path must cancel it or roll
      // back the commit.
      val token = ShareComponents.sink().newToken()
      showProgressView(uris.size)
      handler.postDelayed(timeoutTask, 600000L)
      executor.execute { startImport(uris, token) }
    } catch (e: Exception) {
      showError(e)
    }
  }

  override fun onDestroy() {
    handler.removeCallbacks(timeoutTask)
    cancelCopy()
    executor.shutdownNow()
    super.onDestroy()
  }

  override fun onStop() {
    super.onStop()
    // Leaving the screen before delivery abandons the import rather than copying in the
    // background.
    if (!delivered) {
      cancelCopy()
      finish()
    }
  }

  private fun startImport(
    uris: List<Uri>,
    token: ShareToken,
  ) {
    importMedia(uris, token)
  }

  private fun importMedia(
    uris: List<Uri>,
    token: ShareToken,
  ) {
    try {
      val sink = ShareComponents.sink()
      val items =
        ShareHelper.buildItems(token, uris) { uri, dir, index ->
          resolveItem(uris, uri, dir, index)
        }
      // Checked again after buildItems, because a cancel that arrives during the last copy may not
      // throw from inside it.
      if (cancelled.get()) throw ShareException("CANCELLED")
      runOnUiThread { onShareReady(sink, token, items) }
    } catch (e: Exception) {
      // Any failure, including cancellation, releases the token so that no partial share is left
      // open.
      ShareComponents.sink().cancel(token)
      runOnUiThread { onShareFailed(e) }
    } finally {
      input = null
    }
  }

  private fun resolveItem(
    uris: List<Uri>,
    uri: Uri,
    dir: File,
    index: Int,
  ): MediaItem {
    // Cancellation is checked before each item's progress update and copy.
    if (cancelled.get()) throw ShareException("CANCELLED")
    runOnUiThread { updateProgress(index, uris) }
    return copyUriToCache(uri, dir)
  }

  private fun updateProgress(
    index: Int,
    uris: List<Uri>,
  ) {
    // Converts the zero-based index to a one-based count; for example, index 0 of 3 URIs shows 1
    // of 3.
    progressView?.update(index + 1, uris.size)
  }

  private fun onShareReady(
    sink: ShareSink,
    token: ShareToken,
    items: List<MediaItem>,
  ) {
    // Runs on the UI thread after the worker finishes, so the activity may already be closing or
    // cancelled; in that case the token is released.
    if (cancelled.get() || isFinishing || isDestroyed) {
      sink.cancel(token)
      finish()
      return
    }
    val result = sink.commit(token, items)
    // A null commit result ends the screen without any message.
    if (result == null) {
      finish()
      return
    }
    try {
      // Removes the most recent entry from the registry store before the new delivery is launched.
      ShareRegistry.store().last()?.let { ShareRegistry.store().remove(it.key()) }
      delivered = true
      startActivity(
        Intent("tv.huan.mobile.xiaoyou.cast.action.DELIVER_MEDIA_SHARE")
          .setClassName(packageName, ActivityClassNames.classNameFor("general"))
          .addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
          ),
      )
      L.logIF("media_share received count=${items.size}")
    } catch (e: Exception) {
      // The commit is rolled back if delivery cannot be launched, so a committed share is never
      // left without a receiver.
      sink.rollback(result.id())
      showError(e)
    }
    finish()
  }

  private fun onShareFailed(e: Exception) {
    // A cancelled import shows no error, because the user cancelled it or the timeout already
    // showed its own toast.
    if (!cancelled.get()) showError(e)
  }

  private fun isCancelled(): Boolean = cancelled.get()

  private fun cancelAndFinish() {
    cancelCopy()
    finish()
  }

  private fun cancelCopy() {
    cancelled.set(true)
    cancelSignal.cancel()
    try {
      // Closing the stream from the UI thread unblocks a read that is in progress on the worker;
      // any close error is ignored.
      input?.close()
    } catch (e: Exception) {
    }
  }

  private fun copyUriToCache(
    uri: Uri,
    dir: File,
  ): MediaItem {
    var name: String? = null
    // Stays -1 when the provider reports no size, which always passes the size check against the
    // free space.
    var reported = -1L
    val mime0 = contentResolver.getType(uri)
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null, cancelSignal)?.use {
      if (it.moveToFirst()) {
        val n = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val s = it.getColumnIndex(OpenableColumns.SIZE)
        if (n >= 0 && !it.isNull(n)) name = it.getString(n)
        if (s >= 0 && !it.isNull(s)) reported = it.getLong(s)
      }
    }
    // Combines the resolver's type with the intent's declared type; the result decides whether the
    // item is an image, a video or a file.
    val mime = ShareHelper.resolveType(mime0, intent.type)
    val type =
      when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        else -> "file"
      }
    val ext =
      MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
        ?: when (type) {
          "image" -> "jpg"
          "video" -> "mp4"
          else -> "bin"
        }
    val copyName = FileCopier.fileName(name, ext)
    // The copy must not take the preview thumbnail's file name
    val target = File(dir, if (copyName == ".preview.jpg") "\u5206\u4eab\u5185\u5bb9.$ext" else copyName)
    // Keep 32 MiB of storage free
    val available = (dir.usableSpace - 33554432L).coerceAtLeast(0)
    // For example, 100 MiB usable leaves 71303168 bytes available; a reported size above that, or
    // no free space at all, fails before copying.
    if (reported > available || available == 0L) throw ShareException("NO_SPACE")
    val afd = contentResolver.openFileDescriptor(uri, "r", cancelSignal) ?: throw ShareException("UNREADABLE")
    val filePart = ParcelFileDescriptor.AutoCloseInputStream(afd)
    // Published so that cancelCopy can close the stream; it is cleared again once the copy
    // returns.
    this@MediaShareActivity.input = filePart
    // The copy gets the free-space budget and a cancellation check, and returns the number of
    // bytes written, which becomes the item size.
    val size = FileCopier.copy(filePart, target, available, { isCancelled() })
    this@MediaShareActivity.input = null
    return buildMediaItem(target, type, mime, copyName, size)
  }

  private fun buildMediaItem(
    target: File,
    type: String,
    mime: String,
    name: String,
    size: Long,
  ): MediaItem {
    // Plain files get no preview, dimensions or duration.
    if (type == "file") {
      return MediaItem(
        mediaType = type,
        localPath = target.path,
        previewUrl = "",
        fileName = name,
        fileSize = size,
        width = 0,
        height = 0,
        duration = 0L,
        mime = mime,
      )
    }
    val thumb = File(target.parentFile, ".preview.jpg")
    var bmp: Bitmap? = null
    var width = 0
    var height = 0
    var duration = 0L
    try {
      if (type == "image") {
        // A bounds-only decode reads the dimensions without allocating pixels; outWidth and
        // outHeight are -1 when decoding fails, hence the clamp to zero.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(target.path, opts)
        width = opts.outWidth.coerceAtLeast(0)
        height = opts.outHeight.coerceAtLeast(0)
        var sample = 1
        // Doubles the sample until the longer side is at most 480; for example, 4000x3000 needs
        // sample 16, which gives 250x187.
        while (kotlin.math.max(width, height) / sample > 480) sample *= 2
        if (width > 0 && height > 0) {
          bmp =
            BitmapFactory.decodeFile(
              target.path,
              BitmapFactory.Options().apply { inSampleSize = sample },
            )
        }
      } else {
        val retriever = MediaMetadataRetriever()
        try {
          retriever.setDataSource(target.path)
          width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
          height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
          duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
          // The scaled-frame call exists only from API 27. The ratio never upscales: for example,
          // 1920x1080 gives 0.25, a 480x270 frame.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && width > 0 && height > 0) {
            val ratio = kotlin.math.min(1.0, 480.0 / kotlin.math.max(width, height))
            bmp =
              retriever.getScaledFrameAtTime(
                0,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                (width * ratio).toInt().coerceAtLeast(1),
                (height * ratio).toInt().coerceAtLeast(1),
              )
          }
        } finally {
          retriever.release()
        }
      }
      // The preview is written as a JPEG at quality 80 next to the copy.
      bmp?.let { frame -> FileOutputStream(thumb).use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) } }
    } catch (e: Exception) {
      // Without a usable preview the item is shared without one
      thumb.delete()
    } finally {
      // Recycled in every case, since the bitmap is only needed for the JPEG write.
      bmp?.recycle()
    }
    // The preview URL is empty unless a preview file was written.
    val preview = if (thumb.isFile) Uri.fromFile(thumb).toString() else ""
    return MediaItem(
      mediaType = type,
      localPath = target.path,
      previewUrl = preview,
      fileName = name,
      fileSize = size,
      width = width,
      height = height,
      duration = duration,
      mime = mime,
    )
  }

  private fun extractUris(intent: Intent): List<Uri> {
    val uris =
      when {
        // A view intent carries a single URI in its data field.
        intent.action == Intent.ACTION_VIEW -> {
          listOf(intent.data ?: throw ShareException("UNREADABLE"))
        }

        intent.action == Intent.ACTION_SEND_MULTIPLE || intent.action == Intent.ACTION_SEND -> {
          val multiple = intent.action == Intent.ACTION_SEND_MULTIPLE
          val streamed =
            if (multiple) {
              intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            } else {
              intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { listOf(it) }
            }
          val data = intent.clipData
          // At most 20 clip items are accepted; 21 or more fail with TOO_MANY.
          if (data != null && data.itemCount > 20) {
            throw ShareException("TOO_MANY")
          }
          val clips =
            data?.let { clip ->
              (0 until clip.itemCount).map { clip.getItemAt(it).uri ?: throw ShareException("UNREADABLE") }
            }
          // The extra-stream list and the clip URIs are merged into one list.
          ShareHelper.mergeUris(multiple, streamed, clips)
        }

        else -> {
          throw ShareException("UNSUPPORTED")
        }
      }
    // Only content URIs served by another app's provider are accepted
    if (uris.any { it.scheme != ContentResolver.SCHEME_CONTENT || it.authority.let { a -> a == null || a.isBlank() || a == packageName || a.startsWith("$packageName.") } }) {
      throw ShareException("UNREADABLE")
    }
    return uris
  }

  private fun showError(e: Exception) {
    // Non-ShareException errors have no code and get the generic unreadable message; only the
    // exception class name is logged.
    val code = (e as? ShareException)?.code
    L.logIF("media_share receive_failed type=${e.javaClass.simpleName}")
    val message =
      when (code) {
        "UNSUPPORTED" ->
          if (isViewIntent()) {
            "\u6682\u4e0d\u652f\u6301\u6b64\u6253\u5f00\u65b9\u5f0f"
          } else {
            "\u6682\u4e0d\u652f\u6301\u6b64\u5206\u4eab\u65b9\u5f0f"
          }
        "CONFLICT" -> "\u5206\u4eab\u5185\u5bb9\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u5206\u4eab"
        "EMPTY_FILE" -> "\u6587\u4ef6\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"
        "NO_SPACE" -> "\u624b\u673a\u53ef\u7528\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u540e\u91cd\u8bd5"
        "TOO_MANY" -> "\u4e00\u6b21\u6700\u591a\u5206\u4eab 20 \u9879\u5185\u5bb9"
        else ->
          if (isViewIntent()) {
            "\u65e0\u6cd5\u8bfb\u53d6\u6587\u4ef6\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6253\u5f00"
          } else {
            "\u65e0\u6cd5\u8bfb\u53d6\u5206\u4eab\u5185\u5bb9\uff0c\u8bf7\u91cd\u65b0\u5206\u4eab"
          }
      }
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    finish()
  }

  private fun isViewIntent(): Boolean = intent?.action == Intent.ACTION_VIEW

  private fun showProgressView(total: Int) {
    val barColor = Color.rgb(0x20, 0x26, 0x32)
    // Light bar icons exist for the status bar from API 23 and for the navigation bar from API 26;
    // on older versions a dark bar colour is used instead of white.
    window.statusBarColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Color.WHITE else barColor
    window.navigationBarColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Color.WHITE else barColor
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      var flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
      window.decorView.systemUiVisibility = flags
    }
    // The view's cancel action cancels the copy and closes the screen.
    val v = ProgressView(this) { cancelAndFinish() }
    // Starts at item 1 so the count matches the one-based updates from updateProgress.
    v.update(1, total)
    setContentView(v)
    progressView = v
  }
}
