package tv.huan.mobile.xiaoyou.cast.mirror

import analytics.event.PageExposureEvent
import app.media2.appContext
import app.mirror.ActiveStateNotifier
import app.mirror.MirrorRecordCache
import app.mirror.MirrorStream
import app.mirror.OrientationSync
import mirror.OrientationSyncFactory
import app.mirror.PlayState
import app.mirror.ProjectionTrack
import mirror.SessionTracker
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.view.Surface
import com.talterio.toolkit.utils.PermissionUtils
import com.talterio.toolkit.utils.ThreadUtils
import com.talterio.toolkit.utils.log.L
import androidx.lifecycle.lifecycleScope
import bolts.TaskCompletionSource
import com.pedro.common.AudioCodec
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.common.socket.base.SocketType
import com.pedro.encoder.EncoderCallback
import com.pedro.encoder.TimestampMode
import com.pedro.encoder.utils.CodecUtil
import com.pedro.encoder.utils.ViewPort
import com.pedro.encoder.video.FallbackResult
import com.pedro.library.util.sources.audio.AudioSource
import com.pedro.library.util.sources.audio.InternalAudioSource
import com.pedro.library.util.sources.audio.NoAudioSource
import com.pedro.library.util.sources.video.NoVideoSource
import com.pedro.library.util.sources.video.ScreenSource
import com.pedro.library.util.sources.video.VideoSource
import com.pedro.rtsp.rtsp.Protocol
import webapi.MediaServer
import java.util.concurrent.TimeUnit

/**
 * 屏幕镜像推流控制器
 * - 负责创建/管理 StreamBase、MediaProjection 生命周期
 */
class MirrorStreamController(private val service: ScreenProjectionService) : ConnectChecker {
    /**
     * Each parse call receives the current value as its second argument, alongside the new Bundle.
     */
    private var settings: StreamParams = StreamParams()
    var stream: MirrorStream? = null
    var mediaProjection: MediaProjection? = null
    var mediaProjectionIntent: Intent? = null
    var frameStats: ProjectionTrack? = null
    var streamUpdateListener: OrientationSync? = null
    /**
     * Uptime at push start, reset after each successful encoder fallback; reportFrameStats turns
     * the difference into whole seconds.
     */
    private var startTimeMillis: Long = SystemClock.uptimeMillis()
    var projectionCallback: MediaProjection.Callback? = null
    /**
     * Music-stream volume saved by muteAudio; a value of 0 or 1 means restoreVolume has nothing to
     * do.
     */
    var savedVolume = 0
        private set

    private val announcer = MirrorRecordCache(service.lifecycleScope)
    private val sessionTracker = SessionTracker()

    /**
     * Snapshots stream and mediaProjection and nulls both fields before any teardown call, so a
     * concurrent waitForMediaSourceRegistered loop or startPendingStream's null check sees null
     * and stops.
     */
    @Synchronized
    fun stopStream() {
        frameStats?.stopMonitoring()
        val currentStream = stream
        val projection = mediaProjection
        stream = null
        mediaProjection = null
        announcer.stopStream(currentStream)
        // Encoder callbacks are detached before the preview is stopped and the stream released.
        currentStream?.setEncoderCallbacks(null, null)
        currentStream?.stopPreview()
        currentStream?.release()
        projection?.stop()
        ActiveStateNotifier.INSTANCE.setActive(false)
        restoreVolume()
        // Must run before frameStats is cleared on the next line, because reportFrameStats reads
        // that field.
        reportFrameStats()
        frameStats = null
    }

    /** 将 rotation 的值同步到 v_rotation */
    fun mapRotationKey(bundle: Bundle) {
        // Bundles without a rotation key are left unchanged; updateParams calls this before
        // parsing.
        if (bundle.containsKey("rotation")) {
            bundle.putInt("v_rotation", bundle.getInt("rotation"))
        }
    }

