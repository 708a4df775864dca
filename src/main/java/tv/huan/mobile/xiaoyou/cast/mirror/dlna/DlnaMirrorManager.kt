/*
 * Runs at most one phone-to-TV DLNA screen-mirroring session, held in currentSession and created
 * under lock by startMirror. Work passes along a chain of hand-offs. startMirror queues
 * negotiateFormat on the single-thread executor, which picks a renderer format and posts the
 * screen-capture permission request to the main thread. A granted permission queues startLocal,
 * and the capture callback queues prepareOutput, which waits for the local output, starts the HTTP
 * media server and sends SetURI and Play to the renderer. A one-second scheduled monitor enforces
 * timeouts and queues transport-state polls on the same executor. Every stop goes through
 * stopSession and scheduleCleanup, and stopRemoteSession releases resources and clears
 * currentSession, but only once no permission answer or capture start is still outstanding.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.dlna

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.mirror.PlayState
import app.mirror.ProjectionManager
import app.mirror.PushCallback
import app.push.PushException
import app.media2.appContext
import com.talterio.toolkit.utils.PermissionUtils
import com.talterio.toolkit.utils.log.L
import com.tencent.mtt.hippy.common.HippyArray
import com.tencent.mtt.hippy.common.HippyMap
import dlna.DlnaDevice
import dc.ControlTracker
import dc.MediaServer
import dc.OutputSink
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import tv.huan.mobile.xiaoyou.cast.ui.screen.RequestProjectionPermissionActivity
import ub.DlnaClient

/**
 * DLNA 屏幕镜像会话中心。
 *
 * 组装采集、本地输出、DLNA HTTP 媒体端和 SOAP 控制端，并负责事务启动、
 * 结构化状态通知、状态轮询和单发停止清理。
 */
object DlnaMirrorManager {
    /**
     * 单次手机到电视镜像事务的内部上下文。
     * 保存设备、网卡、采集、输出、控制端和 DLNA 媒体端实例。
     */
    private class MirrorSession(
        val original: HippyMap,
        val wifi: WifiInfo,
        val requestedFormat: String,
        val captureType: Int,
        val quality: String,
    ) {
        /** 业务意义：生成绑定 HTTP 与控制状态的稳定会话引用。 */
        val sessionId: String = UUID.randomUUID().toString().replace("-", "")

        /** 业务意义：固定事务开始时间，驱动所有步骤耗时埋点。 */
        val startMs: Long = SystemClock.elapsedRealtime()

        /** 业务意义：绑定 DLNA 控制请求使用的本机地址。 */
        val controller: DlnaClient = DlnaClient(wifi.address())

        /** 业务意义：保存用户或异常触发的终止状态，供异步阶段及时退出。 */
        val cancelled = AtomicBoolean(false)

        /** 业务意义：确保每个会话的运行环境清理任务只入队一次。 */
        val cleanupScheduled = AtomicBoolean(false)

        /** 业务意义：统计控制请求的失败与恢复，用于判断渲染端是否不可达。 */
        val controlTracker: ControlTracker = ControlTracker()
        /**
         * Keys of the form event/token that reportOnce has already logged. The set is concurrent
         * because the monitor thread, the executor and callbacks can all report for the same
         * session.
         */
        val reportedEvents: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet<String>()
        /**
         * Last phase that notifyStatus wrote to the log. Notifying the same phase again still
         * sends a status but logs no second phase event.
         */
        var previousPhase = ""

        /** 业务意义：记录最后一次确认的 DLNA 播放状态。 */
        var state = ""

        /** 业务意义：保存供 DLNA 渲染端播放的 HTTP URL。 */
        var localUrl = ""

        /** 业务意义：保存目标渲染端设备。 */
        var renderer: DlnaDevice? = null

        /** 业务意义：保存与请求格式匹配的渲染端格式。 */
        var selectedFormat: DlnaClient.FormatOption? = null

        /** 业务意义：持有当前格式的本地输出源。 */
        var output: OutputSink? = null

        /** 业务意义：持有会话拥有的 HTTP 媒体端。 */
        var mediaServer: MediaServer? = null

        /** 业务意义：记录首个媒体读取相对启动的耗时。 */
        var firstReadMs = -1L

        /** 业务意义：向更新流展示当前事务阶段。 */
        @Volatile var phase = "checking"

        /** 业务意义：保存当前或最终失败/停止原因。 */
        @Volatile var reason = ""

        /** 业务意义：记录去敏后的最后一次控制失败类别。 */
        var controlError = "none"

        /** 业务意义：记录归一化后的控制失败原因类别。 */
        var controlCause = "none"

        /** 业务意义：标记是否正在等待录屏授权结果。 */
        @Volatile var permissionPending = false

        /** 业务意义：指示本会话是否已启动采集，停止时需要关闭采集。 */
        @Volatile var captureActive = false

        /** 业务意义：标记采集启动请求是否仍在等待回调。 */
        @Volatile var captureStarting = false

        /** 业务意义：记录输出引擎开始创建的单调时间。 */
        @Volatile var outputStartMs = 0L

        /** 业务意义：记录开始启动渲染端播放的时间。 */
        @Volatile var rendererStartMs = 0L

        /** 业务意义：记录最近一次 DLNA 状态轮询时间。 */
        @Volatile var lastPollMs = 0L

        /** 业务意义：提供输出大小限制复用的低频检查时间。 */
        @Volatile var lastStorageCheckMs = 0L

        /** 业务意义：防止状态轮询任务重叠执行。 */
        @Volatile var pollRunning = false

        /** 业务意义：标记渲染端是否已进入播放。 */
        @Volatile var playing = false

        /** 业务意义：防止媒体启动耗时被重复记录。 */
        var firstReadRecorded = false
    }

