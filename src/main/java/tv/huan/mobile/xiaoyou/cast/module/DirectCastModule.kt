/*
 * Exposes screen casting to the Hippy JavaScript layer as a native module: permission request,
 * starting, updating and stopping a screen push, status queries and a TV wake-up command. A push
 * needs permission first. requestPermissionWithParams opens a permission activity and parks the
 * promise in ProjectionHolder's callback. startScreenPush reads the projection data held by
 * ProjectionHolder and rejects when there is none. CastManager runs the cast, and its listener
 * forwards log lines and stop events to JS through the emitters. The stop paths and the listener
 * clear the projection data, which is what isScreenPushing checks.
 */
package tv.huan.mobile.xiaoyou.cast.module

import android.content.Intent
import android.os.Bundle
import android.util.Log
import command.CastCommand
import com.talterio.toolkit.utils.log.L
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import device.CastTarget
import encode.AudioCodec
import dradelor.bridge.EventEmitter
import media2.appContext
import media2.getBooleanOrDefault
import media2.getIntOrDefault
import media2.wrapPromise
import projection.ProjectionHolder
import app.prilanex.CastConfig
import app.prilanex.CastListener
import prilanex.CastManager
import sender.CommandSender
import tv.huan.mobile.xiaoyou.cast.mirror.direct.PrilaNexEngineNative
import tv.huan.mobile.xiaoyou.cast.ui.screen.PrilaNexPermissionActivity
import java.security.InvalidParameterException

@HippyNativeModule(name = "DirectCastModule")
class DirectCastModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {
    /**
     * Emitted with an empty map from the cast listener's onStopped.
     */
    private val stopPushEmitter = EventEmitter(context, "onStopPushFromUserManual")
    private val visibilityEmitter = EventEmitter(context, "onVisibilityChanged")
    /**
     * Carries each cast log line to JS as a map with a single "message" key.
     */
    private val logEmitter = EventEmitter(context, "onDirectCastLogMessage")

