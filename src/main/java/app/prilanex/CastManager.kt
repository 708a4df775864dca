/*
 * Runs one screen-cast session at a time: an optional P2P link, a signalling negotiation with the
 * TV, then a capture session inside a foreground service. startCast sets isRunning, then either
 * waits for the P2P callback or calls startNegotiation directly. The negotiation coroutine retries
 * ports, applies the TV's limits to the encoder tier, bitrate, frame rate and bitrate mode, and
 * hands the final StreamingConfig to launchSession. That method only assigns the session field on
 * the main thread. stopCast or a session's own stop or fatal-error callback clears isRunning,
 * session, the service and the P2P manager, and every asynchronous step rechecks isRunning so a
 * cancelled cast aborts.
 */
package app.prilanex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.encode.CastSummaryReport
import app.encode.NegotiationClient
import app.encode.ProbingStrategy
import app.encode.ResolutionTier
import app.encode.PrilaNexSession
import app.encode.StreamingConfig
import app.p2p.P2pConnectionCallback
import kotlin.math.ceil
import tv.huan.mobile.xiaoyou.cast.mirror.direct.DirectStreamingForegroundService
import tv.huan.mobile.xiaoyou.cast.mirror.manager.p2p.P2pConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Process-wide singleton, reachable only through getInstance; all cast state lives in these
 * mutable fields and is shared by the public calls, the coroutines and the main-thread posts.
 */
class CastManager private constructor() {

    /**
     * Set only inside a main-thread post once the session is built, so it stays null during P2P
     * setup, negotiation and foreground-service startup.
     */
    private var session: PrilaNexSession? = null
    private var p2pManager: P2pConnectionManager? = null
    /**
     * Master flag: true from startCast until a stop; every async stage checks it before going on.
     */
    private var isRunning = false
    /**
     * Rotation and stretch are kept here, not read from the config, so updateScreenPushParams can
     * change them before or during a session.
     */
    private var rotation: Int = 0
    private var stretchFill: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others launched on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    companion object {
        // The SYNCHRONIZED lazy creates exactly one instance even if getInstance races across
        // threads.
        private val sInstance: CastManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CastManager()
        }