    /**
     * The permission request is posted through this handler, because negotiateFormat runs on the
     * executor.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Negotiation, startLocal, prepareOutput, state polls and cleanup all share this one thread,
     * so they never overlap. A prepareOutput wait of up to 25 s therefore delays any poll or
     * cleanup queued behind it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Drives monitorSession once per second.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Makes startMirror's busy check and its assignment of currentSession one step, and guards the
     * capture flags set in startLocal and the clearing of currentSession.
     */
    private val lock = Any()
    /**
     * Methods compare this with the session they hold by identity (!==), so work for a session
     * that has ended or been replaced stops on its own.
     */
    @Volatile private var currentSession: MirrorSession? = null

    /** DLNA 镜像状态通知接收者。 */
    @Volatile var statusListener: ((HippyMap) -> Unit)? = null
    /**
     * getStatus returns this when no session exists. It starts as inactive and idle, and each
     * ended session replaces it with its final inactive status.
     */
    @Volatile private var lastStatus: HippyMap

    init {
        lastStatus = HippyMap().apply {
            pushBoolean("active", false)
            pushString("phase", "idle")
        }
        // Screen-off stops whatever session is current; the null id matches any session.
        appContext().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                    stopSession(null, "SCREEN_OFF")
                }
            }
        }, IntentFilter(Intent.ACTION_SCREEN_OFF))
        // runCatching keeps a thrown exception from cancelling later runs of the fixed-delay task.
        // The exception class is logged once for the session current at that moment.
        scheduler.scheduleWithFixedDelay({
            runCatching { monitorSession() }.exceptionOrNull()?.let { error ->
                currentSession?.let { session ->
                    reportOnce(session, "monitor_failed", error.javaClass.simpleName)
                }
            }
        }, 1L, 1L, TimeUnit.SECONDS)
    }

    /**
     * 返回设备启动以来的单调时钟。
     *
     * @return 自设备启动计算的单调毫秒数
     */
    private fun nowMillis(): Long = SystemClock.elapsedRealtime()

    /**
     * 读取唯一 MirrorController 单例。
     *
     * @return 唯一采集控制器
     */
    private fun getMirrorManager(): ProjectionManager = ProjectionManager.instance

    /**
     * 获取当前设备的 DLNA 渲染器能力信息。
     * 只有连接 Wi-Fi 时才能探测。
     *
     * @param device 发现层保存的设备对象，包含 location 和 udn
     * @return 渲染器的能力信息，包含可用的格式用于给上层展示
     */
    fun probeDevice(device: HippyMap): HippyMap {
        // The probe needs Wi-Fi because the client is bound to the phone's Wi-Fi address.
        val wifi = WifiInfo.current(appContext()) ?: throw IllegalStateException("WIFI_REQUIRED")
        val client = DlnaClient(wifi.address())
        // A throwaway client is used, so probing never touches the current session. A missing
        // location is passed as an empty string.
        return toCapabilitiesMap(client.connect(device.getString("location") ?: "", device.getString("udn")))
    }

    /**
     * 当前是否正在处理手机到电视的镜像请求。
     *
     * @return 当前是否有镜像请求正在处理
     */
    fun isBusy(): Boolean = currentSession != null

    /**
     * 记录 DLNA 投屏的关键流程事件。
     *
     * @param session 当前会话
     * @param event 事件名称
     * @param detail 事件详情
     */
    private fun logEvent(session: MirrorSession, event: String, detail: String = "") {
        // Logs only the first 8 of the 32 hex characters of the session id. ms is the time since
        // the session started, on the monotonic clock.
        L.logIF("""[DLNA-MIRROR] sid=${session.sessionId.take(8)} event=$event ms=${nowMillis() - session.startMs} $detail""")
    }

    /**
     * 记录同一会话内对相同事件和标识只报告一次的事件。
     *
     * @param session 当前会话
     * @param event 事件名称
     * @param detail 事件详情
     * @param token 用于去重相同事件的标识，默认与 detail 相同
     */
    private fun reportOnce(session: MirrorSession, event: String, detail: String, token: String = detail) {
        // add returns false for a key already present. For example, control_failed with token
        // SOAP_X/none logs once however many polls fail the same way, while a different cause
        // forms a new key.
        if (session.reportedEvents.add("$event/$token")) {
            logEvent(session, event, detail)
        }
    }

    /**
     * 更新当前阶段并通知最新状态。
     * 通过将阶段变更集中化，保证每一次阶段变化都会有对应的状态通知。
     *
     * @param session 当前会话
     * @param phase 阶段名称
     */
    private fun transitionPhase(session: MirrorSession, phase: String) {
        // checkSession runs first, so a cancelled or replaced session, or a changed network,
        // throws instead of overwriting the stopping phase.
        checkSession(session)
        session.phase = phase
        notifyStatus(session)
    }

    /**
     * 构建当前会话状态 Map。
     * 通过构建统一格式的 Map，向上层提供一致的状态描述，以便展示当前投屏的会话信息和能力。
     *
     * @param session 当前会话
     * @param active 是否处于活动状态
     */
    private fun buildStatus(session: MirrorSession, active: Boolean = true): HippyMap = HippyMap().apply {
        pushString("quality", session.quality)
        pushBoolean("active", active)
        pushString("sessionId", session.sessionId)
        pushString("phase", session.phase)
        pushString("reason", session.reason)
        // Until negotiation picks a format, the status shows the requested format string.
        pushString("format", session.selectedFormat?.name ?: session.requestedFormat)
        pushMap("device", session.original)
        // Audio is reported available only on Android 10 (Q) or later and only when the
        // record-audio permission is granted.
        pushBoolean("audioAvailable", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO))
    }

    /**
     * 启动本地采集和输出编码。
     *
     * @param session 当前会话
     */
    private fun startLocal(session: MirrorSession) {
        // Runs on the executor once permission is granted. Any exception, including one from
        // checkSession, clears captureStarting and goes to handleFailure.
        try {
            checkSession(session)
            session.outputStartMs = nowMillis()
            // The output is keyed by the session id, and its app name and port feed the capture
            // parameters below.
            session.output = OutputSink(session.sessionId)
            checkSession(session)
            transitionPhase(session, "starting-local")
            // Both flags are set under lock right after checkSession. From here on, a stop sees
            // captureStarting and defers cleanup until the capture callback clears it, and
            // captureActive tells stop paths to call stopProjection.
            synchronized(lock) {
                checkSession(session)
                session.captureActive = true
                session.captureStarting = true
            }
            // Any quality other than 1080p takes the 720p values, and startMirror admits only
            // those two. 1080p gives 1920x1080 at 6,000,000 bps, 128000 audio bps and level 2048;
            // 720p gives 1280x720 at 2,000,000 bps, 65536 audio bps and level 512.
            val is1080 = session.quality == "1080p"
            logEvent(session, "encoding", "quality=${session.quality} width=${if (is1080) 1920 else 1280} height=${if (is1080) 1080 else 720} bitrate=${if (is1080) 6_000_000 else 2_000_000} fps=25")
            val params = Bundle().apply {
                putString("app", session.output!!.appName())
                // The stream name is the session id, the same name prepareOutput looks up in the
                // media server registry.
                putString("stream", session.sessionId)
                putInt("port", session.output!!.port())
                putBoolean("pending", false)
                putBoolean("localDlna", true)
                // 短 HLS 试探标志当前固定关闭
                putBoolean("dlnaShortHlsTrial", session.selectedFormat?.name == "hls" && false)
                putInt("v_codec", 0)
                putInt("v_width", if (is1080) 1920 else 1280)
                putInt("v_height", if (is1080) 1080 else 720)
                putInt("v_bitrate", if (is1080) 6_000_000 else 2_000_000)
                putInt("v_fps", 25)
                putInt("v_iframe", 1)
                putInt("v_profile", 1)
                putInt("v_level", if (is1080) 2048 else 512)
                putInt("a_codec", 1)
                putInt("a_sample_rate", 44100)
                putInt("a_bitrate", if (is1080) 128000 else 65536)
                putBoolean("a_stereo", true)
                putBoolean("autoMute", false)
                putBoolean("record_auto", false)
            }
            // Results come back through CaptureCallback; prepareOutput only ever runs from its
            // onSuccess.
            getMirrorManager().startPushing(params, CaptureCallback(session))
        } catch (e: Exception) {
            // Capture never started, so cleanup must not keep waiting on this flag.
            session.captureStarting = false
            handleFailure(session, e)
        }
    }

    /**
     * 等待媒体源、选择传输并启动 DLNA HTTP 媒体端，随后让渲染端开始播放。
     *
     * @param session 当前会话
     */
    private fun prepareOutput(session: MirrorSession) {
        try {
            checkSession(session)
            val output = session.output ?: throw IllegalStateException("OUTPUT_MISSING")
            // The source must be in the pushing state and registered as an rtsp stream under the
            // default vhost, with this output's app name and the session id. Otherwise the session
            // fails at once with SOURCE_NOT_READY; nothing retries.
            if (getMirrorManager().rotation != PlayState.PUSHING.ordinal ||
                !webapi.MediaServer.Companion.get().isRegistered("rtsp", "__defaultVhost__", output.appName(), session.sessionId)
            ) {
                throw IllegalStateException("SOURCE_NOT_READY")
            }
            // negotiateFormat set selectedFormat before asking for permission.
            val format = session.selectedFormat!!
            output.profile(format.name)
            logEvent(session, "output_profile", "profile=${output.profileName()}")
            checkSession(session)
            // The deadline counts from outputStartMs, set in startLocal, not from now. If capture
            // took 5 s to start, readiness has 20 s left. The monitor's 30 s SOURCE_TIMEOUT runs
            // from the same start.
            val deadline = session.outputStartMs + 25_000
            var ready = false
            // Checks every 200 ms. HLS is ready once a playlist exists, and other formats once the
            // output is streaming. An output error ends the wait at once, and handleFailure keeps
            // its text as the code only if it is letters, digits and underscores.
            while (!ready && SystemClock.elapsedRealtime() < deadline) {
                checkSession(session)
                output.error()?.let { throw IllegalStateException(it.toString()) }
                ready = if (format.name == "hls") {
                    output.playlist() != null
                } else {
                    output.isStreaming()
                }
                if (!ready) Thread.sleep(200)
            }
            if (!ready) {
                throw IllegalStateException("OUTPUT_NOT_READY")
            }
            // Set by negotiateFormat from the connected device.
            val renderer = session.renderer!!
            // The renderer's host, taken from its description location, is passed to MediaServer
            // together with the phone's IP, the output URL and the format's URL.
            val remoteHost = URI(renderer.location).host
            val callback: (String, String) -> Unit = { event, detail -> logEvent(session, event, detail) }
            val time: () -> Long = { nowMillis() }
            // The server is stored before start, so stop paths can close it even if start throws.
            session.mediaServer = MediaServer(session.wifi.ipAddress(), session.sessionId, output.url(), format.url(), remoteHost!!, callback, clock = time).apply {
                bind(output.mediaSource())
            }
            // The returned URL is what the renderer receives in setUri, and polls and cleanup
            // compare it against the renderer's currentUri.
            session.localUrl = session.mediaServer!!.start(format.name)
            checkSession(session)
            transitionPhase(session, "source-ready")
            logEvent(session, "output_ready", "mode=${format.name} elapsed_ms=${nowMillis() - session.outputStartMs} local_ip=${session.wifi.ipAddress()} local_port=${URI(session.localUrl).port} ${output.info()}")
            // Setting this ends the monitor's source timeout and starts its 30 s renderer timeout.
            session.rendererStartMs = nowMillis()
            transitionPhase(session, "starting-renderer")
            // SetURI must be acknowledged before Play is sent. checkSession after each blocking
            // call turns a stop that arrived meanwhile into SESSION_CANCELLED, which handleFailure
            // answers with cleanup only.
            session.controller.setUri(renderer, session.localUrl, format)
            checkSession(session)
            logEvent(session, "set_uri_ack")
            session.controller.play(renderer)
            checkSession(session)
            logEvent(session, "play_ack")
        } catch (e: Exception) {
            handleFailure(session, e)
        }
    }

    /**
     * 获取当前 DLNA 镜像状态。
     * @return (HippyMap) 当前会话的状态，无会话时返回最后一次结束时的状态
     */
    fun getStatus(): HippyMap {
        // currentSession is read once, so a concurrent clear cannot change it between the check
        // and its use.
        val session = currentSession
        if (session != null) {
            return buildStatus(session)
        }
        return lastStatus
    }

    /**
     * 请求停止当前镜像会话。
     *
     * @param id 要停止的会话 ID，为空时停止当前会话
     * @param reason 停止原因
     */
    fun stopSession(id: String?, reason: String = "USER_STOP") {
        // Only the first call for a session flips cancelled and starts the stop. Later calls only
        // try to queue cleanup again.
        val session = currentSession ?: return
        // A null or blank id matches the current session. Any other id must equal the session id,
        // so a stop meant for an old session cannot end a new one.
        if (!id.isNullOrBlank() && id != session.sessionId) return
        if (session.cancelled.compareAndSet(false, true)) {
            session.reason = reason
            session.phase = "stopping"
            notifyStatus(session)
            // stopCapture runs on its own thread, not the executor, so it does not wait behind a
            // prepareOutput wait or a blocking poll.
            Thread({ stopCapture(session) }, "dlna-stop").start()
            return
        }
        if (!session.permissionPending && !session.captureStarting) scheduleCleanup(session)
    }

    /**
     * 关闭媒体端和采集，并在没有待完成的授权或采集启动时安排清理。
     *
     * @param session 当前会话
     */
    private fun stopCapture(session: MirrorSession) {
        session.mediaServer?.close()
        // Failures are only logged here; stopRemoteSession calls stopProjection again and then
        // checks the capture state.
        if (session.captureActive) {
            runCatching { getMirrorManager().stopProjection() }.exceptionOrNull()?.let {
                logEvent(session, "capture_stop_failed", it.javaClass.simpleName)
            }
        }
        // While a permission answer or a capture start is pending, cleanup is left to those
        // callbacks.
        if (!session.permissionPending && !session.captureStarting) {
            scheduleCleanup(session)
        }
    }

    /**
     * 每秒检查一次会话：网络变化、输出错误、源就绪和播放启动超时、媒体读取超时、
     * 渲染端不可达和输出大小，必要时停止会话；并按间隔提交 DLNA 传输状态轮询。
     */
    private fun monitorSession() {
        val session = currentSession ?: return
        // Once a session is cancelled, the monitor only retries cleanup, and only after a
        // CLEANUP_FAILED attempt has reset cleanupScheduled.
        if (session.cancelled.get()) {
            if (!session.permissionPending && !session.captureStarting && session.reason == "CLEANUP_FAILED") scheduleCleanup(session)
            return
        }
        val now = nowMillis()
        // Any change in the Wi-Fi info stops the session, including losing Wi-Fi, where current
        // returns null.
        if (WifiInfo.current(appContext()) != session.wifi) {
            stopSession(session.sessionId, "NETWORK_CHANGED")
            return
        }
        // The output's error text becomes the stop reason.
        session.output?.error()?.let { error -> stopSession(session.sessionId, error); return }
        // Example: the output started at 10 s and the renderer never started. Just after 40 s the
        // gap exceeds 30,000 ms, and the session stops with SOURCE_TIMEOUT.
        if (session.outputStartMs > 0 && session.rendererStartMs == 0L && now - session.outputStartMs > 30_000) {
            stopSession(session.sessionId, "SOURCE_TIMEOUT")
            return
        }
        // The checks below measure from the renderer start.
        if (session.rendererStartMs == 0L) return
        if (!session.playing && now - session.rendererStartMs > 30_000) {
            stopSession(session.sessionId, "RENDERER_TIMEOUT")
            return
        }
        // playing is set only after a write has been seen, so the 20 s check measures real
        // silence. A last write at 100 s stops the session at 120 s.
        val lastMediaWriteMs = session.mediaServer?.lastWriteMs()?.get() ?: 0L
        if (session.playing && now - lastMediaWriteMs >= 20_000) {
            stopSession(session.sessionId, "MEDIA_READ_TIMEOUT")
            return
        }
        // ControlTracker judges reachability from its recorded failures together with the playing
        // flag, the last media write and now.
        if (session.controlTracker.isUnreachable(session.playing, lastMediaWriteMs, now)) {
            stopSession(session.sessionId, "RENDERER_UNREACHABLE")
            return
        }
        // While playing, output size is checked at most every 30 s, and more than 64 MiB
        // (67,108,864 bytes) stops the session.
        if (session.playing && now - session.lastStorageCheckMs > 30_000) {
            session.lastStorageCheckMs = now
            val bytes = session.output?.sizeBytes() ?: 0L
            if (bytes > 64L * 1024 * 1024) {
                stopSession(session.sessionId, "OUTPUT_STORAGE_LIMIT")
                return
            }
        }
        // At most one poll runs at a time, each starting at least 1.5 s after the previous one.
        // With the 1 s monitor tick, that comes to about one poll every 2 s.
        if (!session.pollRunning && now - session.lastPollMs >= 1_500) {
            session.pollRunning = true
            session.lastPollMs = now
            // The poll runs on the executor, so it waits behind any prepareOutput that is still
            // running.
            executor.execute {
                val pollStartMs = nowMillis()
                try {
                    checkSession(session)
                    val renderer = session.renderer!!
                    val state = session.controller.transportState(renderer)
                    val currentUrl = session.controller.currentUri(renderer)
                    checkSession(session)
                    // Read after both queries succeeded. A count of 3 or more logs
                    // control_recovered once per session.
                    val previous = session.controlTracker.failures(SystemClock.elapsedRealtime())
                    if (previous >= 3) reportOnce(session, "control_recovered", "failures=$previous", "recovered")
                    // A renderer playing another URL means another sender took over. A blank URL
                    // is not treated as a replacement.
                    if (!currentUrl.isNullOrBlank() && currentUrl != session.localUrl) {
                        stopSession(session.sessionId, "RENDERER_REPLACED")
                        return@execute
                    }
                    if (state != session.state) {
                        session.state = state
                        logEvent(session, "transport", "state=$state")
                    }
                    val writeMs = session.mediaServer?.lastWriteMs()?.get() ?: 0L
                    val mediaConnected = writeMs > 0L
                    // The first read is logged once. Without a server first-read time, the
                    // monitor's now is used. For example, startMs 1000 and a first read at 4500
                    // give 3500.
                    if (mediaConnected && !session.firstReadRecorded) {
                        session.firstReadRecorded = true
                        session.firstReadMs = (session.mediaServer?.firstReadMs()?.get() ?: now) - session.startMs
                        logEvent(session, "media_requested", "first_read_ms=${session.firstReadMs}")
                    }
                    // Playing needs both a PLAYING transport state and at least one media write,
                    // so a renderer that reports PLAYING without fetching media does not count.
                    // Once playing, STOPPED, NO_MEDIA_PRESENT or PAUSED_PLAYBACK end the session.
                    if (state == "PLAYING" && mediaConnected) {
                        session.playing = true
                        if (session.phase != "playing") transitionPhase(session, "playing")
                    } else if (session.playing && state in listOf("STOPPED", "NO_MEDIA_PRESENT", "PAUSED_PLAYBACK")) {
                        stopSession(session.sessionId, "RENDERER_STOPPED")
                    }
                    // A capture state at or below idle means capture is no longer running, and the
                    // session ends as CAPTURE_ENDED.
                    if (getMirrorManager().rotation <= PlayState.IDLE.ordinal) {
                        stopSession(session.sessionId, "CAPTURE_ENDED")
                    }
                } catch (e: Exception) {
                    // Failures after cancellation come from the stop itself, so they are not
                    // recorded.
                    if (!session.cancelled.get()) {
                        val failureMs = SystemClock.elapsedRealtime()
                        session.controlTracker.recordFailure(failureMs)
                        // A message such as SOAP_ACTION_FAILED is kept as it is; any other message
                        // becomes the exception class name. A cause message such as "HTTP 500
                        // Internal" gives HTTP_500; otherwise the cause's class name is used, or
                        // none when there is no cause.
                        session.controlError = (e.message?.takeIf { it.matches(Regex("SOAP_[A-Za-z0-9_]+")) } ?: e.javaClass.simpleName)
                        session.controlCause = e.cause?.let {
                            Regex("^HTTP[ _]([0-9]{3})(?:\\s|$)").find(it.message ?: "")?.groupValues?.get(1)?.let { code -> "HTTP_$code" } ?: it.javaClass.simpleName
                        } ?: "none"
                        val writeMs = session.mediaServer?.lastWriteMs()?.get() ?: 0L
                        // The dedupe token is the code/cause pair, so each distinct pair is logged
                        // once. media_write_age_ms is -1 when nothing has been written yet.
                        reportOnce(session, "control_failed", "code=${session.controlError} cause=${session.controlCause} poll_ms=${failureMs - pollStartMs} media_write_age_ms=${if (writeMs > 0) failureMs - writeMs else -1}", "${session.controlError}/${session.controlCause}")
                        if (session.controlTracker.isUnreachable(session.playing, writeMs, failureMs)) {
                            stopSession(session.sessionId, "RENDERER_UNREACHABLE")
                            return@execute
                        }
                        if (session.controlTracker.count() >= 3) reportOnce(session, "control_grace", "limit_ms=30000", "limit_ms=30000")
                    }
                } finally {
                    // Cleared in finally, so a poll that throws or returns early still lets the
                    // next tick start another.
                    session.pollRunning = false
                }
            }
        }
    }

    /**
     * 处理录屏授权结果，授权成功时启动本地采集。
     * 授权失败或会话已取消时停止采集并安排清理。
     *
     * @param session 当前会话
     * @param result 授权结果，包含授权数据和错误信息。
     */
    private fun onProjectionPermission(session: MirrorSession, result: RequestProjectionPermissionActivity.ProjectionResult) {
        // Clearing permissionPending first lets cleanup proceed in either branch.
        session.permissionPending = false
        // Capture starts only when the session is not cancelled, the result has no exception and
        // the result data is present.
        if (!session.cancelled.get() && result.exception == null && result.data != null) {
            executor.execute { startLocal(session) }
        } else {
            // stopProjection is called even though capture never started, and any failure is
            // ignored.
            runCatching { getMirrorManager().stopProjection() }
            // A reason already set by a stop is kept; otherwise the reason becomes
            // PERMISSION_DENIED.
            if (!session.cancelled.get()) session.reason = "PERMISSION_DENIED"
            session.cancelled.set(true)
            scheduleCleanup(session)
        }
    }

    /**
     * 请求录屏授权，并等待授权结果。
     *
     * @param session 当前会话
     */
    private fun requestProjectionPermission(session: MirrorSession) {
        // A session stopped before this post ran asks for no permission. Clearing the pending flag
        // lets scheduleCleanup go ahead.
        if (session.cancelled.get()) {
            session.permissionPending = false
            scheduleCleanup(session)
            return
        }
        // The callback result is cast to ProjectionResult, and the bundle carries the caller's
        // captureType.
        getMirrorManager().requestPermission(Bundle().apply {
            putInt("captureType", session.captureType)
        }) { result -> onProjectionPermission(session, result as RequestProjectionPermissionActivity.ProjectionResult) }
    }

    /**
     * 清理会话资源，停止渲染端播放并结束会话；清理失败时允许稍后重试。
     *
     * @param session 当前会话
     */
    private fun stopRemoteSession(session: MirrorSession) {
        // Cleanup returns and resets cleanupScheduled, so a later call can queue it again, when
        // the session has been replaced or when a permission answer or capture start is still
        // pending.
        if (currentSession !== session || session.permissionPending || session.captureStarting) {
            session.cleanupScheduled.set(false)
            return
        }
        try {
            // This can repeat what stopCapture already did.
            session.mediaServer?.close()
            if (session.captureActive) getMirrorManager().stopProjection()
            if (!session.localUrl.isBlank() && session.renderer != null) {
                val renderer = session.renderer!!
                // The renderer is told to stop only if it still plays this session's URL, which
                // leaves another sender's content alone. If currentUri fails, the remote stop is
                // skipped and the rest of the cleanup continues.
                val remoteUrl = runCatching { session.controller.currentUri(renderer) }
                    .onFailure { logEvent(session, "remote_query_failed", it.javaClass.simpleName) }
                    .getOrNull()
                if (remoteUrl == session.localUrl) {
                    runCatching { session.controller.stop(renderer) }
                        .onFailure { logEvent(session, "remote_stop_failed", it.javaClass.simpleName) }
                }
            }
            session.output?.stop()
            // If capture is still above idle after stopProjection, cleanup fails with
            // CAPTURE_STOP_FAILED and the session stays current, so the monitor can retry.
            if (session.captureActive && getMirrorManager().rotation > PlayState.IDLE.ordinal) {
                throw IllegalStateException("CAPTURE_STOP_FAILED")
            }
            // The final inactive status is stored before currentSession is cleared, so getStatus
            // never returns the idle status from init for a session that has just ended.
            session.phase = "ended"
            lastStatus = buildStatus(session, false)
            // The identity check under lock clears only this session, never a session that
            // replaced it.
            synchronized(lock) {
                if (currentSession === session) currentSession = null
            }
            val lastWriteMs = session.mediaServer?.lastWriteMs()?.get() ?: 0L
            val segmentGets = session.mediaServer?.segmentGets()?.get() ?: 0L
            // Integer mean of segment ages, or -1 when there were no segment requests. For
            // example, 3 requests totalling 1500 ms give 500.
            val segmentAgeMeanMs = if (segmentGets > 0L) (session.mediaServer?.segmentAgeTotalMs()?.get() ?: 0L) / segmentGets else -1L
            logEvent(session, "ended", "reason=${session.reason} mode=${session.selectedFormat?.name} output_profile=${session.output?.profileName()} quality=${session.quality} first_read_ms=${session.firstReadMs} bytes=${session.mediaServer?.bytesRead()?.get() ?: 0L} last_read_age_ms=${if (lastWriteMs > 0L) SystemClock.elapsedRealtime() - lastWriteMs else -1L} state=${session.state} live_gets=${session.mediaServer?.liveGets()?.get() ?: 0L} source_read_max_ms=${session.mediaServer?.sourceReadMaxMs()?.get() ?: 0L} socket_write_max_ms=${session.mediaServer?.socketWriteMaxMs()?.get() ?: 0L} control_failures=${session.controlTracker.totalFailures()} segment_gets=$segmentGets segment_age_mean_ms=$segmentAgeMeanMs segment_age_max_ms=${session.mediaServer?.segmentAgeMaxMs()?.get() ?: 0L} last_control_error=${session.controlError} control_cause=${session.controlCause} control_outage_max_ms=${session.controlTracker.maxOutageMs(SystemClock.elapsedRealtime())} control_ok_age_ms=${if (session.controlTracker.lastSuccessMs() > 0L) SystemClock.elapsedRealtime() - session.controlTracker.lastSuccessMs() else -1L} ${session.output?.info().orEmpty()}")
            // The listener gets the final status directly, because notifyStatus always builds an
            // active one.
            statusListener?.invoke(lastStatus)
        } catch (e: Exception) {
            // Resetting the flag and setting the reason to CLEANUP_FAILED is what lets
            // monitorSession queue another attempt each second.
            session.cleanupScheduled.set(false)
            session.phase = "stopping"
            session.reason = "CLEANUP_FAILED"
            notifyStatus(session)
            reportOnce(session, "cleanup_failed", e.javaClass.simpleName)
        }
    }

    /**
     * 确保当前会话仍未被取消且网络未变化。
     *
     * @param session 当前会话
     */
    private fun checkSession(session: MirrorSession) {
        // The identity check catches a session that has been cleared or replaced. Wi-Fi is
        // compared by equality, so a changed or lost network fails as NETWORK_CHANGED.
        if (currentSession !== session || session.cancelled.get()) throw IllegalStateException("SESSION_CANCELLED")
        if (WifiInfo.current(appContext()) != session.wifi) throw IllegalStateException("NETWORK_CHANGED")
    }

    /**
     * 根据异常得出错误码并触发停止流程。
     *
     * @param session 当前会话
     * @param e 引发失败的异常
     */
    private fun handleFailure(session: MirrorSession, e: Exception) {
        // Failures from a session that is no longer current are dropped.
        if (currentSession !== session) return
        // The message is kept as the code only if it is a single run of letters, digits and
        // underscores. OUTPUT_NOT_READY stays, while "Connection refused" becomes
        // IllegalStateException or whatever the exception's class is.
        val code = e.message.orEmpty().takeIf { it.matches(Regex("[A-Z0-9_a-z]+")) } ?: e.javaClass.simpleName
        logEvent(session, "failed", "stage=${session.phase} code=$code")
        // A live session is stopped with the code as its reason. An already cancelled one, for
        // example failing with SESSION_CANCELLED from checkSession, only needs cleanup, and only
        // once no permission answer or capture start is pending.
        if (!session.cancelled.get()) stopSession(session.sessionId, code)
        else if (!session.permissionPending && !session.captureStarting) scheduleCleanup(session)
    }

    /**
     * 将会话清理切换到专用执行器。
     *
     * @param session 当前会话
     */
    private fun scheduleCleanup(session: MirrorSession) {
        // Both flags must be clear, and compareAndSet succeeds only once until the flag is reset,
        // so at most one cleanup is queued at a time.
        if (!session.permissionPending && !session.captureStarting && session.cleanupScheduled.compareAndSet(false, true)) {
            executor.execute { stopRemoteSession(session) }
        }
    }

    /**
     * 记录阶段变化并推送当前状态。
     *
     * @param session 当前会话
     */
    private fun notifyStatus(session: MirrorSession) {
        if (session.phase != session.previousPhase) {
            session.previousPhase = session.phase
            logEvent(session, "phase", "phase=${session.phase}")
        }
        // The listener runs on the caller's thread: the executor, the main thread, the monitor
        // thread or the startMirror caller.
        statusListener?.invoke(buildStatus(session, true))
    }

    /**
     * 将渲染器能力转换为上层可用的 Map，无已知格式时列出试探格式。
     *
     * @param info 渲染器能力信息
     */
    private fun toCapabilitiesMap(info: DlnaClient.DeviceInfo): HippyMap = HippyMap().apply {
        // Example: no declared formats and trial formats [hls] give unknown true, supported false,
        // trialRequired true and formats [hls]. Declared formats give supported true and list only
        // those formats.
        pushBoolean("unknown", info.unknown || info.formats.isEmpty())
        pushBoolean("supported", info.formats.isNotEmpty())
        pushBoolean("trialRequired", info.formats.isEmpty() && info.trialFormats.isNotEmpty())
        pushString("friendlyName", info.service.friendlyName)
        pushArray("formats", HippyArray().apply {
            (info.formats.ifEmpty { info.trialFormats }).forEach { pushString(it.name) }
        })
    }

    /**
     * 启动手机到电视的屏幕采集镜像。
     *
     * @param device (HippyMap) 发现的 DLNA 渲染设备信息。
     * @param format (String) 请求的传输格式。
     * @param captureType (Int) 请求授权时使用的采集类型。
     * @param unknown (Boolean) 渲染器未声明格式时是否允许使用试探格式。
     * @param quality (String) 传输质量，仅支持 720p 和 1080p。
     * @return (HippyMap) 新会话的当前状态
     * @throws IllegalArgumentException 当 `quality` 不受支持时抛出。
     */
    fun startMirror(device: HippyMap, format: String, captureType: Int, unknown: Boolean, quality: String): HippyMap {
        // Quality is checked before Wi-Fi, so a bad quality always fails with
        // IllegalArgumentException INVALID_QUALITY.
        require(quality in listOf("720p", "1080p")) { "INVALID_QUALITY" }
        val wifi = WifiInfo.current(appContext()) ?: throw IllegalStateException("WIFI_REQUIRED")
        // The check and the assignment happen under one lock, so only one caller can create a
        // session. A capture still running outside any session also counts as busy.
        val session = synchronized(lock) {
            if (currentSession != null || getMirrorManager().rotation > PlayState.IDLE.ordinal) throw IllegalStateException("MIRROR_BUSY")
            MirrorSession(device, wifi, format, captureType, quality).also { currentSession = it }
        }
        notifyStatus(session)
        // Negotiation makes network calls, so it runs on the executor and this method returns the
        // checking status at once.
        executor.execute { negotiateFormat(session, device, unknown, format) }
        return buildStatus(session)
    }

    /**
     * 读取渲染器能力、选择与请求匹配的格式，然后在主线程请求录屏授权。
     *
     * @param session 当前会话
     * @param device (HippyMap) 发现的 DLNA 渲染设备信息。
     * @param unknown (Boolean) 渲染器未声明格式时是否允许使用试探格式。
     * @param format (String) 请求的传输格式。
     */
    private fun negotiateFormat(session: MirrorSession, device: HippyMap, unknown: Boolean, format: String) {
        try {
            // Connects through the session's controller, which is bound to the session's Wi-Fi
            // address.
            val info = session.controller.connect(device.getString("location") ?: "", device.getString("udn"))
            checkSession(session)
            session.renderer = info.service
            // Trial formats are used only when the renderer declared none and the caller allows
            // unknown. Declared [] with trial [hls] and unknown false leaves an empty list, which
            // fails with UNSUPPORTED_FORMAT.
            val formats = info.formats.ifEmpty { if (unknown) info.trialFormats else emptyList() }
            session.selectedFormat = formats.firstOrNull { it.name == format } ?: throw IllegalStateException("UNSUPPORTED_FORMAT")
            logEvent(session, "capabilities", "mode=${session.selectedFormat!!.name} unknown=${info.unknown} trial=${info.formats.isEmpty()} target_ip=${URI(info.service.location).host}")
            // Set before the post, so a stop arriving while the permission dialog is open defers
            // cleanup until the answer comes.
            session.permissionPending = true
            transitionPhase(session, "authorizing")
            // The permission request has to run on the main thread.
            mainHandler.post { requestProjectionPermission(session) }
        } catch (e: Exception) {
            handleFailure(session, e)
        }
    }

    /**
     * 采集启动回调，成功后准备输出。
     *
     * @param session 当前会话
     */
    private class CaptureCallback(private val session: MirrorSession) : PushCallback {
        /**
         * 采集启动成功时进入输出准备。
         */
        override fun onSuccess() {
            // The flag is cleared before prepareOutput is queued, so a stop from now on can clean
            // up, and prepareOutput's checkSession catches that stop.
            session.captureStarting = false
            executor.execute { prepareOutput(session) }
        }

        /**
         * 采集失败时记录并停止会话。
         *
         * @param e 采集错误。
         */
        override fun onError(e: PushException) {
            // The push error itself is not used; the failure code is always CAPTURE_START_FAILED.
            session.captureStarting = false
            handleFailure(session, IllegalStateException("CAPTURE_START_FAILED"))
        }

        /**
         * 忽略该回调。
         *
         * @param bundle 采集回调传递的数据。
         */
        override fun onVisibilityChanged(bundle: Bundle) = Unit

        /**
         * 系统停止采集时结束会话。
         */
        override fun onStopFromUser() = stopSession(session.sessionId, "SYSTEM_STOP")
    }
}
