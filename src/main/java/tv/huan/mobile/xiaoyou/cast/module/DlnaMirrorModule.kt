/*
 * Bridges a Hippy script to DlnaMirrorManager through promise methods and forwards the manager's
 * status updates as onLocalDlnaMirrorState events. Construction puts this module's listener into
 * the manager's single statusListener slot. Destroy clears that slot and stops the session only
 * while the slot still holds this module's listener. Inspect and stop requests run on background
 * threads, and a stop polls the status until the session ends.
 */
package tv.huan.mobile.xiaoyou.cast.module

import app.media2.wrapPromise
import com.talterio.toolkit.utils.log.L
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import dradelor.bridge.EventEmitter
import kotlin.concurrent.thread
import tv.huan.mobile.xiaoyou.cast.mirror.dlna.DlnaMirrorManager

@HippyNativeModule(name = "DlnaMirrorModule")
class DlnaMirrorModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {
    private val event = EventEmitter(context, "onLocalDlnaMirrorState", false)
    private val listener: (HippyMap) -> Unit = { result -> emitMirrorState(result) }

    override fun destroy() {
        // The identity check against the stored lambda means that if a newer module has replaced
        // the listener, that module's listener and session are left alone.
        if (DlnaMirrorManager.statusListener === listener) {
            DlnaMirrorManager.statusListener = null
            DlnaMirrorManager.stopSession(null, "ENGINE_DESTROYED")
        }
        super.destroy()
    }

    @HippyMethod(name = "getCapabilities")
    fun getCapabilities(promise: Promise) {
        promise.wrapPromise().resolve(HippyMap().apply { pushInt("version", 1) })
    }

    @HippyMethod(name = "isScreenPushing")
    fun isScreenPushing(promise: Promise) {
        promise.wrapPromise().resolve(DlnaMirrorManager.isBusy())
    }

    @HippyMethod(name = "inspectDevice")
    fun inspectDevice(device: HippyMap, promise: Promise) {
        runDlnaRequest(promise) { DlnaMirrorManager.probeDevice(device) }
    }

    @HippyMethod(name = "getState")
    fun getState(promise: Promise) {
        promise.wrapPromise().resolve(DlnaMirrorManager.getStatus())
    }

    @HippyMethod(name = "startMirror")
    fun startMirror(params: HippyMap, promise: Promise) {
        // Unlike the inspect and stop calls, this runs on the calling thread. A missing device
        // rejects with DEVICE_REQUIRED.
        try {
            val device = params.getMap("device") ?: throw IllegalStateException("DEVICE_REQUIRED")
            // Reading the value as Number accepts any numeric type from the script. Missing or
            // non-numeric values become 1.
            val captureType = (params.get("captureType") as? Number)?.toInt() ?: 1
            promise.wrapPromise().resolve(
                DlnaMirrorManager.startMirror(
                    device,
                    params.getString("format") ?: "hls",
                    captureType,
                    params.getBoolean("allowFormatTrial"),
                    params.getString("quality") ?: "1080p"
                )
            )
        } catch (error: Exception) {
            promise.wrapPromise().reject(error.message ?: "MIRROR_START_FAILED")
        }
    }

    @HippyMethod(name = "stopMirror")
    fun stopMirror(params: HippyMap, promise: Promise) {
        runDlnaRequest(promise) { stopMirrorSession(params) }
    }

    @HippyMethod(name = "stopScreenPush")
    fun stopScreenPush(promise: Promise) {
        runDlnaRequest(promise) { stopScreenPushSession() }
    }

    private fun runDlnaRequest(promise: Promise, request: () -> Any?) {
        // Each request gets its own daemon thread, so polling in awaitSessionStopped does not hold
        // up the bridge caller.
        thread(isDaemon = true, name = "dlna-bridge") {
            val result = runCatching { request() }
            if (result.isSuccess) promise.wrapPromise().resolve(result.getOrNull())
            result.exceptionOrNull()?.let { error ->
                // 只把由字母、数字和下划线组成的错误信息作为错误码返回
                val code = error.message?.takeIf { Regex("[A-Za-z0-9_]+").matches(it) } ?: "DLNA_REQUEST_FAILED"
                L.logIF("[DLNA-MIRROR] event=bridge_failed code=" + code + " error=" + error.javaClass.simpleName)
                promise.wrapPromise().reject(code)
            }
        }
    }

    private fun stopMirrorSession(params: HippyMap): Any? {
        val sessionId = params.getString("sessionId")
        DlnaMirrorManager.stopSession(sessionId)
        return awaitSessionStopped(sessionId)
    }

    private fun stopScreenPushSession(): Any? {
        // The session id comes from the current status, so this stops whatever session the manager
        // reports rather than one named by the script.
        val sessionId = DlnaMirrorManager.getStatus().getString("sessionId")
        DlnaMirrorManager.stopSession(sessionId)
        return awaitSessionStopped(sessionId)
    }

    private fun awaitSessionStopped(sessionId: String?): HippyMap {
        // Polls up to 100 times at 100 ms intervals, about 10 seconds in all. It returns as soon
        // as the session is inactive or the status names a different session.
        repeat(100) {
            val state = DlnaMirrorManager.getStatus()
            if (!state.getBoolean("active") || state.getString("sessionId") != sessionId) return state
            Thread.sleep(100)
        }
        throw IllegalStateException("STOP_PENDING")
    }

    private fun emitMirrorState(state: HippyMap) {
        event.emit(state)
    }

    init {
        DlnaMirrorManager.statusListener = listener
    }
}
