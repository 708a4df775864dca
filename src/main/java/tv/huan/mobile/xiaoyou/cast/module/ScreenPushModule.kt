/*
 * Lets Hippy script control screen projection through the shared `ProjectionManager`: it can
 * request the capture permission, start, update and stop a push, and ask whether one is running.
 * `toBundle` flattens script parameters into a `Bundle` before they reach the manager.
 * `startScreenPush` passes a `StartPushCallback`, which settles that call's promise and forwards
 * later manager callbacks as the `onVisibilityChanged` and `onStopPushFromUserManual` events. A
 * screen-off receiver is registered when a push succeeds. It is removed on a user stop, on
 * `stopScreenPush` and on `destroy`; while registered, it emits `onScreenOffEvent`.
 */
package tv.huan.mobile.xiaoyou.cast.module

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import dradelor.bridge.EventEmitter
import app.media2.appContext
import app.media2.wrapPromise
import app.mirror.PlayState
import app.mirror.ProjectionManager
import app.mirror.PushCallback
import app.push.PushException
import com.talterio.toolkit.utils.log.L
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import java.security.InvalidParameterException
import tv.huan.mobile.xiaoyou.cast.ui.screen.RequestProjectionPermissionActivity

@HippyNativeModule(name = "ScreenPushModule")
class ScreenPushModule(hippyContext: HippyEngineContext) : HippyNativeModuleBase(hippyContext) {
    /**
     * One instance is created per `startScreenPush` call and keeps that call's promise. `onError`
     * and `onSuccess` settle the promise, while the other callbacks emit module events.
     */
    class StartPushCallback(private val promise: Promise, private val module: ScreenPushModule) : PushCallback {
        override fun onError(e: PushException) {
            L.logWF("push error", e)
            // The error is sent as a code/message payload on the wrapped promise, the same shape
            // that `startScreenPush` and `updateScreenPushParams` use for failures.
            promise.wrapPromise()
                .put("code", e.code)
                .put("message", e.message.toString())
                .send()
        }

        override fun onVisibilityChanged(extra: Bundle?) {
            module.visibilityEvent.send(HippyMap().apply {
                // A null extra sends an empty map; a `Bundle` without `isVisible` yields false.
                if (extra != null) {
                    pushBoolean("visible", extra.getBoolean("isVisible"))
                }
            })
        }

        override fun onStopFromUser() {
            L.logD("STOP from user")
            // The receiver is removed before script is told, so no screen-off event follows a user
            // stop.
            module.unregisterScreenOffReceiver()
            module.stopPushEvent.send(HippyMap())
        }

        override fun onSuccess() {
            L.logIF("push success")
            promise.wrapPromise()
                .resolve()
            // Screen-off monitoring begins only after a successful push.
            module.registerScreenOffReceiver()
        }
    }

    private val stopPushEvent = EventEmitter(hippyContext, "onStopPushFromUserManual")
    private val visibilityEvent = EventEmitter(hippyContext, "onVisibilityChanged")
    private val screenOffEvent = EventEmitter(hippyContext, "onScreenOffEvent")

