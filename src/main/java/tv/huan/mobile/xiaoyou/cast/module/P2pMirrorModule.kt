/*
 * Exposes a screen-mirroring controller to Hippy script. Each call is posted onto the
 * MirrorService handler, validated there, and answered through its Promise. Controller state
 * changes are pushed to script as onP2pMirrorEvent events. Every promise sits in the pending set
 * from the call until something removes it, so a promise is answered at most once: by resolve, by
 * an error rejection, or by destroy. Bad input throws IllegalArgumentException with a code such as
 * SIGNAL_LIMIT or PROFILE_INVALID, and onMain turns that into a rejection.
 */
package tv.huan.mobile.xiaoyou.cast.module

import dradelor.bridge.EventEmitter
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import mirror.MirrorErrors
import mirror.MirrorService
import mirror.MirrorState
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/** P2P 直连镜像 Hippy 模块。 */
@HippyNativeModule(name = "P2pMirrorModule")
class P2pMirrorModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {
    /**
     * Carries state snapshots to script. emitState stops emitting once destroyed is set.
     */
    private val event = EventEmitter(context, "onP2pMirrorEvent")
    /**
     * Set once, by destroy. It is read both on the handler thread and on callers' threads, so it
     * is atomic.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Holds promises not yet answered and is guarded by synchronized(pending). Insertion order
     * means destroy rejects them in call order.
     */
    private val pending = LinkedHashSet<Promise>()

    init {
        // Registration runs on the handler thread. It is skipped if destroy already ran, so a dead
        // module never gets a listener.
        MirrorService.handler().post {
            if (!destroyed.get()) {
                MirrorService.controller().addListener(this) { state -> emitState(state) }
            }
        }
    }

    private fun emitState(state: MirrorState) {
        if (!destroyed.get()) {
            event.emit(state.toMap())
        }
    }

    /**
     * Registers the promise under the lock, then runs the action on the handler. An action that
     * succeeds must call resolve itself, possibly later from a controller callback. A thrown
     * Exception becomes a rejection with the MirrorErrors.format code. A LinkageError becomes
     * CAPABILITY_UNSUPPORTED.
     */
    private fun onMain(promise: Promise, action: () -> Unit) {
        synchronized(pending) {
            if (destroyed.get()) {
                // This promise never joined pending, so it is rejected directly rather than
                // through complete.
                reject(promise, "MODULE_DESTROYED")
                return
            }
            pending.add(promise)
        }
        MirrorService.handler().post {
            // destroy sets the flag before it drains pending. This rejection therefore goes
            // through complete, and whichever side removes the promise first is the only one that
            // answers it.
            if (destroyed.get()) {
                complete(promise) { reject(promise, "MODULE_DESTROYED") }
                return@post
            }
            try {
                action()
            } catch (cause: Exception) {
                complete(promise) {
                    reject(promise, MirrorErrors.format(cause.message))
                }
            } catch (_: LinkageError) {
                complete(promise) {
                    reject(promise, "CAPABILITY_UNSUPPORTED")
                }
            }
        }
    }

    /**
     * Removing the promise under the lock acts as the claim: only the caller that actually removed
     * it runs the action. The action runs outside the lock. Delivery failures are swallowed.
     */
    private fun complete(promise: Promise, action: () -> Unit) {
        synchronized(pending) {
            if (!pending.remove(promise)) {
                return
            }
        }
        try {
            action()
        } catch (_: Exception) {
            // 送达失败被忽略，不影响模块状态。
        }
    }

    /**
     * Puts the same code in both code and message. Exceptions are swallowed, so one failing
     * promise cannot abort destroy's loop.
     */
    private fun reject(promise: Promise, code: String) {
        try {
            promise.reject(HippyMap().apply {
                pushString("code", code)
                pushString("message", code)
            })
        } catch (_: Exception) {
        }
    }

    /**
     * Because this goes through complete, a second resolve, or one after destroy drained pending,
     * does nothing. A promise still pending after the flag was set is rejected instead.
     */
    private fun resolve(promise: Promise, value: Any?) {
        complete(promise) {
            if (destroyed.get()) {
                reject(promise, "MODULE_DESTROYED")
            } else {
                promise.resolve(value)
            }
        }
    }

    override fun destroy() {
        destroyed.set(true)
        // Posted, so removal runs on the same thread that added the listener, after tasks already
        // queued.
        MirrorService.handler().post {
            MirrorService.controller().removeListener(this)
        }
        // complete blocks while this loop runs under the lock, and afterwards finds these promises
        // gone.
        synchronized(pending) {
            for (promise in pending.toList()) {
                reject(promise, "MODULE_DESTROYED")
            }
            pending.clear()
        }
        super.destroy()
    }

