/*
 * Runs one WebRTC screen-cast session in which the phone makes the offer. The init block builds
 * the pieces in order: a PeerConnectionFactory, a Unified Plan PeerConnection and a data channel.
 * When a ProjectionConfig is given it also uses EGL-backed codecs, adds an audio device module fed
 * by a ProjectionAudioSource when audio is on and the system is Q or later, and sets up the screen
 * capturer, its tracks and a display listener. Signalling goes through createOffer,
 * setRemoteAnswer and addRemoteIceCandidate; remote candidates that arrive before the answer is
 * applied wait in pendingCandidates. Observer callbacks write the volatile state strings and
 * candidate counters that the getters and describeCandidateStats read. release, or the init
 * failure path, tears everything down with each step isolated.
 */
package tv.huan.mobile.xiaoyou.cast.rtc

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack
import rtc.capture.ProjectionAudioSource
import rtc.capture.ProjectionConfig
import rtc.capture.SdpObserverAdapter
import rtc.capture.UrlBundle

/**
 * 一次 webrtc 投屏会话。手机作为 peerConnection 的 offerer,sender 侧:
 * - 视频轨:[ScreenCapturerAndroid] + SurfaceTextureHelper -> createVideoSource -> createVideoTrack("screen0", ...)
 * - 音频轨:开启音频且系统版本 >= Q 时,[JavaAudioDeviceModule] 使用 [ProjectionAudioSource] 作为音频缓冲回调,
 *   并绑定采集器的 mediaProjection
 * - 数据通道:label 为 dataChannelLabel,收发 UTF-8 文本
 * - 编码偏好:`setCodecPreferences` 把 H264 排在首位
 * - 动态码率:[applyBitrate] -> `pc.setBitrate` + sender encoding params 双重下发
 *
 * [callback] 可能在 PeerConnection 内部线程回调,调用方需自行切主线程。
 */
