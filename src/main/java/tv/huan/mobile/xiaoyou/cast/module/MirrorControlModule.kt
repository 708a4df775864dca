package tv.huan.mobile.xiaoyou.cast.module

import dradelor.bridge.EventEmitter
import accessibility.AccessibilitySettings
import accessibility.ServiceEvents
import android.os.Build
import app.media2.appContext
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyArray
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import tv.huan.mobile.xiaoyou.cast.mirror.control.MirrorController

@HippyNativeModule(name = "MirrorControlModule")
internal class MirrorControlModule(context: HippyEngineContext): HippyNativeModuleBase(context) {
    private val event: EventEmitter = EventEmitter(context, "onMirrorControlStateChanged")
    private val requests = mutableSetOf<Promise>()
    private val listener: () -> Unit = { notifyStateChanged() }
    private var lastState: Map<String, Any?>? = null
    @Volatile
    private var destroyed = false

    init {
        // Registration is posted to the same queue as the removal in destroy, and the destroyed
        // check stops a module torn down before this runs from ever adding the listener.
        MirrorController.post {
            if (!destroyed) {
                MirrorController.addListener(listener)
            }
        }
    }

    override fun destroy() {
        // Set before posting, so blocks already queued through onMain reject with MODULE_DESTROYED
        // instead of running.
        destroyed = true
        MirrorController.post {
            ServiceEvents.unregister(this)
            MirrorController.removeListener(listener)
            // Pending swipes are rejected here. Their gesture callbacks then fail to remove the
            // promise from requests and return, so each promise is settled only once.
            requests.toList().forEach { reject(it, "MODULE_DESTROYED") }
            requests.clear()
            MirrorController.release(this)
        }
        super.destroy()
    }

    @HippyMethod(name = "getPcControlState")
    fun getPcControlState(promise: Promise) = promise.onMain {
        val state = mapOf(
            "accessibilityEnabled" to AccessibilitySettings.isEnabled(appContext()),
            "accessibilityReady" to (MirrorController.getService() != null && MirrorController.isReady(appContext())),
        )
        promise.resolve(state.toHippyMap())
    }

    @HippyMethod(name = "getState")
    fun getState(promise: Promise) = promise.onMain {
        MirrorController.getService()?.updateState()
        promise.resolve(MirrorController.getStateMap(appContext()).toHippyMap())
    }

    @HippyMethod(name = "openAccessibilitySettings")
    fun openAccessibilitySettings(promise: Promise) = promise.onMain {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            reject(promise, "ANDROID_VERSION_UNSUPPORTED")
            return@onMain
        }
        if (!AccessibilitySettings.canOpen(appContext())) {
            reject(promise, "SETTINGS_UNAVAILABLE")
            return@onMain
        }
        promise.resolve(true)
    }

    @HippyMethod(name = "setPcControlEnabled")
    fun setPcControlEnabled(params: HippyMap?, promise: Promise) = promise.onMain {
        val enabled = params?.get("enabled") as? Boolean
        if (enabled == null) {
            reject(promise, "INVALID_ARGUMENT")
            return@onMain
        }
        ServiceEvents.setEnabled(this, enabled)
        promise.resolve(true)
    }
    @HippyMethod(name = "setSupportedApps")
    fun setSupportedApps(params: HippyMap?, promise: Promise) = promise.onMain {
        val apps = params?.get("apps") as? HippyArray
        // More than 100 entries is rejected outright.
        if (apps == null || apps.size() > 100) {
            reject(promise, "INVALID_ARGUMENT")
            return@onMain
        }
        val maps = (0 until apps.size()).map { index ->
            val app = apps.get(index) as? HippyMap ?: run {
                reject(promise, "INVALID_ARGUMENT")
                return@onMain
            }
            mapOf(
                "packageName" to app.get("packageName"),
                "appName" to app.get("appName"),
                "swipeDurationMs" to app.get("swipeDurationMs"),
            )
        }
        if (!MirrorController.setSupportedApps(this, maps)) {
            reject(promise, "INVALID_ARGUMENT")
            return@onMain
        }
        promise.resolve(true)
    }

    @HippyMethod(name = "swipe")
    fun swipe(params: HippyMap?, promise: Promise) = promise.onMain {
        val sessionId = params?.get("sessionId") as? String
        val requestId = params?.get("requestId") as? String
        val packageName = params?.get("expectedPackageName") as? String
        val direction = params?.get("direction") as? String
        val repeatRaw = params?.get("repeatCount")
        // A missing repeatCount means 0. A non-number, a negative or fractional value, NaN,
        // infinity or anything above Int.MAX_VALUE gives null, which is rejected below. For
        // example, 3.0 gives 3 and 2.5 is rejected.
        val repeat = when {
            repeatRaw == null -> 0
            repeatRaw !is Number -> null
            repeatRaw.toDouble().let { it.isFinite() && it >= 0.0 && it <= Int.MAX_VALUE && it % 1.0 == 0.0 } -> repeatRaw.toInt()
            else -> null
        }
        if (sessionId.isNullOrBlank() || sessionId.length > 128 || requestId.isNullOrBlank() || requestId.length > 128 ||
            packageName.isNullOrBlank() || packageName.length > 255 || direction !in listOf("up", "down") ||
            repeat == null
        ) {
            reject(promise, "INVALID_ARGUMENT")
            return@onMain
        }
        if (!MirrorController.sessionGuard().isCurrent(this)) {
            reject(promise, "SESSION_CHANGED")
            return@onMain
        }
        val service = MirrorController.getService() ?: run {
            reject(promise, "SERVICE_DISCONNECTED")
            return@onMain
        }
        // Tracked so that destroy can reject it. Whichever of destroy or the gesture callback
        // removes it first is the one that settles the promise.
        requests.add(promise)
        service.performGesture(sessionId, requestId, packageName, direction!!, repeat) { error ->
            if (!requests.remove(promise)) {
                return@performGesture
            }
            if (error != null) {
                reject(promise, error)
            } else {
                promise.resolve(mapOf("requestId" to requestId, "status" to "completed").toHippyMap())
            }
        }
    }

    private fun notifyStateChanged() {
        if (destroyed) return
        val state = MirrorController.getStateMap(appContext())
        // An unchanged snapshot emits nothing, so repeated listener calls without a state change
        // stay silent.
        if (state == lastState) return
        lastState = state
        // Failures while emitting the event are ignored.
        runCatching { event.emit(state.toHippyMap()) }
    }

    /**
     * Only Boolean and String values are copied. Entries of any other type, including null, are
     * left out of the map.
     */
    fun Map<String, Any?>.toHippyMap(): HippyMap {
        val map = HippyMap()
        entries.forEach { (key, value) ->
            when (value) {
                is Boolean -> map.pushBoolean(key, value)
                is String -> map.pushString(key, value)
            }
        }
        return map
    }

    fun reject(promise: Promise, code: String) {
        // The same code string serves as both the code and the message.
        promise.reject(mapOf("code" to code, "message" to code).toHippyMap())
    }

    // Runs the block on the controller's thread; rejects if the module is destroyed or the block fails.
    fun Promise.onMain(block: () -> Unit) {
        MirrorController.post {
            if (destroyed) {
                reject(this, "MODULE_DESTROYED")
                return@post
            }
            try {
                block()
            } catch (e: Exception) {
                reject(this, "NATIVE_ERROR")
            }
        }
    }
}
