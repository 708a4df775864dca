/*
 * Bridges the TV-side controller from TvMirrorService to Hippy script. Most calls run through
 * dispatch on MirrorService's handler, which rejects them once the module is destroyed and turns
 * thrown errors into rejections. Permission requests instead go straight to a lazily created
 * ScreenPushModule. State and analytics changes are forwarded as two events while the module
 * lives. Only startScreenPush records its promise in pending, because its answer arrives in a
 * later callback.
 */
package tv.huan.mobile.xiaoyou.cast.module

import android.os.Bundle
import dradelor.bridge.EventEmitter
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyArray
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import mirror.MirrorService
import mirror.TvMirrorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * TV 镜像 Hippy 模块（P2P 直连镜像）。
 */
@HippyNativeModule(name = "TvMirrorModule")
class TvMirrorModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {

    // 惰性创建，首次访问时才 new。
    private val permissions by lazy { ScreenPushModule(context) }
    /**
     * Set by destroy. Posted tasks and callbacks check it before answering or emitting.
     */
    private val destroyed = AtomicBoolean(false)

    private val events = EventEmitter(context, "onTvMirrorState")
    private val analyticsEvents = EventEmitter(context, "onP2pMirrorAnalytics", false)

    /**
     * Holds startScreenPush promises that are waiting for the controller callback. It is read and
     * changed in handler tasks, in that callback, and in destroy's posted task.
     */
    private val pending = LinkedHashSet<Promise>()

    /**
     * Listener registration runs on the handler and is skipped if destroy already ran.
     */
    init {
        MirrorService.handler().post {
            if (!destroyed.get()) {
                val controller = TvMirrorService.controller()
                controller.addStateListener(this) { emitState(it) }
                controller.addAnalyticsListener(this) { emitAnalytics(it) }
            }
        }
    }

    /**
     * Unlike P2pMirrorModule, promises are not tracked here, and the destroyed check runs only on
     * the handler. The raw exception message is the rejection code, or NATIVE_ERROR when the
     * message is null. Removing from pending stops destroy or a later callback from answering a
     * promise already rejected here.
     */
    private fun dispatch(promise: Promise, action: () -> Unit) {
        MirrorService.handler().post {
            if (destroyed.get()) {
                reject(promise, "MODULE_DESTROYED")
                return@post
            }
            try {
                action()
            } catch (cause: Exception) {
                pending.remove(promise)
                reject(promise, cause.message ?: "NATIVE_ERROR")
            } catch (_: LinkageError) {
                // 类加载期错误同样转为 reject，避免 Promise 悬挂。
                pending.remove(promise)
                reject(promise, "CAPABILITY_UNSUPPORTED")
            }
        }
    }

    private fun emitState(state: HippyMap) {
        if (!destroyed.get()) {
            events.emit(state)
        }
    }

    private fun emitAnalytics(event: HippyMap) {
        if (!destroyed.get()) {
            analyticsEvents.emit(event)
        }
    }

    /**
     * Only the code key is set, and delivery errors are not caught.
     */
    private fun reject(promise: Promise, code: String) {
        promise.reject(HippyMap().apply { pushString("code", code) })
    }

    @HippyMethod
    fun getCapabilities(promise: Promise) {
        // All values are fixed except supported, which is true when unsupportedReason() is empty.
        dispatch(promise) {
            promise.resolve(HippyMap().apply {
                pushBoolean("supported", MirrorService.unsupportedReason().isEmpty())
                pushInt("version", 1)
                pushInt("minApi", 26)
                pushBoolean("guest", true)
                pushBoolean("automaticFallback", true)
                pushBoolean("checksTvApkVersion", true)
                pushInt("analyticsVersion", 1)
            })
        }
    }

    @HippyMethod
    fun getState(promise: Promise) {
        dispatch(promise) {
            promise.resolve(TvMirrorService.controller().state())
        }
    }

    @HippyMethod
    fun getDisplayState(promise: Promise) {
        dispatch(promise) {
            promise.resolve(TvMirrorService.controller().displayState())
        }
    }

    @HippyMethod
    fun getDisplayCapabilities(promise: Promise) {
        // A fixed list of three display modes under schemaVersion 1.
        dispatch(promise) {
            promise.resolve(HippyMap().apply {
                pushInt("schemaVersion", 1)
                pushArray("modes", HippyArray().apply {
                    pushString("fit")
                    pushString("stretch")
                    pushString("removeBlack")
                })
            })
        }
    }