class RtcScreenSession(
    private val appContext: Context,
    iceServerConfigs: List<UrlBundle>,
    dataChannelLabel: String,
    private val config: ProjectionConfig?,
    private val callback: SessionCallback,
) {

    /**
     * initialized is process-wide, so every session after the first skips
     * PeerConnectionFactory.initialize.
     */
    companion object {
        private val initialized = AtomicBoolean(false)

        /**
         * 确保 WebRtc 全局只初始化一次。
         */
        private fun initializeWebRtc(context: Context) {
            // compareAndSet checks and sets the flag in one atomic step, so two sessions built at
            // once on different threads cannot both run initialize.
            if (initialized.compareAndSet(false, true)) {
                val appContext = context.applicationContext
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appContext)
                        .createInitializationOptions(),
                )
            }
        }

        /**
         * 按当前屏幕真实像素算采集分辨率:长边封顶 1280(另一边等比例缩),
         * 宽高各自向下 16 对齐,最小 160。
         */
        fun computeCaptureSize(context: Context): Pair<Int, Int> {
            // Works from the real pixel size, which includes system bars. Example: 1080x2400 gives
            // longScale 1280/2400 ≈ 0.5333, so the width becomes 576 (already a multiple of 16)
            // and the height 1280, giving 576x1280; a 720x1280 screen keeps scale 1.
            val metrics = DisplayMetrics()
            (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                .getDisplay(Display.DEFAULT_DISPLAY)
                .getRealMetrics(metrics)
            val longDim = maxOf(metrics.widthPixels, metrics.heightPixels).toFloat()
            val longScale = if (longDim > 1280f) (1280f / longDim) else 1f
            // Dividing by 16 and multiplying back rounds down, e.g. 600 becomes 592; the 160 floor
            // applies afterwards and is itself a multiple of 16, and orientation is kept because
            // width and height are scaled separately.
            val w = (((metrics.widthPixels * longScale).toInt() / 16) * 16).coerceAtLeast(160)
            val h = (((metrics.heightPixels * longScale).toInt() / 16) * 16).coerceAtLeast(160)
            return w to h
        }
    }

    /**
     * 会话事件回调。
     */
    interface SessionCallback {
        /**
         * State arguments in these methods are WebRTC enum constant names such as CONNECTED or
         * OPEN; onCaptureSizeChanged is called from the display listener on the main looper.
         */
        fun onIceConnectionState(state: String)
        fun onConnectionState(state: String)
        fun onDataChannelState(state: String)
        fun onMessage(text: String)
        fun onLocalIceCandidate(candidate: IceCandidate)
        fun onCaptureSizeChanged(width: Int, height: Int)
        fun onScreenStopped()
    }

    /**
     * Stays null when no config is given, because then the factory is built without EGL codecs and
     * no capture is set up.
     */
    private var eglBase: EglBase?
    private val factory: PeerConnectionFactory
    private val peerConnection: PeerConnection
    private val dataChannel: DataChannel
    /**
     * Volatile because applyCaptureFormat reads it on the main looper while release clears it.
     */
    @Volatile private var screenCapturer: ScreenCapturerAndroid? = null
    private var videoTrack: VideoTrack? = null

    /**
     * 本会话创建的源与轨道,释放时逐个手动 dispose。
     */
    private var videoSource: org.webrtc.VideoSource? = null
    private var audioTrack: org.webrtc.AudioTrack? = null
    private var audioSource: org.webrtc.AudioSource? = null
    /**
     * Set in init only when audio is enabled on Q or later; setupScreenCapture treats its presence
     * as the signal to build an audio track.
     */
    private var audioBufferCallback: ProjectionAudioSource? = null

    /**
     * 开启音频时自建的 ADM,释放时手动 release。
     */
    private var audioDeviceModule: org.webrtc.audio.JavaAudioDeviceModule? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    // remote description / candidate 门控:setRemoteDescription 前到达的 remote candidate 缓冲,
    // onSetSuccess 时一并 addIceCandidate
    private var remoteDescriptionSet = false
    /**
     * pendingCandidates also serves as the lock that guards both itself and remoteDescriptionSet.
     */
    private val pendingCandidates = ArrayList<IceCandidate>()

    // ICE 候选类型统计(自诊 STUN/TURN 通道):
    // stunAvailable/turnAvailable 由 [iceServerConfigs] 推断(URI 前缀 'stun'/'turn'),生成状态行时
    // 与 host/srflx/relay 计数一起给出判断依据
    private val stunAvailable = iceServerConfigs.any { it.urls.any { url -> url.startsWith("stun") } }
    /**
     * Prefix matching means a config with only a stun: URL gives stunAvailable true and
     * turnAvailable false, while turns: URLs also count as TURN.
     */
    private val turnAvailable = iceServerConfigs.any { it.urls.any { url -> url.startsWith("turn") } }
    /**
     * Set only by release; sendText, applyBitrate and the display path check it, so they do
     * nothing after teardown.
     */
    @Volatile private var closed = false
    /**
     * These three start as NEW and then hold the last enum name the observers reported.
     */
    @Volatile private var connectionState = "NEW"
    @Volatile private var iceConnectionState = "NEW"
    @Volatile private var dataChannelState = "NEW"

    // 本地 host 候选数
    @Volatile private var hostCandidateCount = 0

    // STUN 反射(srflx)候选数
    @Volatile private var srflxCandidateCount = 0

    // TURN 中继(relay)候选数,有表示中继已分配
    @Volatile private var relayCandidateCount = 0

    // 当前采集分辨率;屏幕变化时由 applyCaptureFormat 比较,有变化才 changeCaptureFormat
    @Volatile private var captureWidth = 0

    /**
     * Both start at 0 and are first set to config.width/height in setupScreenCapture, so the first
     * display event compares the computed size against the configured size.
     */
    @Volatile private var captureHeight = 0

    /**
     * Kept so release and the init failure path can unregister the listener; both stay null when
     * no config is given.
     */
    private var displayManager: DisplayManager? = null
    private var displayListener: DisplayManager.DisplayListener? = null

    /**
     * PeerConnection 事件:记录状态、统计本地候选并转发给 [callback]。
     */
    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidateError(event: IceCandidateErrorEvent) {
            // 记录收集失败的 url 与错误码,便于区分 STUN 还是 TURN 出错
            Log.w(
                "XYRtc",
                "ICE 收集错误: url=${event.url} code=${event.errorCode} ${event.errorText}",
            )
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit

        // The state is stored before notifying, so a getter called from inside the callback
        // already sees the new value.
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            iceConnectionState = state.name
            callback.onIceConnectionState(state.name)
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit

        // Counting happens before forwarding, so describeCandidateStats already includes this
        // candidate when the callback runs.
        override fun onIceCandidate(candidate: IceCandidate) {
            countCandidateType(candidate.sdp)
            Log.i("XYRtc", "本地候选 ↑ ${candidate.sdp}")
            callback.onLocalIceCandidate(candidate)
        }

        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = Unit

        override fun onAddStream(stream: MediaStream) = Unit

        override fun onRemoveStream(stream: MediaStream) = Unit

        // Channels opened by the remote side get the same observer, so their messages reach the
        // same callback and their state overwrites dataChannelState.
        override fun onDataChannel(channel: DataChannel) {
            registerChannelObserver(channel)
        }

        override fun onRenegotiationNeeded() = Unit

        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            connectionState = newState.name
            callback.onConnectionState(newState.name)
        }
    }

    /**
     * The *Inner locals track what has been created so far; the catch block needs them because the
     * class vals are assigned only at the end of a successful try.
     */
    init {
        initializeWebRtc(appContext)
        var localEglBase: EglBase? = null
        var factoryInner: PeerConnectionFactory? = null
        var peerConnectionInner: PeerConnection? = null
        var dataChannelInner: DataChannel? = null
        try {
            // Without a config the factory uses default codec factories and no EGL context, and
            // the session carries only the data channel.
            if (config == null) {
                factoryInner = PeerConnectionFactory.builder().createPeerConnectionFactory()
            } else {
                val local = EglBase.create()
                localEglBase = local
                // The two true flags of DefaultVideoEncoderFactory enable the Intel VP8 encoder
                // and H264 High profile; encoder and decoder share the EGL context made just
                // above.
                val factoryBuilder = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(DefaultVideoEncoderFactory(local.eglBaseContext, true, true))
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(local.eglBaseContext))
                // Below Q or with audio off, no audio module or buffer callback is created, and
                // setupScreenCapture then adds no audio track.
                if (config.isAudioEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val bufferCallback = ProjectionAudioSource()
                    audioBufferCallback = bufferCallback
                    val admInner = org.webrtc.audio.JavaAudioDeviceModule.builder(appContext)
                        .setAudioBufferCallback(bufferCallback)
                        .createAudioDeviceModule()
                    factoryBuilder.setAudioDeviceModule(admInner)
                    audioDeviceModule = admInner
                }
                factoryInner = factoryBuilder.createPeerConnectionFactory()
            }
            // factoryInner is assigned on both branches above, so the assertion holds whenever
            // this line is reached.
            val factory = factoryInner!!
            val iceServers = iceServerConfigs.map { serverConfig ->
                val builder = PeerConnection.IceServer.builder(serverConfig.urls)
                // UrlBundle.label becomes the ICE server username and tag the password, each set
                // only when non-empty.
                if (!serverConfig.label.isNullOrEmpty()) {
                    builder.setUsername(serverConfig.label)
                }
                if (!serverConfig.tag.isNullOrEmpty()) {
                    builder.setPassword(serverConfig.tag)
                }
                builder.createIceServer()
            }
            val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
                // 固定使用 Unified Plan
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
            // A null PeerConnection is turned into an exception so the catch block disposes the
            // factory, audio module and EGL context.
            peerConnectionInner = factory.createPeerConnection(rtcConfig, observer)
                ?: error("createPeerConnection returned null")
            val peerConnection = peerConnectionInner
            // Creating the channel locally before createOffer makes the offer carry a data
            // section; DataChannel.Init defaults are used.
            dataChannelInner = peerConnection.createDataChannel(dataChannelLabel, DataChannel.Init())
            val dataChannel = dataChannelInner
            registerChannelObserver(dataChannel)
            if (config != null) {
                // localEglBase is non-null here because it is set on the same branch that requires
                // a non-null config.
                setupScreenCapture(localEglBase!!, factory, peerConnection, config)
            }
            // The class fields are assigned only after capture setup has succeeded.
            eglBase = localEglBase
            this.factory = factory
            this.peerConnection = peerConnection
            this.dataChannel = dataChannel

            // 监听默认屏幕变化,分辨率变化时切换采集格式
            if (config != null) {
                watchDisplayChanges()
            }
        } catch (setupFailure: Throwable) {
            // 初始化失败时逐项独立清理已创建的资源,避免一处抛错跳过其余释放
            // 取消屏幕变化监听
            displayListener?.let { listener ->
                runCatching { displayManager?.unregisterDisplayListener(listener) }
            }
            displayListener = null
            displayManager = null
            screenCapturer?.let { capturer ->
                runCatching { capturer.stopCapture() }
                runCatching { capturer.dispose() }
            }
            screenCapturer = null
            dataChannelInner?.let { channel ->
                runCatching { channel.unregisterObserver() }
                runCatching { channel.close() }
                runCatching { channel.dispose() }
            }
            peerConnectionInner?.let { pc ->
                runCatching { pc.close() }
                runCatching { pc.dispose() }
            }
            videoTrack?.let { runCatching { it.dispose() } }
            videoTrack = null
            videoSource?.let { runCatching { it.dispose() } }
            videoSource = null
            audioTrack?.let { runCatching { it.dispose() } }
            audioTrack = null
            audioSource?.let { runCatching { it.dispose() } }
            audioSource = null
            surfaceTextureHelper?.let { runCatching { it.dispose() } }
            surfaceTextureHelper = null
            // The factory is disposed after the tracks, sources and texture helper made from it,
            // and before the audio module and EGL context it was built with.
            runCatching { factoryInner?.dispose() }
            audioBufferCallback?.let { runCatching { it.stop() } }
            audioBufferCallback = null
            audioDeviceModule?.let { runCatching { it.release() } }
            audioDeviceModule = null
            localEglBase?.let { runCatching { it.release() } }
            eglBase = null
            // Rethrowing makes the constructor fail, so the caller never receives a half-built
            // session.
            throw setupFailure
        }
    }

    /**
     * 注册屏幕采集到 VideoSource,设偏好编码、发 视频轨 + 音频轨(若开启音频)。失败由调用点统一清理。
     */
    private fun setupScreenCapture(eglBase: EglBase, factory: PeerConnectionFactory, peerConnection: PeerConnection, config: ProjectionConfig) {
        // isScreencast=true,按屏幕共享内容处理
        val videoSource = factory.createVideoSource(true)
        // Each resource goes into its field right after creation, so a later throw leaves it
        // reachable for the init catch block.
        this.videoSource = videoSource
        val surfaceTextureHelper = SurfaceTextureHelper.create("RtcScreenCapture", eglBase.eglBaseContext)
        this.surfaceTextureHelper = surfaceTextureHelper
        // A system stop of the projection is forwarded as onScreenStopped; the session does not
        // release itself here.
        val capturer = ScreenCapturerAndroid(
            config.projectionData,
            object : MediaProjection.Callback() {
                override fun onStop() {
                    this@RtcScreenSession.callback.onScreenStopped()
                }
            },
        )
        screenCapturer = capturer
        capturer.initialize(surfaceTextureHelper, appContext, videoSource.capturerObserver)
        // Capture starts at the configured size and fps rather than computeCaptureSize; the
        // display listener switches only when a later computed size differs.
        capturer.startCapture(config.width, config.height, config.fps)
        captureWidth = config.width
        captureHeight = config.height

        // 视频轨 id 为 screen0,后续按此 id 查找 transceiver / sender
        val videoTrack = factory.createVideoTrack("screen0", videoSource)
        this.videoTrack = videoTrack
        // Video and audio tracks share the stream id screen_stream, so the remote side can group
        // them as one stream.
        peerConnection.addTrack(videoTrack, listOf("screen_stream"))

        // 音频:ProjectionAudioSource 绑定采集器的 mediaProjection,为 ADM 提供音频数据
        val audioCallback = audioBufferCallback
        if (config.isAudioEnabled && audioCallback != null) {
            // The projection is read after startCapture, which is the call in which
            // ScreenCapturerAndroid obtains it.
            audioCallback.setProjection(capturer.mediaProjection)
            val audioSource = factory.createAudioSource(MediaConstraints())
            this.audioSource = audioSource
            val audioTrack = factory.createAudioTrack("screen_audio0", audioSource)
            this.audioTrack = audioTrack
            peerConnection.addTrack(audioTrack, listOf("screen_stream"))
        }

        // 编码偏好:H264 排首位,其余编码保持原顺序在后;本机无 H264 或设置失败时保持默认协商顺序
        runCatching {
            val videoSender = factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
            // Example: capabilities VP8, VP9, H264, AV1 become H264, VP8, VP9, AV1; several H264
            // entries with different profiles all move to the front in their original order.
            val preferred = videoSender.codecs.filter { it.name.equals("H264", ignoreCase = true) }
            val fallback = videoSender.codecs.filter { !it.name.equals("H264", ignoreCase = true) }
            if (preferred.isEmpty()) {
                Log.w("XYRtc", "本机无 H264 编码能力,保持默认协商顺序")
                return@runCatching
            }
            val orderedCodecs = preferred + fallback
            // The transceiver is found through the screen0 track id set above.
            val videoTransceiver = peerConnection.transceivers.firstOrNull {
                it.sender?.track()?.id() == "screen0"
            }
            // accepted is null when no transceiver matches, and the log says so; a throw from
            // setCodecPreferences is caught and only logged.
            val accepted = videoTransceiver?.setCodecPreferences(orderedCodecs)
            Log.i("XYRtc", "编码偏好 H264 优先(${preferred.size} 项) -> ${accepted ?: "transceiver 未找到"}")
        }.onFailure { failure ->
            Log.w("XYRtc", "setCodecPreferences 失败: ${failure.message}")
        }
    }

    /**
     * 监听默认屏幕变化,未关闭时触发 [applyCaptureFormat]。
     */
    private fun watchDisplayChanges() {
        val dm = appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = Unit

            override fun onDisplayChanged(displayId: Int) {
                // Only the default display is handled, the same display that computeCaptureSize
                // measures.
                if (displayId != Display.DEFAULT_DISPLAY || closed) {
                    return
                }
                applyCaptureFormat()
            }

            override fun onDisplayRemoved(displayId: Int) = Unit
        }
        // Events arrive on the main looper, so applyCaptureFormat runs on the main thread.
        dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        displayManager = dm
        displayListener = listener
    }

    /**
     * 按当前屏幕重算采集分辨率,只在分辨率有真实变化时 changeCaptureFormat,成功后通知回调。
     */
    private fun applyCaptureFormat() {
        // Returns early for sessions with no config or capturer, and after release.
        val currentConfig = config ?: return
        val capturer = screenCapturer ?: return
        if (closed) {
            return
        }
        val (newWidth, newHeight) = computeCaptureSize(appContext)
        // Example: rotating a 1080x2400 screen to landscape computes 1280x576 instead of 576x1280,
        // so the format is switched; an event that leaves the size unchanged stops here.
        if (newWidth == captureWidth && newHeight == captureHeight) {
            return
        }
        // The new size is recorded before changeCaptureFormat, and onCaptureSizeChanged fires only
        // if that call does not throw.
        captureWidth = newWidth
        captureHeight = newHeight
        // The frame rate stays at the configured fps; only the dimensions change.
        val effectiveFps = currentConfig.fps
        runCatching { capturer.changeCaptureFormat(newWidth, newHeight, effectiveFps) }
            .onSuccess { callback.onCaptureSizeChanged(newWidth, newHeight) }
    }

    private fun registerChannelObserver(channel: DataChannel) {
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit

            override fun onStateChange() {
                val state = channel.state().name
                dataChannelState = state
                callback.onDataChannelState(state)
            }

            // remaining() bytes are copied from the buffer's current position and decoded as UTF-8
            // whether or not the message is flagged binary.
            override fun onMessage(buffer: DataChannel.Buffer) {
                val data = ByteArray(buffer.data.remaining())
                buffer.data.get(data)
                callback.onMessage(String(data, StandardCharsets.UTF_8))
            }
        })
    }

    /**
     * 按候选 SDP 中的 typ 统计本地候选类型。
     */
    private fun countCandidateType(sdp: String) {
        // The first match wins, so each candidate counts toward at most one type, and types such
        // as prflx count toward none.
        when {
            sdp.contains(" typ host") -> hostCandidateCount += 1
            sdp.contains(" typ srflx") -> srflxCandidateCount += 1
            sdp.contains(" typ relay") -> relayCandidateCount += 1
        }
    }

    /**
     * 投屏状态行用,一条字符串含 host/srflx/relay 计数 + STUN/TURN 判断。
     */
    fun describeCandidateStats(): String {
        // The counter is checked before the configured flag, so a check mark reflects candidates
        // actually seen, while a cross means a server was configured but no such candidate has
        // appeared yet.
        val stunState = when {
            srflxCandidateCount > 0 -> "STUN ✓(公网映射已拿到)"
            stunAvailable -> "STUN ✗(3478/UDP 不通或无响应,看上方 ICE 收集错误行)"
            else -> "STUN -(未下发)"
        }
        val turnState = when {
            relayCandidateCount > 0 -> "TURN ✓(中继已分配)"
            turnAvailable -> "TURN ✗(凭证错或端口不通,看上方 ICE 收集错误行)"
            else -> "TURN -(未下发)"
        }
        // The counts keep growing during gathering, so the line is a snapshot, e.g. host=2 srflx=1
        // relay=0 followed by the two verdicts.
        return "候选收集: host=$hostCandidateCount srflx=$srflxCandidateCount relay=$relayCandidateCount | $stunState | $turnState"
    }

    /**
     * These return the last enum name seen by the observers, or NEW before any event.
     */
    fun getDataChannelState(): String = dataChannelState

    fun getIceConnectionState(): String = iceConnectionState

    fun getConnectionState(): String = connectionState

    /**
     * 生成 SDP offer 并在 setLocalDescription 成功后回调;编码偏好已由 [setupScreenCapture] 内置。
     */
    fun createOffer(onSuccess: (String) -> Unit, onFailure: (String) -> Unit) {
        // The offer is passed unchanged to setLocalDescription, and onSuccess receives its SDP
        // text only after that succeeds; both callbacks may run on WebRTC threads, and failure
        // messages name the step that failed.
        peerConnection.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(desc: SessionDescription) {
                peerConnection.setLocalDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() {
                        onSuccess(desc.description)
                    }

                    override fun onSetFailure(error: String?) {
                        onFailure("setLocalDescription: $error")
                    }
                }, desc)
            }

            override fun onCreateFailure(error: String?) {
                onFailure("createOffer: $error")
            }
        }, MediaConstraints())
    }

    /**
     * The sdp is always wrapped as an ANSWER, matching the offer made by createOffer.
     */
    fun setRemoteAnswer(sdp: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        peerConnection.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                // The flag is set and the queue drained under the same lock addRemoteIceCandidate
                // uses, so a candidate either enters the queue before the drain or sees the flag
                // and is added directly.
                synchronized(pendingCandidates) {
                    remoteDescriptionSet = true
                    pendingCandidates.forEach { peerConnection.addIceCandidate(it) }
                    pendingCandidates.clear()
                }
                // onSuccess runs only after the buffered candidates have been handed to the
                // PeerConnection.
                onSuccess()
            }

            override fun onSetFailure(error: String?) {
                onFailure("setRemoteDescription: $error")
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /**
     * 添加远端 ICE candidate:setRemoteDescription 完成前到达的先缓冲到 pendingCandidates,
     * onSetSuccess 时一并 addIceCandidate。
     */
    fun addRemoteIceCandidate(candidate: String, sdpMid: String?, mLineIndex: Int) {
        // Only the buffer-or-add decision is made under the lock; addIceCandidate for the ready
        // case runs outside it.
        val remoteCandidate = IceCandidate(sdpMid, mLineIndex, candidate)
        val ready = synchronized(pendingCandidates) {
            if (!remoteDescriptionSet) {
                pendingCandidates.add(remoteCandidate)
                false
            } else {
                true
            }
        }
        if (ready) {
            peerConnection.addIceCandidate(remoteCandidate)
        }
    }

    /**
     * Returns false after release or while the locally created channel is not OPEN, otherwise the
     * result of send; text goes out as a non-binary message, matching the UTF-8 decoding in
     * onMessage.
     */
    fun sendText(text: String): Boolean {
        if (closed) {
            return false
        }
        if (dataChannel.state() != DataChannel.State.OPEN) {
            return false
        }
        val bytes = text.toByteArray(StandardCharsets.UTF_8)
        val buffer = ByteBuffer.wrap(bytes)
        return dataChannel.send(DataChannel.Buffer(buffer, false))
    }

    /**
     * 双重下发码率:`setBitrate(min, start, max)`,再把视频 sender 的编码参数设为
     * min/max 码率、25fps、BALANCED;任一步失败都忽略。仅投屏会话且未关闭时生效。
     */
    fun applyBitrate(minBps: Int, startBps: Int, maxBps: Int) {
        // Sessions built without a config have no video sender, so they return here.
        val sourceReady = config != null && !closed
        if (!sourceReady) {
            return
        }
        runCatching {
            // setBitrate covers the whole PeerConnection and its result is only logged, e.g.
            // minBps 500000 shows as 500k.
            val success = peerConnection.setBitrate(minBps, startBps, maxBps)
            Log.i("XYRtc", "setBitrate(${minBps / 1000}k~${maxBps / 1000}k) -> $success")
        }
        runCatching {
            // The sender is found by the screen0 track id; if none matches, only the setBitrate
            // step has taken effect.
            val sender = peerConnection.senders.firstOrNull { it.track()?.id() == "screen0" }
            if (sender != null) {
                val parameters = sender.parameters
                // Every encoding gets the same min and max bitrate and a 25 fps cap, independent
                // of config.fps.
                parameters.encodings?.forEach { encoding ->
                    encoding.minBitrateBps = minBps
                    encoding.maxBitrateBps = maxBps
                    encoding.maxFramerate = 25
                }
                // BALANCED lets WebRTC lower both resolution and frame rate when bandwidth is
                // short.
                parameters.degradationPreference = RtpParameters.DegradationPreference.BALANCED
                val success = sender.setParameters(parameters)
                Log.i("XYRtc", "sender encoding(${minBps / 1000}k~${maxBps / 1000}k,25fps,BALANCED) -> $success")
            }
        }
    }

    /**
     * 释放本 session 所有 native 资源,每一项独立释放,只执行一次。
     */
    fun release() {
        if (closed) {
            return
        }
        // closed is set first so the display listener, sendText and applyBitrate stop acting while
        // teardown proceeds.
        closed = true
        displayListener?.let { listener ->
            runCatching { displayManager?.unregisterDisplayListener(listener) }
        }
        displayListener = null
        displayManager = null
        screenCapturer?.let { capturer ->
            runCatching { capturer.stopCapture() }
            runCatching { capturer.dispose() }
        }
        screenCapturer = null
        // Unregistering before close keeps the channel's closing state changes from reaching the
        // callback.
        runCatching { dataChannel.unregisterObserver() }
        runCatching { dataChannel.close() }
        runCatching { dataChannel.dispose() }
        // The PeerConnection goes before the tracks and sources it sent, and the factory after all
        // of them, in the same order as the init failure path.
        runCatching { peerConnection.close() }
        runCatching { peerConnection.dispose() }
        videoTrack?.let { runCatching { it.dispose() } }
        videoTrack = null
        videoSource?.let { runCatching { it.dispose() } }
        videoSource = null
        audioTrack?.let { runCatching { it.dispose() } }
        audioTrack = null
        audioSource?.let { runCatching { it.dispose() } }
        audioSource = null
        surfaceTextureHelper?.let { runCatching { it.dispose() } }
        surfaceTextureHelper = null
        runCatching { factory.dispose() }
        // The buffer callback is stopped after the factory is disposed, then the audio module it
        // fed is released.
        audioBufferCallback?.let { runCatching { it.stop() } }
        audioBufferCallback = null
        audioDeviceModule?.let { runCatching { it.release() } }
        audioDeviceModule = null
        eglBase?.let { runCatching { it.release() } }
        eglBase = null
    }
}