    /**
     * A key mapped to null throws `NullPointerException`. Values of other types, such as nested
     * maps, are stored as their `toString` text.
     */
    private fun HippyMap.toBundle(): Bundle {
        val bundle = Bundle()
        keySet().forEach { key ->
            when (val value = this[key]!!) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Double -> bundle.putDouble(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    private var screenOffReceiver: BroadcastReceiver? = null

    private fun registerScreenOffReceiver() {
        // Removing any earlier receiver first keeps at most one registered, so a repeated success
        // does not register a second one.
        unregisterScreenOffReceiver()
        screenOffReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                intent ?: return
                if (intent.action == Intent.ACTION_SCREEN_OFF) {
                    L.logDF("screen off")
                    screenOffEvent.send(null)
                }
            }
        }
        appContext().registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    private val pushController = ProjectionManager.instance

    override fun destroy() {
        // The `finally` block removes the receiver even when `stopProjection` throws.
        super.destroy()
        L.logIF("stop push when destroy")
        try {
            pushController.stopProjection()
        } catch (e: Exception) {
            L.logE("stop push error", e)
        } finally {
            unregisterScreenOffReceiver()
        }
    }

    /**
     * With no receiver this does nothing, and the field is cleared either way.
     */
    private fun unregisterScreenOffReceiver() {
        val receiver = screenOffReceiver
        if (receiver != null) {
            appContext().unregisterReceiver(receiver)
        }
        screenOffReceiver = null
    }

    @HippyMethod(name = "isScreenPushing")
    fun isScreenPushing(promise: Promise) {
        L.logD("check screen pushing")
        try {
            // `rotation` is read as a `PlayState` ordinal. Out-of-range values such as -1 count as
            // not pushing, and any valid state other than `IDLE` counts as pushing.
            val ordinal = pushController.rotation
            if (ordinal < 0 || ordinal >= PlayState.entries.size)
                return promise.wrapPromise().resolve(false)

            promise.wrapPromise()
                .resolve(ordinal != PlayState.IDLE.ordinal)
        } catch (e: Exception) {
            L.logE("isScreenPushing", e)
            promise.wrapPromise()
                .reject(e.message.toString())
        }
    }

    @HippyMethod(name = "requestPermission")
    fun requestPermission(promise: Promise) {
        requestPermissionWithParams(HippyMap(), promise)
    }

    @HippyMethod(name = "requestPermissionWithParams")
    fun requestPermissionWithParams(params: HippyMap, promise: Promise) {
        L.logD("request screen permission")
        // The result is cast to `ProjectionResult` and settled through `resolveProjectionResult`.
        pushController.requestPermission(params.toBundle()) { result ->
            resolveProjectionResult(promise, result as RequestProjectionPermissionActivity.ProjectionResult)
        }
    }

    @HippyMethod(name = "startScreenPush")
    fun startScreenPush(params: HippyMap, promise: Promise) {
        L.logIF("start push")
        try {
            // Only the presence of `app` and `stream` is checked, not their values. A missing key
            // fails with code -1, like any other exception here.
            if (!params.containsKey("app")) {
                throw InvalidParameterException("app is null")
            }
            if (!params.containsKey("stream")) {
                throw InvalidParameterException("stream is null")
            }
            pushController.startPushing(params.toBundle(), StartPushCallback(promise, this))
        } catch (e: Exception) {
            L.logWF("start push error", e)
            promise.wrapPromise()
                .put("code", -1)
                .put("message", e.message.toString())
                .send()
        }
    }

    @HippyMethod(name = "stopScreenPush")
    fun stopScreenPush(promise: Promise) {
        L.logIF("stop push")
        // The receiver is removed before stopping, so it is gone even when `stopProjection` throws
        // and the promise is rejected.
        unregisterScreenOffReceiver()
        try {
            pushController.stopProjection()
            promise.wrapPromise()
                .resolve()
        } catch (e: Exception) {
            promise.wrapPromise()
                .reject(e.message.toString())

        }
    }

    @Suppress("unused")
    @HippyMethod(name = "updateScreenPushParams")
    fun updateScreenPushParams(params: HippyMap, promise: Promise) {
        L.logIF("update push params")
        try {
            pushController.updateParams(params.toBundle())
            promise.wrapPromise().resolve()
        } catch (b: PushException) {
            L.logWF("update push params error", b)
            promise.wrapPromise()
                .put("code", b.code)
                .put("message", b.message.toString())
                .send()
        } catch (e: Exception) {
            L.logWF("update push params error:${e.message}")
            promise.wrapPromise()
                .put("code", -1)
                .put("message", e.message.toString())
                .send()
        }
    }

    companion object {
        fun resolveProjectionResult(
            promise: Promise,
            result: RequestProjectionPermissionActivity.ProjectionResult,
        ) {
            val exception = result.exception
            // With no exception, the promise resolves to whether data came back, so a null `data`
            // resolves to false rather than rejecting.
            if (exception == null) {
                promise.wrapPromise()
                    .resolve(result.data != null)
            } else {
                promise.wrapPromise()
                    .reject(exception.message.toString())
            }
        }
    }
}