    /**
     * The "data" extra must be a projection Intent: a missing key throws NullPointerException
     * through !!, and another type throws ClassCastException.
     */
    fun startStream(params: Bundle, mediaProjectionCallback: MediaProjection.Callback?) {
        L.logD("startStream hash:${hashCode()} bundle: $params")
        frameStats?.stopMonitoring()
        this.projectionCallback = mediaProjectionCallback
        settings = StreamParams.parser.parse(params, settings)
        val s = settings
        L.logD("startStream params: $s")
        ActiveStateNotifier.INSTANCE.setActive(s.video.isCropEnabled)
        mediaProjectionIntent = params.getParcelable<Parcelable>("data")!! as Intent
        streamUpdateListener = OrientationSyncFactory.create(params)

        val (videoSource, audioSource) = createDefaultSources()
        // The previous stream is only stopped here; its reference is then overwritten by the new
        // one.
        stream?.stopStream()
        val newStream = createStream(videoSource, audioSource)
        this.stream = newStream
        this.frameStats = ProjectionTrack(service, newStream)

        // With pending=true the new stream waits in PENDING until startPendingStream(true, ...) is
        // called; otherwise startup continues at once without the state check.
        val pending = params.getBoolean("pending", false)
        if (pending) {
            L.logD("pending state")
            newStream.pushStatus = PlayState.PENDING
            return
        }
        startPendingStream(false, params)
    }

    fun startPreview(surface: Surface, width: Int, height: Int) {
        L.logD("startPreview width=$width height=$height surface=$surface")
        // Throws IllegalStateException when called before startStream has created a stream.
        val currentStream = stream ?: throw IllegalStateException("stream not initialized")
        if (currentStream.isOnPreview()) {
            currentStream.stopPreview()
        }
        // buildCropRect returns null when cropping is off, so the preview then gets no viewport.
        currentStream.glInterface.setPreviewViewPort(buildCropRect(width, height))
        currentStream.startPreview(surface, width, height)
    }

    fun stopPreview() {
        L.logD("stopPreview")
        // Without a stream this is a no-op; the viewport is cleared even when no preview is
        // running.
        val currentStream = stream ?: return
        currentStream.glInterface.setPreviewViewPort(null)
        if (currentStream.isOnPreview()) {
            currentStream.stopPreview()
        }
    }

    fun updateParams(params: Bundle) {
        L.logD("updateParams params: $params")
        mapRotationKey(params)
        val newSettings = StreamParams.parser.parse(params, settings)
        // Comparisons read the old settings, which is why settings is only replaced at the end. A
        // change of fps, resolution or crop flag triggers an orientation sync and an encoder
        // reset, while a bitrate-only change, for example 4 Mbps to 6 Mbps, takes the cheaper
        // setVideoBitrateOnFly path.
        val resolutionChanged = newSettings.video.fps != settings.video.fps ||
                newSettings.video.resolution != settings.video.resolution ||
                newSettings.video.isCropEnabled != settings.video.isCropEnabled
        if (resolutionChanged) {
            streamUpdateListener?.sync(stream, newSettings)
            stream?.resetVideoEncoder()
        }
        if (newSettings.video.bitrate != settings.video.bitrate) {
            stream?.setVideoBitrateOnFly(newSettings.video.bitrate)
            L.logD("rotation bitrate to ${newSettings.video.bitrate}")
        }
        settings = newSettings
        ActiveStateNotifier.INSTANCE.setActive(newSettings.video.isCropEnabled)
    }

    fun buildParameterSets(): Bundle = Bundle().apply {
        // Every value is null when no stream exists.
        putString("sps", stream?.endpoint)
        putString("pps", stream?.remoteAddress)
        putString("vps", stream?.recordPath)
    }

    /**
     * Returns the PlayState ordinal, so callers depend on the declaration order of PlayState; null
     * without a stream.
     */
    fun getStreamStateCode(): Int? = stream?.pushStatus?.ordinal

    // region 内部实现

    fun applyParams() {
        // Integer settings are used as indexes into enum entries, so an out-of-range value such as
        // protocol 5 with fewer entries throws IndexOutOfBoundsException. Audio is prepared only
        // if video preparation succeeded, and either failure throws RuntimeException. Returns
        // silently when no stream exists.
        L.logD("applyParams")
        val currentStream = stream ?: return
        val enc = currentStream.glInterface
        val s = settings

        // Rendering is forced at the configured fps, and the library's automatic orientation
        // handling is turned off.
        enc.setForceRender(true, s.video.fps)
        enc.setAutoHandleOrientation(false)

        currentStream.streamClient.apply {
            setLogs(s.rtsp.log)
            setProtocol(Protocol.entries[s.rtsp.protocol])
            setReTries(s.rtsp.retry)
            setSocketTimeout(s.rtsp.socketTimeout)
            setSocketType(SocketType.entries[s.rtsp.socketType])
        }

        currentStream.setVideoCodec(VideoCodec.entries[s.video.codec])
        currentStream.setAudioCodec(AudioCodec.entries[s.audio.codec])
        currentStream.setVideoProfile(s.video.profile)
        currentStream.forceCodecType(
            CodecUtil.CodecType.entries[s.video.encodeType],
            CodecUtil.CodecType.entries[s.audio.encodeType]
        )
        currentStream.setTimestampMode(
            TimestampMode.entries[s.video.timestampMode],
            TimestampMode.entries[s.audio.timestampMode]
        )

        val videoOk = stream!!.prepareVideo(
            s.video.resolution.width,
            s.video.resolution.height,
            s.video.bitrate,
            s.video.fps,
            s.video.iFrameInterval,
            s.video.rotation,
            s.video.profile,
            s.video.level
        )
        val audioOk = videoOk && stream!!.prepareAudio(
            s.audio.sampleRate,
            s.audio.isStereo,
            s.audio.bitrate,
            s.audio.isEchoCanceler,
            s.audio.isNoiseSuppressor
        )
        if (!videoOk || !audioOk) throw RuntimeException("Failed to prepare stream")
    }