    @HippyMethod
    fun getPendingAnalytics(promise: Promise) {
        dispatch(promise) {
            promise.resolve(TvMirrorService.controller().pendingAnalytics())
        }
    }

    @HippyMethod
    fun acknowledgeAnalytics(params: HippyMap, promise: Promise) {
        dispatch(promise) {
            // A missing attemptId is passed as an empty string.
            TvMirrorService.controller().acknowledgeAnalytics(
                params.getString("attemptId").orEmpty(),
                params.getInt("seq")
            )
            promise.resolve(true)
        }
    }

    /** 采集授权，交由 ScreenPushModule 处理。 */
    @HippyMethod
    fun requestPermission(promise: Promise) {
        // Runs on the caller's thread, not the handler. The ScreenPushModule is built with this
        // module's context on first use.
        permissions.requestPermission(promise)
    }

    @HippyMethod
    fun requestPermissionWithParams(params: HippyMap, promise: Promise) {
        permissions.requestPermissionWithParams(params, promise)
    }

    /** 停止 P2P。 */
    @HippyMethod
    fun stop(params: HippyMap, promise: Promise) {
        dispatch(promise) {
            // sessionId may be null. Unlike the P2P module, reason is passed unformatted,
            // defaulting to USER_STOPPED.
            val snapshot = TvMirrorService.controller().stop(
                params.getString("sessionId"),
                params.getString("reason") ?: "USER_STOPPED"
            )
            promise.resolve(snapshot)
        }
    }

    @HippyMethod
    fun stopScreenPush(promise: Promise) {
        dispatch(promise) {
            promise.resolve(TvMirrorService.controller().stopScreenPush(null))
        }
    }

    @HippyMethod
    fun isScreenPushing(promise: Promise) {
        dispatch(promise) {
            promise.resolve(TvMirrorService.controller().isScreenPushing())
        }
    }

    @HippyMethod
    fun startScreenPush(params: HippyMap, promise: Promise) {
        dispatch(promise) {
            // Added before the controller call, so the callback finds the promise even if it runs
            // at once.
            pending.add(promise)
            TvMirrorService.controller().startScreenPush(
                deviceId = params.getString("deviceId").orEmpty(),
                deviceIp = params.getString("deviceIp").orEmpty(),
                devicePort = params.getInt("devicePort"),
                phoneIp = params.getString("phoneIp").orEmpty(),
                signalingUrl = params.getString("signalingUrl").orEmpty(),
                androidIntent = hippyMap2Bundle(params)
            ) { started, error ->
                if (pending.remove(promise) && !destroyed.get()) {
                    if (error == null) {
                        promise.resolve(started)
                    } else {
                        reject(promise, error)
                    }
                }
            }
        }
    }

    @HippyMethod
    fun updateScreenPushParams(params: HippyMap, promise: Promise) {
        dispatch(promise) {
            // The whole params map is forwarded as a Bundle.
            TvMirrorService.controller().updateScreenPushParams(hippyMap2Bundle(params))
            promise.resolve(true)
        }
    }

    /**
     * 模块销毁：撤监听并拒绝未完成的 Promise。
     */
    override fun destroy() {
        destroyed.set(true)
        // Listener removal and the rejections run on the handler after already queued tasks. Those
        // tasks see the flag and reject instead of running.
        MirrorService.handler().post {
            TvMirrorService.controller().removeListeners(this)
            for (promise in pending.toList()) {
                reject(promise, "MODULE_DESTROYED")
            }
            pending.clear()
        }
        super.destroy()
    }

    /** HippyMap → Bundle 浅拷贝。 */
    private fun hippyMap2Bundle(map: HippyMap): Bundle {
        // Copies strings, booleans, Int and Long as they are. Other numbers become doubles, so a
        // Double 1.5 or a Short stays numeric. Nulls, nested maps and arrays are dropped. Int must
        // be tested before Number, or port 8080 would arrive as 8080.0.
        val bundle = Bundle()
        for (key in map.keySet()) {
            when (val value = map.get(key)) {
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Number -> bundle.putDouble(key, value.toDouble())
            }
        }
        return bundle
    }
}
