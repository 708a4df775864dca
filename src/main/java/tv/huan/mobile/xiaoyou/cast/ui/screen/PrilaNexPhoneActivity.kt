/*
 * Runs a phone-side screen-casting test screen. It loads saved settings into a host field and
 * switches, turns them into a CastConfig when Start is pressed, requests any missing runtime
 * permissions, then asks for screen-capture consent and passes the granted intent to CastManager
 * with this activity as the CastListener. pendingConfig carries the config across the two
 * asynchronous result callbacks, so requestStart must run before either launcher delivers a
 * result. A JSON wake message is sent over UDP from a background thread, and every UI update is
 * routed to the main looper through mainHandler or appendStatus.
 */
package tv.huan.mobile.xiaoyou.cast.ui.screen

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.encode.AudioCodec
import app.prilanex.CastConfig
import app.prilanex.CastListener
import app.prilanex.CastManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.huan.mobile.xiaoyou.cast.R

/**
 * Minimal mobile entrypoint for testing scrcpy-first casting.
 * 页面只负责配置与授权编排，媒体发送交给 PrilaNexManager。
 */
class PrilaNexPhoneActivity : AppCompatActivity(), CastListener {

    /**
     * Main-looper handler that schedules the ticker and moves listener callbacks and
     * background-thread log lines onto the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The service is fetched lazily because getSystemService needs an attached Context, which a
     * field initializer running during construction does not yet have.
     */
    private val projectionManager: MediaProjectionManager by lazy {
        getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    private lateinit var hostEdit: EditText
    private lateinit var enableAudioSwitch: Switch
    private lateinit var audioPcmSwitch: Switch
    private lateinit var softwareEncoderSwitch: Switch
    private lateinit var enableP2pSwitch: Switch
    private lateinit var lowLatencyModeSwitch: Switch
    private lateinit var transportProtocolSwitch: Switch // UDP / TCP 控制
    private lateinit var startButton: Button
    private lateinit var stopButton: Button
    private lateinit var statusText: TextView

    // 基础运行状态管理
    private var isCasting = false
    /**
     * Set by requestStart before any permission or capture prompt is shown, and read back in
     * handlePermissionResult and startSession. If it is null when consent arrives, startSession
     * resets the controls and does not cast.
     */
    private var pendingConfig: CastConfig? = null

    /**
     * 投屏运行时每 500ms 刷新停止按钮上的脉冲与时间。
     */
    private var animationFrame = 0
    /**
     * Reposts itself every 500 ms only while isCasting is true. The first run that finds isCasting
     * false writes the plain label and stops the chain, so clearing the flag is enough to end the
     * animation.
     */
    private val statusTicker = object : Runnable {
        override fun run() {
            if (!isCasting) {
                stopButton.text = getString(R.string.stop_button_label)
                return
            }
            // The pulse cycles through four frames by taking animationFrame modulo 4. For example,
            // frame 5 gives 5 % 4 = 1, which shows two dots.
            val frames = arrayOf("·", "··", "···", "····")
            val pulse = frames[animationFrame % frames.size]
            val currentTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(Date())
            stopButton.text = "${getString(R.string.stop_button_label)} $pulse $currentTime"
            animationFrame++
            mainHandler.postDelayed(this, 500L)
        }
    }

    // 录屏授权与运行时权限请求
    private val screenCaptureLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleProjectionResult(result)
        }

