/*
 * Shows a remote image in a Hippy view that the user can pinch-zoom and, once zoomed, drag. setSrc
 * queues a download on a single-thread executor, and the bitmap or error comes back to the main
 * thread through mainHandler. There, a token check drops results from any load that was replaced
 * or detached in the meantime. A shown bitmap is fitted by fitToView, which sets baseScale and
 * resets imageMatrix2. Gestures then edit imageMatrix2 in place, centerImage removes gaps at the
 * edges, and each change is copied into the view's imageMatrix. Zoom relative to baseScale is
 * reported to JS as onScaleChange, alongside onTap, onLoad and onError.
 */
package preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.uimanager.HippyViewBase
import com.tencent.mtt.hippy.uimanager.HippyViewEvent
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.min

/**
 * Hippy 原生图片视图：通过 [HttpURLConnection] 下载远程图片，用 Matrix 实现双指缩放与放大后平移，
 * 并向 JS 发送 onTap / onLoad / onError / onScaleChange 事件。
 *
 * `src` 一次设置一次下载，相同值不再重跑。
 */
class ZoomImageView(context: Context) : AppCompatImageView(context), HippyViewBase {

    /**
     * Source of the current load; setSrc ignores a value equal to this, and detach clears it so
     * the same URL can be loaded again.
     */
    private var currentSrc: String? = null
    /**
     * Working matrix that every gesture edits; it is reassigned to imageMatrix after each change
     * so the view picks up the new transform.
     */
    private val imageMatrix2 = Matrix()

    /** 通过 fitToView() 计算的基准缩放因子。 */
    private var baseScale = 1f

    /** 最近上报给 JS 的缩放倍数（相对于 baseScale）；1.0 = 初始 fit 状态。 */
    private var currentScale = 1f

    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector

    /** 当前 active 的 HttpURLConnection；view 卸载 / 新 src 到来时 disconnect 打断。 */
    @Volatile private var activeConnection: HttpURLConnection? = null

    /** 加载任务的世代号；setSrc 与卸载时递增，回调中 token 不符的过期结果直接丢弃。 */
    @Volatile private var loadToken = 0

    /** 当前世代的加载是否尚未回调结果。 */
    private var loadPending = false

    /** 卸载时被打断的 src；重新挂载时据此重新加载。 */
    private var resumeSrc: String? = null