        fun getInstance(): CastManager = sInstance
    }

    /**
     * Derived state: "loading" covers the whole span from startCast until launchSession's post
     * assigns the session.
     */
    val status: String
        get() = when {
            !isRunning -> "idle"
            session == null -> "loading"
            else -> "connected"
        }

    /**
     * Returns at once; progress, failure and stop arrive through the listener.
     */
    fun startCast(
        context: Context,
        projectionData: Intent,
        config: CastConfig,
        listener: CastListener,
    ) {
        // Rejects a second start while any earlier cast is still active or its session object
        // still exists; the listener gets a log message instead.
        if (isRunning || session != null) {
            listener.onLogMessage("投屏已在运行中，请勿重复启动")
            Log.e("PrilaNexManager", "startCast: already running (isRunning=$isRunning, session=${session != null}), silent return")
            return
        }
        // Set before any async work so stopCast can cancel a cast that is still in P2P setup or
        // negotiation.
        isRunning = true

        rotation = config.rotation
        stretchFill = config.stretchFill

        listener.onLogMessage("准备开始投屏...")

        // 1. 如果开启了 P2P
        if (config.enableP2p) {
            listener.onLogMessage("检测到开启 P2P，准备进行 P2P 协商...")
            // On the P2P path negotiation does not start here; P2pNegotiationCallback calls
            // startNegotiation with the TV's P2P IP or a LAN fallback IP as host.
            p2pManager = P2pConnectionManager(
                context.applicationContext,
                P2pNegotiationCallback(listener, config, this, context, projectionData)
            )
            p2pManager?.start()

            // 请求 P2P 连接
            scope.launch {
                    p2pManager?.connect(config.host)
            }
            return
        }

        // 2. 未开启 P2P，直接走常规逻辑
        startNegotiation(context, projectionData, config, listener)
    }

    /**
     * Builds the first StreamingConfig from the probed tier and retries negotiation in a
     * coroutine. On success it narrows the config to the TV's limits and calls launchSession;
     * otherwise it logs a summary report and stops the cast.
     */
    private fun startNegotiation(
        context: Context,
        projectionData: Intent,
        config: CastConfig,
        listener: CastListener,
    ) {
        // Step 1: Negotiate session with TV control server
        val parts = config.host.split(":")
        val host = parts[0]
        val port = parts.getOrNull(1)?.toIntOrNull() ?: 27181

        val encodeConfig = ProbingStrategy.INSTANCE.selectTier(context)
        // Megabits become bits per second with a 1024×1024 factor and a floor of 500000: 4.0 gives
        // 4194304 and 0.4 gives 419430, which is raised to 500000.
        val initialBitrate = (encodeConfig.bitrateMbps * 1024f * 1024f).toInt().coerceAtLeast(500000)
        val networkInfo = ProbingStrategy.INSTANCE.describeNetwork(context)
        // Width and height are rounded down to even values
        val streamingConfig = StreamingConfig(
            host,
            27183,
            27184,
            27185,
            encodeConfig.width and 0x7ffffffe,
            encodeConfig.height and 0x7ffffffe,
            encodeConfig.fps,
            ceil(encodeConfig.bitrateMbps).toInt().coerceAtLeast(1),
            initialBitrate,
            "vbr",
            false,
            48000,
            config.enableAudio,
            config.audioCodec,
            config.softwareEncoder,
            config.lowLatencyMode,
            config.transportProtocol,
            "",
            "unknown",
            networkInfo,
            rotation,
            stretchFill,
        )

        // Logs the width and height after the even-rounding mask, so 1081 shows as 1080.
        listener.onLogMessage("智能探测起手式: ${encodeConfig.name} (${streamingConfig.videoWidth}x${streamingConfig.videoHeight} @ ${streamingConfig.videoFps}fps)")
        listener.onLogMessage("正在与 TV 端进行信令协商...")

        scope.launch {
                var negotiationPort = port
                var result: NegotiationClient.NegotiationResult? = null
                var retryCount = 0
                val maxRetries = 10

                // Up to 10 rounds; the loop stops early on success or once a stop clears
                // isRunning.
                while (retryCount < maxRetries && isRunning) {
                    result = NegotiationClient.negotiate(host, negotiationPort, streamingConfig)
                    if (result.success) break

                    // Only the default port gets the 27180 fallback, and the next round starts
                    // again at 27181. A user-supplied port is retried alone.
                    if (negotiationPort == 27181) {
                        listener.onLogMessage("默认端口 $negotiationPort 协商失败，尝试备用端口 27180...")
                        negotiationPort = 27180
                        Log.e("PrilaNexManager", "Negotiation failed on 27181, fallback to 27180")
                        result = NegotiationClient.negotiate(host, negotiationPort, streamingConfig)
                        if (result.success) break
                        negotiationPort = 27181
                    }

                    // The 1500 ms wait is skipped after the last round, so failure comes after
                    // nine waits, about 13.5 s plus the negotiate calls.
                    retryCount++
                    if (retryCount < maxRetries && isRunning) {
                        listener.onLogMessage("等待 TV 端启动中... (重试 $retryCount/$maxRetries)")
                        delay(1500)
                    }
                }

                // A stop during retries ends the coroutine quietly; stopCast has already done the
                // cleanup.
                if (!isRunning) {
                    listener.onLogMessage("投屏已取消，停止信令协商")
                    return@launch
                }

                if (result != null && result.success) {
                    listener.onLogMessage("协商成功！分配端口: Video=${result.videoPort}, Audio=${result.audioPort}, Control=${result.controlPort}")
                    if (result.tvSdkInt > 0) {
                        val frameRateInfo = result.negotiatedTargetFps?.let { " (降频帧率: ${it}fps)" } ?: ""
                        val tierInfo = result.negotiatedMaxTier?.let { " (限制分辨率Tier: $it)" } ?: ""
                        listener.onLogMessage("TV 设备信息: SDK=${result.tvSdkInt}$frameRateInfo$tierInfo, MAC=${result.tvMac}, IP=${result.tvIp}")
                    }

                    // The TV's answers only lower or replace the probed values; with none of the
                    // optional fields set the session keeps the probed tier, fps and bitrate.
                    var tier = encodeConfig
                    // The fps falls back to the probed tier's fps, even when the tier is lowered
                    // below.
                    val fps = result.negotiatedTargetFps ?: streamingConfig.videoFps
                    var bitrate = (tier.bitrateMbps * 1024f * 1024f).toInt().coerceAtLeast(500000)
                    var bitrateMode = streamingConfig.bitrateMode

                    val maxTier = result.negotiatedMaxTier
                    // The tier is replaced only when the TV's index is below the probed tier's
                    // ordinal. An index outside the enum leaves the probed tier in place.
                    if (maxTier != null && maxTier < encodeConfig.ordinal) {
                        tier = ResolutionTier.values().getOrNull(maxTier) ?: encodeConfig
                        bitrate = (tier.bitrateMbps * 1024f * 1024f).toInt().coerceAtLeast(500000)
                        listener.onLogMessage("因 TV 端要求，强制限制最大分辨率档位至: ${tier.width}x${tier.height}")
                    }
                    val maxBitrateKbps = result.negotiatedMaxBitrateKbps
                    if (maxBitrateKbps != null) {
                        // Kbps times 1000 is set against a 1024×1024-based bitrate: a 2000 kbps
                        // cap gives 2000000, which replaces a 4194304 bitrate.
                        val limit = maxBitrateKbps * 1000
                        if (limit < bitrate) {
                            listener.onLogMessage("因 TV 端要求，强制限制最大码率至: $maxBitrateKbps kbps")
                            bitrate = limit
                        }
                    }
                    val maxFrameRate = result.negotiatedTargetFps
                    if (maxFrameRate != null) {
                        listener.onLogMessage("因 TV 端要求，强制限制最大帧率至: $maxFrameRate fps")
                    }
                    val tvBitrateMode = result.negotiatedBitrateMode
                    if (tvBitrateMode != null) {
                        bitrateMode = tvBitrateMode
                        listener.onLogMessage("因 TV 端要求，强制设定码率模式至: $bitrateMode")
                    }
                    if (result.enableAbr) {
                        listener.onLogMessage("因 TV 端要求，ABR 动态升降档功能已被开启")
                    }

                    // A null or blank session id becomes "rust_cast_" plus the current
                    // milliseconds.
                    val sessionId = result.sessionId?.takeIf { !it.isBlank() }
                        ?: ("rust_cast_" + System.currentTimeMillis())
                    // Null, blank or the literal string "null" from the TV all become "unknown".
                    val tvNetwork = result.tvNetwork?.takeIf { !it.isBlank() && it != "null" } ?: "unknown"
                    val sessionNetworkInfo = ProbingStrategy.INSTANCE.describeNetwork(context)

                    // rotation and stretchFill are read again here, so updates made during
                    // negotiation reach the session. The Mbps field is the ceiling of the final
                    // bitrate: 2000000 bps gives 2.
                    val sessionConfig = streamingConfig.copy(
                        streamingConfig.targetHost,
                        result.videoPort,
                        result.audioPort,
                        result.controlPort,
                        tier.width and 0x7ffffffe,
                        tier.height and 0x7ffffffe,
                        fps,
                        ceil(bitrate / 1024.0 / 1024.0).toInt().coerceAtLeast(1),
                        bitrate,
                        bitrateMode,
                        result.enableAbr,
                        streamingConfig.audioBitrateBps,
                        streamingConfig.enableAudio,
                        streamingConfig.audioCodec,
                        streamingConfig.forceSoftwareVideoEncoder,
                        streamingConfig.lowLatencyMode,
                        streamingConfig.transportProtocol,
                        sessionId,
                        tvNetwork,
                        sessionNetworkInfo,
                        rotation,
                        stretchFill,
                    )
                    Log.i("PrilaNexManager", "startStreaming: DirectStreamingForegroundService.start completed, launching session")
                    launchSession(context, projectionData, sessionConfig, tier, listener)
                } else {
                    // A failed result ends the cast through stopCast after logging a report marked
                    // as not started.
                    val errorMessage = result?.errorMessage ?: "unknown"
                    listener.onLogMessage("信令协商失败: $errorMessage")
                    val report = CastSummaryReport(
                        "negotiation_failed_" + System.currentTimeMillis(),
                        ProbingStrategy.INSTANCE.describeNetwork(context),
                        "unknown",
                        "Not Started",
                        config.enableAudio,
                    )
                    report.onTvError("Negotiation failed: $errorMessage")
                    report.logSummary()
                    stopCast(context, "negotiation_failed")
                }
            }
    }

    /**
     * Three isRunning checks run in order: before asking for the foreground service, inside its
     * callback, and in the main-thread post that assigns the session. A stop at any of these
     * points prevents a session from being installed.
     */
    private fun launchSession(
        context: Context,
        projectionData: Intent,
        config: StreamingConfig,
        tier: ResolutionTier,
        listener: CastListener,
    ) {
        if (!isRunning) {
            Log.e("PrilaNexManager", "launchSession: isRunning is false, silent return")
            return
        }
        DirectStreamingForegroundService.Companion.startRequest(context) {
            if (!isRunning) {
                Log.e("PrilaNexManager", "launchSession callback: isRunning is false, aborting session start")
                return@startRequest
            }
            try {
                val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                // A null projection becomes an exception, so it takes the same catch path as a
                // constructor failure.
                val projection = manager.getMediaProjection(Activity.RESULT_OK, projectionData)
                    ?: throw IllegalStateException("MediaProjection 创建失败")
                // Filled in after construction so the listener below can tell whether its own
                // session is still the current one.
                var createdSession: PrilaNexSession? = null
                val newSession = PrilaNexSession(
                    context,
                    projection,
                    config,
                    tier,
                    object : PrilaNexSession.SessionListener {
                        override fun onStatus(message: String) {
                            listener.onLogMessage(message)
                        }

                        override fun onFatalError(message: String, throwable: Throwable?) {
                            mainHandler.post {
                                // Identity check: callbacks from a session that was already
                                // replaced or stopped do not tear down state owned by a newer
                                // cast, but the listener is still notified.
                                if (createdSession === this@CastManager.session) {
                                    session = null
                                    isRunning = false
                                    DirectStreamingForegroundService.Companion.stopRequest(context)
                                    p2pManager?.stop()
                                    p2pManager = null
                                }
                                listener.onFatalError(message, throwable)
                            }
                        }

                        override fun onStopped(reason: String) {
                            mainHandler.post {
                                if (createdSession === this@CastManager.session) {
                                    session = null
                                    isRunning = false
                                    DirectStreamingForegroundService.Companion.stopRequest(context)
                                    p2pManager?.stop()
                                    p2pManager = null
                                }
                                listener.onStopped(reason)
                            }
                        }
                    },
                )
                createdSession = newSession
                // The session is assigned and started on the main thread, the same thread
                // stopCast's state changes are expected on. If the cast was stopped meanwhile, the
                // fresh session is stopped instead of being kept.
                mainHandler.post {
                    if (!isRunning) {
                        Log.e("PrilaNexManager", "launchSession post: isRunning is false, aborting session start")
                        newSession.stop("aborted_before_start")
                        return@post
                    }
                    session = newSession
                    newSession.start()
                }
            } catch (throwable: Throwable) {
                // Any failure while building the session is reported, then the whole cast is
                // stopped, which also releases the service and the P2P manager.
                mainHandler.post {
                    listener.onFatalError("启动投屏会话失败", throwable)
                    stopCast(context, "start_failed")
                }
            }
        }
    }

    /**
     * Idempotent: only the first call after a start does the cleanup. Clearing isRunning also
     * makes pending negotiation rounds and launchSession steps abort.
     */
    fun stopCast(context: Context, reason: String) {
        if (!isRunning) {
            Log.e("PrilaNexManager", "stopCast: isRunning is false, silent return (reason: $reason)")
            return
        }
        isRunning = false
        session?.stop(reason)
        session = null
        DirectStreamingForegroundService.Companion.stopRequest(context)
        p2pManager?.stop()
        p2pManager = null
    }

    /**
     * A null argument keeps the current value. enableAudio is not stored and is passed
     * through as given.
     */
    fun updateScreenPushParams(
        rotation: Int?,
        stretchFill: Boolean?,
        enableAudio: Boolean?,
    ) {
        // Calls made while idle are discarded. startCast takes rotation and stretch from CastConfig
        // anyway.
        if (!isRunning) {
            Log.e("PrilaNexManager", "updateScreenPushParams: isRunning is false, silent return")
            return
        }
        if (rotation != null) {
            this.rotation = rotation
        }
        if (stretchFill != null) {
            this.stretchFill = stretchFill
        }
        // Forwards the stored values, so an omitted argument resends the current rotation or
        // stretch. With no session yet nothing is forwarded, but the stored values are still used
        // when the session config is built.
        session?.updateFlowControl(
            this.rotation,
            this.stretchFill,
            enableAudio,
        )
    }

    /**
     * Bridges P2P results back into the normal negotiation path, keeping the original config
     * except for the host.
     */
    private class P2pNegotiationCallback(
        private val listener: CastListener,
        private val config: CastConfig,
        private val manager: CastManager,
        private val context: Context,
        private val projectionData: Intent
    ) : P2pConnectionCallback {
        /**
         * Only the host is replaced; with no port in the IP, negotiation begins at 27181.
         */
        override fun onP2pConnected(tvIp: String) {
            listener.onLogMessage("P2P 建立成功，开始通过 P2P IP ($tvIp) 协商信令")
            val p2pConfig = config.copy(host = tvIp)
            manager.startNegotiation(context, projectionData, p2pConfig, listener)
        }

        /**
         * When P2P fails, negotiation still runs, against the LAN address supplied by the P2P
         * manager.
         */
        override fun onFallbackToLan(fallbackLanIp: String) {
            listener.onLogMessage("P2P 建立失败，回退到局域网 IP ($fallbackLanIp) 协商信令")
            val fallbackConfig = config.copy(host = fallbackLanIp)
            manager.startNegotiation(context, projectionData, fallbackConfig, listener)
        }

        override fun onLogMessage(message: String) {
            listener.onLogMessage(message)
        }
    }
}