    /**
     * Both launchers are registered as field initializers, which keeps registration ahead of the
     * STARTED state that registerForActivityResult requires.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            handlePermissionResult(permissions)
        }

    private fun sendWakeUdp(host: String) {
        val actionName = "start_es"
        try {
            // The same payload is sent unchanged to two ports. trimIndent strips the common
            // indentation, so the bytes sent have no leading spaces.
            val payload = """
                {
                  "action": "$actionName",
                  "pkg": "tv.huan.xiaoyou.directcast",
                  "from": "xiaoyou_mobile",
                  "splash": -1,
                  "flags": 8,
                  "pageTag": "directcast",
                  "args": {
                    "device_name": "PrilaNexPhoneTest",
                    "cast_protocol": 1
                  }
                }
            """.trimIndent()

            // Name resolution in getByName and the sends below are blocking network I/O, so this
            // method is only called from the thread started in sendWakeAsync.
            val data = payload.toByteArray(Charsets.UTF_8)
            val socket = DatagramSocket()
            val address = InetAddress.getByName(host)

            // Two separate datagrams go to consecutive ports from one unbound socket. If the first
            // send throws, the second is skipped and the catch block logs the message.
            val packet1 = DatagramPacket(data, data.size, address, 52358)
            socket.send(packet1)

            val packet2 = DatagramPacket(data, data.size, address, 52359)
            socket.send(packet2)

            socket.close()
            appendStatus("已发送 $actionName UDP 唤醒指令至 $host:52358/52359")
        } catch (e: Exception) {
            appendStatus("发送 UDP 唤醒指令失败: ${e.message}")
        }
    }

    /**
     * 内容超出控件高度时，将状态文本滚动到底部。
     */
    private fun scrollStatusToBottom() {
        val layout = statusText.layout
        // getLineTop(lineCount) is the pixel bottom of the last line. For example, with 900 px of
        // text in a 400 px view the text scrolls to y = 500, and nothing happens while the text
        // still fits or before a layout exists.
        val lineTop = layout?.getLineTop(statusText.lineCount) ?: 0
        if (lineTop > statusText.height) {
            statusText.scrollTo(0, lineTop - statusText.height)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this activity is visible, so the screen being
        // cast does not time out.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_prila_nex_phone)
        bindViews()
        loadConfig()
        setControlsEnabled(false)
        appendStatus("scrcpy-first | 准备就绪，已重构使用 PrilaNexManager SDK")

        // System audio capture needs Android 10. Below that, the switch is forced off and disabled
        // here, and setControlsEnabled keeps it disabled afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            enableAudioSwitch.isChecked = false
            enableAudioSwitch.isEnabled = false
            appendStatus("当前 Android 版本低于 10，系统音频采集已禁用")
        }

        // This runs after loadConfig, so a TARGET_HOST extra overrides the saved host in the
        // field, and that value is what saveConfig stores on the next Start.
        intent?.let { incomingIntent ->
            if (incomingIntent.hasExtra("TARGET_HOST")) {
                hostEdit.setText(incomingIntent.getStringExtra("TARGET_HOST"))
            }
        }

        startButton.setOnClickListener { requestStart() }
        stopButton.setOnClickListener { stopSession("手动停止 scrcpy-first 测试") }
    }

    override fun onDestroy() {
        stopSession("页面销毁，停止 scrcpy-first 测试")
        super.onDestroy()
    }

    /**
     * 组装投射配置，封装所有文本/开关的解析与捕获逻辑
     */
    private fun buildConfig(): CastConfig? {
        // A null or whitespace-only field becomes an empty string, which fails the blank check and
        // returns null. requestStart then stops without touching preferences or permissions.
        val host = hostEdit.text?.toString()?.trim().orEmpty()
        if (host.isBlank()) {
            appendStatus("请先填写 TV IP")
            return null
        }

        val codec = if (audioPcmSwitch.isChecked) AudioCodec.PCM else AudioCodec.AAC
        val enableP2p = enableP2pSwitch.isChecked
        // The API check is repeated here, so a config never asks for audio below Android 10, even
        // if the switch state says otherwise.
        val enableAudio = enableAudioSwitch.isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val softwareEncoder = softwareEncoderSwitch.isChecked
        val lowLatencyMode = lowLatencyModeSwitch.isChecked
        // Checked means "udp" and unchecked means "tcp"; saveConfig and loadConfig persist this as
        // the switch's boolean, not as the string.
        val transportProtocol = if (transportProtocolSwitch.isChecked) "udp" else "tcp"

        return CastConfig(
            host = host,
            enableP2p = enableP2p,
            enableAudio = enableAudio,
            audioCodec = codec,
            softwareEncoder = softwareEncoder,
            lowLatencyMode = lowLatencyMode,
            transportProtocol = transportProtocol
        )
    }

    /**
     * Writes the values that buildConfig just produced, under the same keys that loadConfig reads.
     * Renaming any key would make saved settings fall back to their defaults.
     */
    private fun saveConfig(config: CastConfig) {
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString(KEY_HOST, config.host)
            .putBoolean(KEY_ENABLE_AUDIO, config.enableAudio)
            .putString(KEY_AUDIO_CODEC, config.audioCodec.key)
            .putBoolean(KEY_SOFTWARE_ENCODER, config.softwareEncoder)
            .putBoolean(KEY_ENABLE_P2P, config.enableP2p)
            .putBoolean(KEY_LOW_LATENCY_MODE, config.lowLatencyMode)
            .putBoolean(KEY_TRANSPORT_PROTOCOL, transportProtocolSwitch.isChecked)
            .apply()
    }