    /** 加载专用的单线程执行器；卸载时 shutdownNow。 */
    private var loaderExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        scaleDetector = ScaleGestureDetector(
            context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    if (baseScale <= 0f) return false
                    val curTotal = getRelativeScale()
                    var f = detector.scaleFactor
                    // Clamp so the resulting relative scale stays within 1 to 3: at 2.8 with a
                    // factor of 1.2 the product 3.36 is too big, so f becomes 3 / 2.8 ≈ 1.071.
                    if (curTotal * f < MIN_RELATIVE_SCALE) f = MIN_RELATIVE_SCALE / curTotal
                    if (curTotal * f > MAX_RELATIVE_SCALE) f = MAX_RELATIVE_SCALE / curTotal
                    // Scaling about the pinch focus keeps the point between the fingers in place;
                    // centerImage then corrects the edges.
                    imageMatrix2.postScale(f, f, detector.focusX, detector.focusY)
                    centerImage()
                    imageMatrix = imageMatrix2
                    notifyScaleIfChanged()
                    return true
                }
            }
        )
        gestureDetector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    // Dragging is only allowed once zoomed past the fit; at or near 1.0 the scroll
                    // is left unconsumed.
                    if (getRelativeScale() <= PAN_THRESHOLD) return false
                    // distanceX and distanceY are the previous position minus the current one, so
                    // negating them moves the image with the finger.
                    imageMatrix2.postTranslate(-distanceX, -distanceY)
                    centerImage()
                    imageMatrix = imageMatrix2
                    return true
                }

                // Fires only after the detector rules out a double tap, then emits onTap with an
                // empty payload.
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    HippyViewEvent("onTap").send(this@ZoomImageView, HippyMap())
                    return true
                }
            }
        )
        // MATRIX scale type makes the view draw with imageMatrix, which all the transform code
        // here relies on.
        scaleType = ImageView.ScaleType.MATRIX
    }

    /** 尺寸变化后重新让图片适配 view。 */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Without a drawable there is nothing to fit; applyBitmap fits again once a bitmap
        // arrives.
        if (drawable != null) fitToView()
    }

    /**
     * Both detectors see every event; returning true keeps the view receiving the rest of the
     * gesture after ACTION_DOWN.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // 放大后禁止父容器拦截触摸事件，以便平移。
        parent?.requestDisallowInterceptTouchEvent(getRelativeScale() > PAN_THRESHOLD)
        return true
    }

    /**
     * Fits and centers the image: a 1080x1920 view with a 2000x1000 image gives baseScale =
     * min(0.54, 1.92) = 0.54, a 1080x540 image, and a translate of (0, 690).
     */
    private fun fitToView() {
        val d = drawable ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()
        val iw = d.intrinsicWidth.toFloat()
        val ih = d.intrinsicHeight.toFloat()
        // Zero sizes occur before layout or with an empty drawable; returning leaves baseScale and
        // the matrix unchanged.
        if (vw <= 0f || vh <= 0f || iw <= 0f || ih <= 0f) return
        baseScale = min(vw / iw, vh / ih)
        imageMatrix2.reset()
        imageMatrix2.postScale(baseScale, baseScale)
        imageMatrix2.postTranslate((vw - iw * baseScale) / 2f, (vh - ih * baseScale) / 2f)
        imageMatrix = imageMatrix2
        // A reset emits onScaleChange only when the last reported scale was away from 1.0, so
        // repeated fits stay silent.
        if (kotlin.math.abs(currentScale - 1f) > 0.01f) {
            currentScale = 1f
            sendScaleChange(currentScale)
        } else {
            currentScale = 1f
        }
    }

    /**
     * Reports only steps of at least SCALE_DELTA from the last value sent; for example, 1.004
     * after 1.0 is swallowed but 1.02 is sent.
     */
    private fun notifyScaleIfChanged() {
        val s = getRelativeScale()
        if (kotlin.math.abs(s - currentScale) >= SCALE_DELTA) {
            currentScale = s
            sendScaleChange(s)
        }
    }

    /**
     * 当前矩阵相对 baseScale 的缩放倍数：从矩阵取 MSCALE_X 除以 baseScale。
     */
    private fun getRelativeScale(): Float {
        if (baseScale <= 0f) return 1f
        val values = FloatArray(9)
        imageMatrix2.getValues(values)
        // The matrix only gets uniform postScale and postTranslate calls, so the X scale alone
        // gives the zoom.
        return values[Matrix.MSCALE_X] / baseScale
    }

    /**
     * Keeps the image from leaving gaps: on each axis it centers a side smaller than the view, or
     * else pulls a stray edge back to the view border.
     */
    private fun centerImage() {
        val d = drawable ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()
        val tmp = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        imageMatrix2.mapRect(tmp)
        var dx = 0f
        var dy = 0f

        // For example, a 2000-wide image with its left edge at 100 in a 1080-wide view gets dx =
        // -100.
        if (tmp.width() <= vw) {
            dx = (vw - tmp.width()) / 2f - tmp.left
        } else {
            if (tmp.left > 0f) dx = -tmp.left
            if (tmp.right < vw) dx = vw - tmp.right
        }

        if (tmp.height() <= vh) {
            dy = (vh - tmp.height()) / 2f - tmp.top
        } else {
            if (tmp.top > 0f) dy = -tmp.top
            if (tmp.bottom < vh) dy = vh - tmp.bottom
        }

        if (dx != 0f || dy != 0f) imageMatrix2.postTranslate(dx, dy)
    }

    override fun setGestureDispatcher(dispatcher: NativeGestureDispatcher?) {
    }

    override fun getGestureDispatcher(): NativeGestureDispatcher? = null

    /**
     * src 变更钩子。同值去重，新 URL 顶替旧任务：断开旧连接 + 递增 token，回目标 Bitmap 时直接检查 token。
     */
    fun setSrc(src: String?) {
        // Null, empty and repeated values are ignored, so re-sending the same props does not
        // restart a download.
        if (src.isNullOrEmpty() || src == currentSrc) return
        currentSrc = src
        // An explicit src replaces any load waiting to resume after reattach.
        resumeSrc = null
        // Disconnecting makes the running download's blocked read fail, which frees the single
        // worker for the new task.
        activeConnection?.disconnect()
        // Detach shuts the executor down, so a new one is needed before another task can run.
        if (loaderExecutor.isShutdown) loaderExecutor = Executors.newSingleThreadExecutor()
        // The new token makes any result still in flight from an older load mismatch and be
        // dropped.
        val token = ++loadToken
        loadPending = true
        loaderExecutor.execute { loadInBackground(token, src) }
    }

    private fun loadInBackground(token: Int, url: String) {
        // Tasks queued behind a newer setSrc are skipped without touching the network.
        if (token != loadToken) return
        try {
            val bitmap = downloadBitmap(url)
            // View changes and Hippy events go through the main thread; the token travels with the
            // result for the stale check there.
            mainHandler.post { applyBitmap(token, bitmap) }
        } catch (e: Exception) {
            mainHandler.post { reportLoadError(token, e) }
        }
    }

    @Throws(IOException::class)
    private fun downloadBitmap(url: String): Bitmap? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
        conn.readTimeout = HTTP_READ_TIMEOUT_MS
        conn.instanceFollowRedirects = true
        // Published so setSrc or detach can disconnect it from the main thread.
        activeConnection = conn
        try {
            conn.connect()
            if (conn.responseCode !in 200..299) throw IOException("http ${conn.responseCode}")
            // A response without Content-Length reports -1, which passes this check; the streamed
            // count below still enforces the cap.
            val contentLength = conn.contentLengthLong
            if (contentLength > MAX_BITMAP_BYTES) throw IOException("image too large: $contentLength")
            val raw = conn.inputStream.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(DOWNLOAD_BUFFER_SIZE)
                var total = 0L
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    total += read
                    if (total > MAX_BITMAP_BYTES) throw IOException("image too large (streamed): $total")
                    buffer.write(chunk, 0, read)
                }
                buffer.toByteArray()
            }
            // The first pass reads only the dimensions and allocates no pixels.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(raw, 0, raw.size, options)
            // The sample size doubles until both sides fit: 7000x4000 needs 2 (3500 is still too
            // wide), then 4, so it decodes at 1750x1000.
            var simple = 1
            while (options.outWidth / simple > MAX_DECODED_DIMENSION || options.outHeight / simple > MAX_DECODED_DIMENSION) {
                simple *= 2
            }
            val opts2 = BitmapFactory.Options().apply { inSampleSize = simple }
            // BitmapFactory returns null for data it cannot decode, which applyBitmap turns into
            // onError.
            return BitmapFactory.decodeByteArray(raw, 0, raw.size, opts2)
        } finally {
            conn.disconnect()
            // Clears the field only if no newer download has replaced it.
            if (activeConnection === conn) activeConnection = null
        }
    }

    private fun applyBitmap(token: Int, bitmap: Bitmap?) {
        // Results of replaced or detached loads are dropped here on the main thread.
        if (token != loadToken) return
        loadPending = false
        if (bitmap == null) {
            sendErrorEvent("decode failed"); return
        }
        setImageBitmap(bitmap)
        // Deferred past the current message; if the view is still unsized, fitToView returns early
        // and onSizeChanged fits it later. onLoad follows the fit.
        post {
            fitToView()
            HippyViewEvent("onLoad").send(this, HippyMap())
        }
    }

    private fun sendErrorEvent(message: String) {
        val evt = HippyViewEvent("onError")
        val map = HippyMap()
        map.pushString("message", message)
        evt.send(this, map)
    }

    private fun sendScaleChange(scale: Float) {
        val evt = HippyViewEvent("onScaleChange")
        val map = HippyMap()
        map.pushDouble("scale", scale.toDouble())
        evt.send(this, map)
    }

    private fun reportLoadError(token: Int, e: Exception) {
        if (token != loadToken) return
        loadPending = false
        sendErrorEvent(e.message ?: "load failed")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts a load that was interrupted by the previous detach.
        resumeSrc?.let { setSrc(it) }
    }

    override fun onDetachedFromWindow() {
        // Bumping the token voids results already posted, while the disconnect and shutdownNow
        // interrupt the running download.
        loadToken++
        activeConnection?.disconnect()
        loaderExecutor.shutdownNow()
        // A load that never reported is kept for onAttachedToWindow; clearing currentSrc lets
        // setSrc accept the same URL instead of ignoring it.
        if (loadPending) {
            resumeSrc = currentSrc
            currentSrc = null
        }
        super.onDetachedFromWindow()
    }

    companion object {
        /** 相对缩放超过此值才允许平移，并阻止父容器拦截触摸。 */
        private const val PAN_THRESHOLD = 1.01f

        /** 防止极端缩放。基于 baseScale 的相对值（1.0=初始 fit）。 */
        private const val MIN_RELATIVE_SCALE = 1.0f
        private const val MAX_RELATIVE_SCALE = 3.0f

        /** 触发 onScaleChange 事件的最小缩放变化量。 */
        private const val SCALE_DELTA = 0.01f

        private const val HTTP_CONNECT_TIMEOUT_MS = 15_000
        private const val HTTP_READ_TIMEOUT_MS = 20_000

        /**
         * 30 MiB cap on downloaded bytes, checked against Content-Length and again while
         * streaming.
         */
        private const val MAX_BITMAP_BYTES = 30L * 1024 * 1024
        private const val DOWNLOAD_BUFFER_SIZE = 64 * 1024
        /**
         * Longest side allowed after sampling.
         */
        private const val MAX_DECODED_DIMENSION = 3000
    }
}