    /**
     * Copies a HippyMap into a Bundle so it can travel as an Intent extra and be read by the
     * bundle helpers. The match is on the boxed class's simple name, so an Integer 90 goes through
     * putInt and a Boolean true through putBoolean. A value of any other class, such as a nested
     * map, is stored as its toString() text. Keys whose value is null are skipped entirely.
     */
    private fun toBundle(map: HippyMap): android.os.Bundle {
        val bundle = android.os.Bundle()
        for (key in map.keySet()) {
            val value = map.get(key) ?: continue
            when (value.javaClass.simpleName) {
                "String" -> bundle.putString(key, value as String)
                "Integer" -> bundle.putInt(key, value as Int)
                "Long" -> bundle.putLong(key, value as Long)
                "Float" -> bundle.putFloat(key, value as Float)
                "Boolean" -> bundle.putBoolean(key, value as Boolean)
                "Double" -> bundle.putDouble(key, value as Double)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    /**
     * Settles the parked permission promise. It resolves true on a grant and otherwise rejects
     * with the given reason, or with a default text when the reason is null.
     */
    private fun resolvePermission(promise: Promise, granted: Boolean, reason: String?) {
        if (granted) {
            promise.wrapPromise().resolve(true)
        } else {
            promise.wrapPromise().reject(reason ?: "Permission denied")
        }
    }

    /**
     * When the engine destroys the module, any cast is stopped with reason "module_destroyed". The
     * projection data is then dropped, so a later push must request permission again.
     */
    override fun destroy() {
        super.destroy()
        L.logIF("DirectCastModule: stop push when destroy")
        CastManager.getInstance().stopCast(appContext(), "module_destroyed")
        ProjectionHolder.setProjectionData(null)
    }

    /**
     * Resolves with whatever CastManager reports; any exception becomes a rejection carrying its
     * message.
     */
    @HippyMethod(name = "getCastStatus")
    fun getCastStatus(promise: Promise) {
        try {
            val status = CastManager.getInstance().getStatus()
            promise.wrapPromise().resolve(status)
        } catch (e: Exception) {
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    /**
     * Unlike the other queries, a failure here does not reject; the call still resolves, with 0.
     */
    @HippyMethod(name = "getCoreVersion")
    fun getCoreVersion(promise: Promise) {
        try {
            val coreVersion = PrilaNexEngineNative.getCoreVersion()
            promise.wrapPromise().resolve(coreVersion)
        } catch (e: Exception) {
            promise.wrapPromise().resolve(0)
        }
    }

    /**
     * A push counts as active exactly when ProjectionHolder holds projection data.
     */
    @HippyMethod(name = "isScreenPushing")
    fun isScreenPushing(promise: Promise) {
        L.logD("DirectCastModule: check screen pushing")
        try {
            val isPushing = ProjectionHolder.getProjectionData() != null
            promise.wrapPromise().resolve(isPushing)
        } catch (e: Exception) {
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    /**
     * Delegates with an empty map, so the activity receives an empty "params" bundle.
     */
    @HippyMethod(name = "requestPermission")
    fun requestPermission(promise: Promise) {
        requestPermissionWithParams(HippyMap(), promise)
    }

    @HippyMethod(name = "requestPermissionWithParams")
    fun requestPermissionWithParams(params: HippyMap, promise: Promise) {
        L.logD("DirectCastModule: request screen permission")

        // Registered before the activity is launched so the callback is in place when the activity
        // reports back.
        ProjectionHolder.setPermissionCallback { granted, msg ->
            resolvePermission(promise, granted, msg)
        }

        val context = appContext()
        val intent = android.content.Intent(context, PrilaNexPermissionActivity::class.java)
        // NEW_TASK lets the activity be started from a non-Activity context.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        // The caller's parameters reach the activity as a Bundle under the "params" extra.
        intent.putExtra("params", toBundle(params))
        context.startActivity(intent)
    }

    /**
     * Reads connection and video options with defaults, builds a CastConfig, and starts the cast
     * only when permission data is present. The promise resolves as soon as startCast returns;
     * later stops reach JS through stopPushEmitter. Any exception, including a missing targetHost,
     * rejects with code -1 and the message.
     */
    @HippyMethod(name = "startScreenPush")
    fun startScreenPush(params: HippyMap, promise: Promise) {
        L.logIF("DirectCastModule: start push")
        try {
            // The key must exist, but its value may still be null, in which case hostPort ends up
            // as an empty string.
            if (!params.containsKey("targetHost")) {
                throw InvalidParameterException("targetHost is null")
            }
            var targetHost = params.getString("targetHost")

            if (targetHost != null) {
                // A host without a port gets 27181 appended: "tvhost" becomes "tvhost:27181",
                // while "tvhost:8000" is kept unchanged.
                if (!targetHost.contains(":")) {
                    targetHost = "$targetHost:27181"
                }
            }

            // Defaults when a key is absent: P2P off, audio on, AAC codec and "tcp" transport.
            val enableP2P = if (params.containsKey("enableP2p")) params.getBoolean("enableP2p") else false
            val enableAudio = if (params.containsKey("enableAudio")) params.getBoolean("enableAudio") else true
            val audioCodecStr = if (params.containsKey("audioCodec")) params.getString("audioCodec") else AudioCodec.AAC.value
            val transportProtocol = if (params.containsKey("transportProtocol")) params.getString("transportProtocol") else "tcp"
            
            // 解析视频参数
            val bundle = toBundle(params)
            // v_rotation takes precedence over rotation, and 0 is used when neither key is
            // present.
            val initialRotation = if (bundle.containsKey("v_rotation")) {
                getIntOrDefault(bundle, "v_rotation", 0)
            } else if (bundle.containsKey("rotation")) {
                getIntOrDefault(bundle, "rotation", 0)
            } else 0
            val initialStretchFill = getBooleanOrDefault(bundle, "v_stretch_fill", false)

            // 逆时针旋转 90 度（-90）对应的数值是 270 度
            val correctedRotation = if (initialRotation == -90) 270 else initialRotation

            val config = CastConfig(
                hostPort = targetHost ?: "",
                isP2pTransport = enableP2P,
                enableAudio = enableAudio,
                audioCodec = AudioCodec.Companion.fromValue(audioCodecStr),
                transportProtocol = transportProtocol!!,
                initialRotation = correctedRotation, 
                initialStretchFill = initialStretchFill
            )

            // This check runs after the config is built, so a bad parameter is reported before a
            // missing permission.
            val projectionData = ProjectionHolder.getProjectionData()
            if (projectionData == null) {
                Log.e("DirectCastModule", "startScreenPush: projectionData is null, return")
                promise.wrapPromise().reject("Please call requestPermission first")
                return
            }

            // The listener outlives this call and keeps references to the module's emitters for as
            // long as CastManager holds it.
            CastManager.getInstance().startCast(appContext(), projectionData, config, object : CastListener {
                    override fun onLogMessage(message: String) {
                        L.logD("DirectCast: $message")
                        val logParams = HippyMap()
                        logParams.pushString("message", message)
                        logEmitter.emit(logParams)
                    }

                    // Clearing projection data here makes isScreenPushing report false and
                    // requires a new permission grant before the next push.
                    override fun onStopped(reason: String) {
                        L.logD("DirectCast: Stopped. Reason: $reason")
                        ProjectionHolder.setProjectionData(null)
                        stopPushEmitter.emit(HippyMap())
                    }

                    // Clears projection data as onStopped does, but emits nothing to JS.
                    override fun onFatalError(message: String, throwable: Throwable?) {
                        L.logE("DirectCast: Fatal Error. $message", throwable)
                        ProjectionHolder.setProjectionData(null)
                    }
                })

            promise.wrapPromise().resolve()
        } catch (e: Exception) {
            L.logWF("DirectCastModule: start push error", e)
            // This rejection carries code and message as fields, whereas stopScreenPush rejects
            // with a plain string.
            promise.wrapPromise()
                .put("code", -1)
                .put("message", e.message.toString())
                .reject()
        }
    }

    @HippyMethod(name = "stopScreenPush")
    fun stopScreenPush(promise: Promise) {
        L.logIF("DirectCastModule: stop push")
        try {
            // The reason "user_manual_stop" distinguishes this stop from the destroy path's
            // "module_destroyed".
            CastManager.getInstance().stopCast(appContext(), "user_manual_stop")
            ProjectionHolder.setProjectionData(null)
            promise.wrapPromise().resolve()
        } catch (e: Exception) {
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    /**
     * Only options present in params are changed; each absent one is passed to CastManager as
     * null. For example, {"rotation": -90} yields (270, null, null), and an empty map yields
     * (null, null, null).
     */
    @HippyMethod(name = "updateScreenPushParams")
    fun updateScreenPushParams(params: HippyMap, promise: Promise) {
        L.logIF("DirectCastModule: update push params")
        try {
            val bundle = toBundle(params)
            
            // 旋转参数优先取 v_rotation，其次取 rotation
            val rotation = when {
                bundle.containsKey("v_rotation") -> getIntOrDefault(bundle, "v_rotation", 0)
                bundle.containsKey("rotation") -> getIntOrDefault(bundle, "rotation", 0)
                else -> null
            }
            
            val stretchFill = when {
                bundle.containsKey("v_stretch_fill") -> getBooleanOrDefault(bundle, "v_stretch_fill", false)
                else -> null
            }

            val enableAudio = if (bundle.containsKey("enableAudio")) {
                getBooleanOrDefault(bundle, "enableAudio", true)
            } else null

            // 逆时针旋转 90 度（-90）对应 270 度
            val correctedRotation = when (rotation) {
                -90 -> 270
                else -> rotation
            }

            CastManager.getInstance().updateScreenPushParams(correctedRotation, stretchFill, enableAudio)
            promise.wrapPromise().resolve()
        } catch (e: Exception) {
            L.logWF("DirectCastModule: update push params error", e)
            promise.wrapPromise()
                .put("code", -1)
                .put("message", e.message.toString())
                .reject()
        }
    }

    /**
     * Sends a start_es command to the host at ip on each wake-up port in turn. It resolves if at
     * least one send returns without throwing, and otherwise rejects with the last failure's
     * message. Missing string parameters become empty strings.
     */
    @HippyMethod(name = "wakeUpTv")
    fun wakeUpTv(params: HippyMap, promise: Promise) {
        Log.i("PrilaNex-WakeUp", "--------------------------------------------------")
        Log.i("PrilaNex-WakeUp", "[DirectCastModule] wakeUpTv called with params: $params")
        try {
            val ip = params.getString("ip") ?: ""
            val port = params.getInt("port")
            val deviceId = params.getString("deviceId") ?: ""
            val phoneIp = params.getString("phoneIp") ?: ""

            // 构造 start_es 命令以拉起电视端投屏页面
            val cmd = CastCommand.create("start_es")
            cmd.put("action", "start_es")
            cmd.put("pkg", "tv.huan.xiaoyou.directcast")
            cmd.put("from", "xiaoyou_mobile")
            cmd.put("splash", -1)
            cmd.put("flags", 8)

            // 指定页面
            cmd.put("pageTag", "directcast")

            // The caller's port is packed into args, while the command itself is sent to the
            // wake-up ports, not to that port.
            val argsMap = com.tencent.mtt.hippy.common.HippyMap()
            argsMap.pushString("device_name", "手机设备")
            argsMap.pushString("deviceId", deviceId)
            argsMap.pushString("ip", ip)
            argsMap.pushInt("port", port)
            argsMap.pushString("phoneIp", phoneIp)
            argsMap.pushInt("cast_protocol", 1)

            cmd.put("args", argsMap)

            // 依次向每个唤醒端口发送，至少一个成功即可
            var successCount = 0
            var lastException: Exception? = null
            // Every port is tried even after a success, and successCount counts the sends that did
            // not throw, so it ranges from 0 to 2.
            for (wakeUpPort in WAKE_UP_PORTS) {
                val target = CastTarget().apply {
                    this.host = ip
                    this.port = wakeUpPort
                    this.name = "虚拟设备"
                }

                try {
                    Log.i("PrilaNex-WakeUp", "[DirectCastModule] Sending start_es (pkg=tv.huan.xiaoyou.directcast) to ${target.host}:${target.port}")
                    CommandSender.getInstance().send(appContext(), target, cmd)
                    successCount++
                    Log.i("PrilaNex-WakeUp", "[DirectCastModule] start_es sendCommand executed successfully: ${target.host}:${target.port}")
                } catch (e: Exception) {
                    lastException = e
                    Log.e("PrilaNex-WakeUp", "[DirectCastModule] start_es send failed: ${target.host}:${target.port}", e)
                }
            }

            if (successCount == 0) {
                // Rethrows the failure from the last port tried; the fallback
                // IllegalStateException is used only when no exception was recorded.
                throw lastException ?: IllegalStateException("start_es send failed on both wake-up ports")
            }

            // This log line names both constant ports whatever their individual results, with the
            // success count alongside.
            Log.i("PrilaNex-WakeUp", "[DirectCastModule] start_es wake-up dispatched to ${ip}:${WAKE_UP_PRIMARY_PORT}/${WAKE_UP_FALLBACK_PORT} (success=$successCount/${WAKE_UP_PORTS.size})")
            promise.wrapPromise().resolve()
        } catch (e: Exception) {
            Log.e("PrilaNex-WakeUp", "[DirectCastModule] wakeUpTv error: ${e.message}", e)
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    companion object {
        @Deprecated("Deprecated")
        const val WAKE_UP_PRIMARY_PORT = 52358

        @Deprecated("Deprecated")
        const val WAKE_UP_FALLBACK_PORT = 52359

        /**
         * Fixes the send order: primary port first, then fallback.
         */
        private val WAKE_UP_PORTS = intArrayOf(
            WAKE_UP_PRIMARY_PORT,
            WAKE_UP_FALLBACK_PORT
        )
    }
}