    /**
     * Start flow: build and persist the config, collect missing permissions, then either prompt
     * for them or go straight to the capture consent prompt.
     */
    private fun requestStart() {
        if (isCasting) {
            appendStatus("scrcpy-first 测试已在运行中")
            return
        }

        val config = buildConfig() ?: return
        saveConfig(config)

        val missingPermissions = mutableListOf<String>()
        // RECORD_AUDIO is only checked when audio is enabled, and only on Android 6 or later,
        // where runtime permission grants exist.
        if (config.enableAudio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.RECORD_AUDIO)
            }
        }
        // P2P needs both location permissions, plus NEARBY_WIFI_DEVICES on API 33 and above. Each
        // one is added only if it is not yet granted.
        if (config.enableP2p) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(Manifest.permission.NEARBY_WIFI_DEVICES)
                }
            }
        }

        // Stored before the permission prompt so that handlePermissionResult can continue to
        // screen capture with the same config.
        pendingConfig = config
        if (missingPermissions.isNotEmpty()) {
            permissionLauncher.launch(missingPermissions.toTypedArray())
            return
        }

        launchScreenCapture()
    }

    /**
     * The controls switch to their running state before consent is given, which blocks a second
     * Start while the system dialog is open.
     */
    private fun launchScreenCapture() {
        setControlsEnabled(true)
        appendStatus("权限校验通过，准备请求录屏授权")
        screenCaptureLauncher.launch(projectionManager.createScreenCaptureIntent())
    }

    private fun handleProjectionResult(result: ActivityResult) {
        val data = result.data
        // Both a non-OK result code and a missing data intent count as refusal. In either case
        // startSession is not reached.
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            appendStatus("录屏授权被拒绝或取消")
            return
        }
        appendStatus("录屏授权成功，准备启动会话...")
        startSession(data)
    }

    private fun handlePermissionResult(permissions: Map<String, Boolean>) {
        // Only an explicit RECORD_AUDIO denial stops the flow. A permission that was never
        // requested is absent from the map, so its lookup gives null and passes, and denied
        // location permissions do not block the capture prompt.
        if (permissions[Manifest.permission.RECORD_AUDIO] == false) {
            appendStatus("录制系统音频需要 RECORD_AUDIO 权限")
            return
        }
        if (pendingConfig != null) {
            launchScreenCapture()
        }
    }

    /**
     * Called from the capture result callback on the main thread. It flags the session as casting
     * before handing the projection intent to CastManager.
     */
    private fun startSession(mediaProjectionData: Intent) {
        val config = pendingConfig
        if (config == null) {
            setControlsEnabled(false)
            return
        }

        isCasting = true
        // Strips a port suffix for the wake packet only. For example, "tv-box:5555" becomes
        // "tv-box", while CastConfig keeps the full host string.
        val tvIp = config.host.substringBefore(":")
        sendWakeAsync(tvIp)

        // This activity is passed as the listener, so session logs, stop events and fatal errors
        // come back through the overrides below.
        CastManager.getInstance().startCast(this, mediaProjectionData, config, this)
    }

    /**
     * Also called from onDestroy whether or not a cast is running. Clearing isCasting first makes
     * the ticker stop on its next run.
     */
    private fun stopSession(reason: String) {
        isCasting = false
        CastManager.getInstance().stopCast(this, reason)
        setControlsEnabled(false)
    }

    /**
     * CastListener 回调
     */
    override fun onLogMessage(message: String) {
        // appendStatus reposts to the main thread by itself, so this callback needs no handler
        // wrapping.
        appendStatus(message)
    }

    /**
     * Posted to the main thread because the flag and the views must change together on the UI
     * thread, whichever thread CastManager calls from.
     */
    override fun onStopped(reason: String) {
        mainHandler.post {
            appendStatus("投屏停止: $reason")
            isCasting = false
            setControlsEnabled(false)
        }
    }

    override fun onFatalError(message: String, throwable: Throwable?) {
        mainHandler.post {
            // Adds the cause to the message, using the exception's message or, when that is null,
            // its simple class name.
            val fullMessage = if (throwable != null) "$message: ${throwable.message ?: throwable.javaClass.simpleName}" else message
            appendStatus(fullMessage)
            isCasting = false
            setControlsEnabled(false)
        }
    }

    /**
     * Moves the blocking UDP send off the main thread. The status lines it logs are reposted by
     * appendStatus.
     */
    private fun sendWakeAsync(targetIp: String) {
        Thread {
            sendWakeUdp(targetIp)
        }.start()
    }

    private fun bindViews() {
        hostEdit = requireViewById(R.id.host_edit)
        enableAudioSwitch = requireViewById(R.id.enable_audio_switch)
        audioPcmSwitch = requireViewById(R.id.audio_pcm_switch)
        softwareEncoderSwitch = requireViewById(R.id.software_encoder_switch)
        enableP2pSwitch = requireViewById(R.id.enable_p2p_switch)
        lowLatencyModeSwitch = requireViewById(R.id.low_latency_mode_switch)
        transportProtocolSwitch = requireViewById(R.id.transport_protocol_switch)
        startButton = requireViewById(R.id.start_button)
        stopButton = requireViewById(R.id.stop_button)
        statusText = requireViewById(R.id.status_text)
        // ScrollingMovementMethod lets the TextView scroll by itself, which scrollStatusToBottom
        // relies on when it calls scrollTo.
        statusText.movementMethod = ScrollingMovementMethod()
    }

    private fun loadConfig() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // With no saved preferences, the defaults are audio on, AAC, hardware encoder, P2P off,
        // normal latency and UDP.
        hostEdit.setText(prefs.getString(KEY_HOST, DEFAULT_HOST))
        enableAudioSwitch.isChecked = prefs.getBoolean(KEY_ENABLE_AUDIO, true)
        audioPcmSwitch.isChecked =
            AudioCodec.fromKey(prefs.getString(KEY_AUDIO_CODEC, AudioCodec.AAC.key)) == AudioCodec.PCM
        softwareEncoderSwitch.isChecked = prefs.getBoolean(KEY_SOFTWARE_ENCODER, false)
        enableP2pSwitch.isChecked = prefs.getBoolean(KEY_ENABLE_P2P, false)
        lowLatencyModeSwitch.isChecked = prefs.getBoolean(KEY_LOW_LATENCY_MODE, false)
        transportProtocolSwitch.isChecked = prefs.getBoolean(KEY_TRANSPORT_PROTOCOL, true)
    }

    /**
     * The enabled argument means "session active": Start and every input are the inverse of Stop.
     * The two audio switches also stay disabled below Android 10.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        startButton.isEnabled = !enabled
        stopButton.isEnabled = enabled
        hostEdit.isEnabled = !enabled
        enableP2pSwitch.isEnabled = !enabled
        enableAudioSwitch.isEnabled = !enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        audioPcmSwitch.isEnabled = !enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        softwareEncoderSwitch.isEnabled = !enabled
        lowLatencyModeSwitch.isEnabled = !enabled
        transportProtocolSwitch.isEnabled = !enabled

        // 刷新停止按钮上的运行动画
        mainHandler.removeCallbacks(statusTicker)
        // Restarting from frame 0 after removeCallbacks ensures only one ticker chain is ever
        // queued.
        if (enabled) {
            animationFrame = 0
            statusTicker.run()
        } else {
            stopButton.text = getString(R.string.stop_button_label)
        }
    }

    private fun appendStatus(message: String) {
        // 核心保护：保证在任何非主线程回调均可以安全刷新 Dashboard 面板
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { appendStatus(message) }
            return
        }

        // A new formatter is created on each call, and the call always runs on the main thread by
        // this point.
        val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val timestamp = "[${formatter.format(Date())}] $message"

        val current = statusText.text?.toString().orEmpty()
        var next = if (current.isBlank()) timestamp else "$current\n$timestamp"
        // The log is capped at 12,000 characters by keeping the newest end. For example, 11,990
        // existing characters plus a newline and a 20-character entry make 12,011, so the oldest
        // 11 characters are dropped, which may cut the first line.
        if (next.length > 12_000) {
            next = next.takeLast(12_000)
        }
        statusText.text = next
        // The scroll is posted so that it runs after the new text has been laid out and the line
        // positions are up to date.
        statusText.post { scrollStatusToBottom() }
        Log.i(TAG, message)
    }

    /**
     * The preference keys are stored strings, so changing their values orphans any settings
     * already saved on the device.
     */
    companion object {
        private const val TAG = "PrilaNexPhoneActivity"
        private const val DEFAULT_HOST = "192.168.1.76"
        private const val PREFS = "rust_cast_phone_test"
        private const val KEY_HOST = "host"
        private const val KEY_ENABLE_AUDIO = "enable_audio"
        private const val KEY_AUDIO_CODEC = "audio_codec"
        private const val KEY_SOFTWARE_ENCODER = "KEY_SOFTWARE_ENCODER"
        private const val KEY_LOW_LATENCY_MODE = "low_latency_mode"
        private const val KEY_ENABLE_P2P = "enable_p2p"
        private const val KEY_TRANSPORT_PROTOCOL = "transport_protocol"
    }
}