    fun createDefaultSources(): Pair<VideoSource, AudioSource> {
        // Sources that capture nothing, so a stream can be created before a MediaProjection
        // exists.
        val video: VideoSource = NoVideoSource()
        val audio: AudioSource = NoAudioSource()
        return video to audio
    }

    fun createProjectionSources(): Pair<VideoSource, AudioSource> {
        // Requires initMediaProjection to have set mediaProjection; otherwise !! throws
        // NullPointerException.
        val videoSource = ScreenSource(appContext(), mediaProjection!!, projectionCallback)
        var audioSource: AudioSource = NoAudioSource()
        L.logD("android ${Build.VERSION.RELEASE}")
        // API 29 is Android 10. Below it, or without RECORD_AUDIO, audio stays NoAudioSource and the
        // reason is reported.
        if (Build.VERSION.SDK_INT >= 29) {
            // videoEnabled on the tracker is set only in this API 29+ branch.
            frameStats?.videoEnabled = true
            val hasMicPermission = PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)
            L.logD("mic permission $hasMicPermission")
            if (hasMicPermission) {
                frameStats?.audioEnabled = true
                // Internal audio is captured through the same projection used for the screen.
                audioSource = InternalAudioSource(mediaProjection!!)
            } else {
                PageExposureEvent.createAudioSourceEvent("无权限").reportCount()
            }
        } else {
            PageExposureEvent.createAudioSourceEvent("小于安卓10").reportCount()
        }
        return videoSource to audioSource
    }

    fun createStream(
        videoSource: VideoSource,
        audioSource: AudioSource
    ): MirrorStream {
        // The controller itself is passed as the ConnectChecker, so the connection callbacks below
        // receive the stream's events.
        val created = MirrorStream(appContext(), this, videoSource, audioSource)
        // Enables fallbackVideoEncoder, which waitForMediaSourceRegistered relies on, and the
        // onFallback reports below.
        created.setEncoderFallbackEnabled(true)
        // 绑定视频、音频编码器回调
        created.setEncoderCallbacks(VideoEncoderCallback(), AudioEncoderCallback())
        return created
    }

    fun buildCropRect(width: Int, height: Int): ViewPort? {
        // Null when cropping is off or either size is zero or negative; otherwise a viewport
        // covering the full size from the origin, e.g. 1080x1920 gives ViewPort(0, 0, 1080, 1920).
        if (!settings.video.isCropEnabled || width <= 0 || height <= 0) return null
        return ViewPort(0, 0, width, height)
    }

    fun initMediaProjection(projectionIntent: Intent) {
        L.logD("initMediaProjection")
        // Any earlier projection is stopped before a new one is requested.
        mediaProjection?.stop()

        // 等待前台服务运行，超时后仍继续
        val serviceReady = ScreenProjectionService.waitForRunning(3000L)
        if (!serviceReady) {
            L.logE("initMediaProjection: foreground service not confirmed running after 3s, proceeding anyway")
        }

        val systemService = appContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE)
        val manager = systemService as MediaProjectionManager

        val future = TaskCompletionSource<Boolean>()
        // The projection is obtained on the UI thread while this thread blocks on the completion
        // source; a SecurityException is stored as the task error instead of escaping.
        ThreadUtils.runOnUiThread {
            try {
                mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, projectionIntent)
            } catch (e: SecurityException) {
                L.logE("getMediaProjection SecurityException", e)
                future.setError(e)
                return@runOnUiThread
            }
            future.setResult(true)
        }
        // A timeout yields false and throws; if task is null the comparison is not false, and the
        // check is skipped.
        if (future.task?.waitForCompletion(5L, TimeUnit.SECONDS) == false) {
            throw RuntimeException("get media projection timeout after 5 seconds")
        }
        val error = future.task?.error
        if (error != null) {
            // The stored SecurityException is rethrown wrapped, so callers only need to catch
            // RuntimeException.
            throw RuntimeException("getMediaProjection failed: ${error.message}", error)
        }
    }

    fun replaceMediaSource(video: VideoSource, audio: AudioSource) {
        L.logD("replaceMediaSource")
        // No-op when no stream exists.
        stream?.changeVideoSource(video)
        stream?.changeAudioSource(audio)
    }

    fun startPendingStream(checkPending: Boolean, params: Bundle) {
        // With checkPending=true the call proceeds only from PENDING, so a second resume is logged
        // and ignored.
        if (checkPending && stream?.pushStatus != PlayState.PENDING) {
            L.logW("status is not pending... ${stream?.pushStatus}")
            return
        }
        stream?.pushStatus = PlayState.PRE_PUSHING

        // Parsing again lets the resume Bundle override values given at startStream.
        settings = StreamParams.parser.parse(params, settings)
        L.logD("startPendingStream params: $settings")
        // Encoders are prepared before the projection is created; a prepare failure throws out of
        // this method before any projection exists.
        applyParams()
        try {
            initMediaProjection(mediaProjectionIntent!!)
        } catch (e: Exception) {
            L.logE("startPendingStream: initMediaProjection failed, aborting", e)
            // Any projection failure, including the 5 s timeout, tears down the whole stream.
            stopStream()
            return
        }
        val (videoSrc, audioSrc) = createProjectionSources()
        replaceMediaSource(videoSrc, audioSrc)

        streamUpdateListener?.sync(stream, settings)
        sessionTracker.track(stream, settings)
        stream?.configureUrl(settings.rtsp)

        frameStats?.startMonitoring()
        stream?.startStream("rtsp://127.0.0.1:${settings.rtsp.port}/${settings.rtsp.app}/${settings.rtsp.stream}")
        startTimeMillis = SystemClock.uptimeMillis()

        // Blocks this thread for at least one 6 s window per video encoder tried.
        val registered = waitForMediaSourceRegistered()
        // stream 已被 stopStream() 置空时不再继续
        if (stream == null) return
        L.logDF("media source registered: $registered")
        if (!registered) {
            L.logE("media source register failed")
            stopStream()
            return
        }
        L.logD("Announce ${stream?.streamUrl}")

        // Muting happens only when internal playback audio is captured, and muteAudio also checks
        // autoMute.
        if (audioSrc is InternalAudioSource) {
            muteAudio()
        }
        announcer.saveRecord(stream ?: throw IllegalStateException("stream not initialized"), settings.record)
    }

    fun waitForMediaSourceRegistered(): Boolean {
        // Loops per encoder: polls every 50 ms until a 6 s deadline, checks once more after it,
        // then asks the stream for the next video encoder. SUCCESS resets the encoder and restarts
        // the timer and loop, FAILED or NO_NEXT_ENCODER return false, and the loop ends with false
        // once stopStream nulls stream. If two fallbacks succeed and the third returns
        // NO_NEXT_ENCODER, the wait lasts about 18 s.
        val rtspConfig = settings.rtsp
        while (stream != null) {
            // 每轮最多等待 6 秒，超时则切换到下一个视频编码器后重试
            val deadline = SystemClock.uptimeMillis() + 6_000
            while (SystemClock.uptimeMillis() < deadline) {
                // Registration is looked up by scheme "rtsp" plus the configured app and stream
                // names.
                if (MediaServer.getLazyInstance().value.isRegistered("rtsp", "", rtspConfig.app, rtspConfig.stream)) {
                    return true
                }
                Thread.sleep(50L)
            }
            if (MediaServer.getLazyInstance().value.isRegistered("rtsp", "", rtspConfig.app, rtspConfig.stream)) {
                return true
            }
            // Re-read because stopStream may have cleared the field during the sleep loop.
            val currentStream = stream ?: return false
            L.logW("register media source timeout after 6 seconds, fallback to next video encoder")
            when (currentStream.fallbackVideoEncoder("register media source timeout")) {
                FallbackResult.SUCCESS -> {
                    L.logW("fallback video encoder success, wait media source registered again")
                    currentStream.resetVideoEncoder()
                    // Restarting the timer makes pushTime in reportFrameStats count from the
                    // latest encoder.
                    startTimeMillis = SystemClock.uptimeMillis()
                }
                FallbackResult.FAILED -> {
                    L.logE("fallback video encoder failed")
                    return false
                }
                FallbackResult.NO_NEXT_ENCODER -> {
                    L.logE("fallback video encoder failed: no next encoder")
                    return false
                }
            }
        }
        return false
    }

    fun muteAudio() {
        // Lowers the music stream to 1 rather than 0 without showing UI (flags 0). Volumes of 0 or
        // 1 are left alone and savedVolume is not set, e.g. volume 8 is saved and set to 1.
        if (!settings.rtsp.autoMute) return
        val audioManager = appContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (currentVolume <= 1) return
        savedVolume = currentVolume
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        L.logD("audio volume mute $currentVolume -> 1")
    }

    fun restoreVolume() {
        // Restores only while the volume is still at most 1, so a volume raised meanwhile is kept:
        // saved 8 with current 1 restores 8, while current 5 stays 5. savedVolume is reset to 0
        // either way, so a second call does nothing.
        if (!settings.rtsp.autoMute || savedVolume <= 1) return
        val audioManager = appContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (currentVolume <= 1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
            L.logD("audio volume restore $currentVolume -> $savedVolume")
        } else {
            L.logD("audio volume skip restore, current=$currentVolume, last=$savedVolume")
        }
        savedVolume = 0
    }

    // endregion

    // region 连接状态回调

    override fun onAuthError() = L.logE("onAuthError")
    /**
     * These callbacks only log and change no controller state.
     */
    override fun onAuthSuccess() = L.logD("onAuthSuccess")
    override fun onConnectionSuccess() = L.logD("onConnectionSuccess")
    override fun onDisconnect() = L.logD("onDisconnect")
    override fun onConnectionFailed(reason: String) = L.logE("onConnectionFailed: $reason")
    override fun onConnectionStarted(url: String) = L.logD("onConnectionStarted: $url")

    // endregion

    fun reportFrameStats() = frameStats?.let { tracker ->
        val violations = mutableListOf<String>()
        // Audio checks apply only while the tracker is active; video and data checks always apply.
        // All violations are joined by "|" into one event with the summary and elapsed seconds,
        // e.g. "视频帧无效|视频丢帧". Nothing is reported when frameStats is null or no check fails.
        if (tracker.isActive) {
            if (!tracker.hasLastValidLevels()) violations.add("PCM无效")
            if (!tracker.hasAudioFrames()) violations.add("音频帧无效")
            if (tracker.hasDropAudioFrames()) violations.add("音频丢帧")
        }
        if (!tracker.hasVideoFrames()) violations.add("视频帧无效")
        if (!tracker.hasSentFrames()) violations.add("数据无效")
        if (tracker.hasDropVideoFrames()) violations.add("视频丢帧")
        if (violations.isNotEmpty()) {
            val elapsed = (SystemClock.uptimeMillis() - startTimeMillis) / 1000
            PageExposureEvent.createStreamEvent(violations.joinToString("|"))
                .putSourceData("summary", tracker.statsSummary)
                .putSourceData("pushTime", elapsed.toString())
                .reportCount()
        }
    }

    /**
     * chooseEncoder returns null and beforeConfigure only logs; only onFallback reports anything.
     */
    class VideoEncoderCallback : EncoderCallback {
        override fun chooseEncoder(micList: List<MediaCodecInfo>): MediaCodecInfo? {
            L.logD("before video encode choose")
            return null
        }

        override fun beforeConfigure(codec: MediaCodec, format: MediaFormat) {
            L.logD("before apply video encode format $format")
        }

        override fun onFallback(encoder: MediaCodecInfo, error: Throwable?) {
            // When error is null the message ends in "null".
            val message = "video encoder fallback: ${encoder.name} - ${error?.message}"
            L.logW(message)
            PageExposureEvent.createCodecEvent(message).reportCount()
        }
    }

    /**
     * Same behaviour as VideoEncoderCallback, with audio labels in the logs and reported messages.
     */
    class AudioEncoderCallback : EncoderCallback {
        override fun chooseEncoder(micList: List<MediaCodecInfo>): MediaCodecInfo? {
            L.logD("before audio encode choose")
            return null
        }

        override fun beforeConfigure(codec: MediaCodec, format: MediaFormat) {
            L.logD("before apply audio encode format $format")
        }

        override fun onFallback(encoder: MediaCodecInfo, error: Throwable?) {
            val message = "audio encoder fallback: ${encoder.name} - ${error?.message}"
            L.logW(message)
            PageExposureEvent.createCodecEvent(message).reportCount()
        }
    }
}