    /**
     * Throws SIGNAL_LIMIT when the value is missing, not a string, empty, longer than maxLength
     * characters, or contains a NUL. Example: with maxLength 96, a 97-character ownerId is
     * refused.
     */
    private fun string(map: HippyMap?, key: String, maxLength: Int): String {
        val value = map?.get(key) as? String
        if (value == null || value.isEmpty() || value.length > maxLength || value.any { it == '\u0000' }) {
            throw IllegalArgumentException("SIGNAL_LIMIT")
        }
        return value
    }

    @HippyMethod(name = "getCapabilities")
    fun getCapabilities(promise: Promise) {
        onMain(promise) {
            val reason = MirrorService.unsupportedReason()
            resolve(promise, HippyMap().apply {
                pushBoolean("supported", reason.isEmpty())
                pushInt("minApi", 26)
                pushString("sdkVersion", "mirror-tunnel-v1")
                pushString("reason", reason)
            })
        }
    }

    @HippyMethod(name = "prepare")
    fun prepare(params: HippyMap?, promise: Promise) {
        onMain(promise) {
            // audioEnabled must be a Boolean. The promise stays pending until the controller's
            // callback answers it.
            val ownerId = string(params, "ownerId", 96)
            val audioEnabled = params?.get("audioEnabled") as? Boolean
                ?: throw IllegalArgumentException("PROFILE_INVALID")
            MirrorService.controller().prepare(ownerId, audioEnabled) { granted, enabled, reason ->
                resolve(promise, HippyMap().apply {
                    pushBoolean("granted", granted)
                    pushBoolean("audioEnabled", enabled)
                    pushString("reason", reason)
                })
            }
        }
    }

    @HippyMethod(name = "start")
    fun start(params: HippyMap?, promise: Promise) {
        onMain(promise) {
            val ownerId = string(params, "ownerId", 96)
            val payloadProfile = params?.get("profile") as? HippyMap
                ?: throw IllegalArgumentException("PROFILE_INVALID")
            // The profile allows at most 11 keys, each key at most 32 characters. Values must be
            // Boolean, Number, or a string of at most 16 characters; nested maps or arrays fail.
            // Twelve keys are refused before any key is checked.
            if (payloadProfile.keySet().size > 11) {
                throw IllegalArgumentException("PROFILE_INVALID")
            }
            val profile = JSONObject().apply {
                for (key in payloadProfile.keySet()) {
                    if (key.length > 32) {
                        throw IllegalArgumentException("PROFILE_INVALID")
                    }
                    val value = payloadProfile.get(key)
                    val valid = value is Boolean || value is Number || (
                        value is String && value.length <= 16
                    )
                    if (!valid) {
                        throw IllegalArgumentException("PROFILE_INVALID")
                    }
                    put(key, value)
                }
            }
            // Arguments are evaluated in order, so deviceId, traceId and signalingUrl are checked
            // after the profile. The first one that fails decides the code.
            val state = MirrorService.controller().start(
                ownerId = ownerId,
                publicDeviceId = string(params, "deviceId", 128),
                traceId = string(params, "traceId", 96),
                filteredSignalingUrl = string(params, "signalingUrl", 256),
                profileJson = profile
            )
            resolve(promise, state.toMap())
        }
    }

    @HippyMethod(name = "getState")
    fun getState(promise: Promise) {
        onMain(promise) {
            resolve(promise, MirrorService.controller().state().toMap())
        }
    }

    @HippyMethod(name = "stop")
    fun stop(params: HippyMap?, promise: Promise) {
        onMain(promise) {
            val ownerId = string(params, "ownerId", 96)
            // An absent or empty sessionId skips the staleness check. Any other value must be
            // active in MirrorErrors.sessions().
            val sessionId = params?.get("sessionId") as? String
            if (sessionId != null && sessionId.isNotEmpty() &&
                !MirrorErrors.sessions().isActive(sessionId)
            ) {
                throw IllegalArgumentException("STALE_SESSION")
            }
            // A missing reason becomes USER_STOPPED, and the reason is formatted before it reaches
            // the controller.
            val reason = params?.get("reason") as? String ?: "USER_STOPPED"
            val state = MirrorService.controller()
                .stop(ownerId, sessionId, MirrorErrors.format(reason))
            resolve(promise, state)
        }
    }
}
