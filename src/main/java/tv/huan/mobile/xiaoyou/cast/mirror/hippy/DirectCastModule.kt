/*
 * Bridges a Hippy JavaScript layer to native screen casting, plus LAN discovery and wake-up of
 * receivers. The cast flow depends on shared ProjectionState. requestPermission stores a callback
 * there and starts the permission activity. startScreenPush refuses to run while
 * ProjectionState.data is null, and the stop paths clear it again. PC discovery browses with
 * NsdManager and queues found services so they are resolved strictly one at a time. Matching PCs
 * are cached in knownPc and emitted, so a later service loss can be reported with the same data.
 * destroy stops both the cast and the discovery.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.hippy

import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdManager.DiscoveryListener
import android.net.nsd.NsdManager.ResolveListener
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import com.talterio.toolkit.utils.log.L
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import projection.ProjectionState
import app.media2.appContext
import app.media2.getBooleanOrDefault
import app.media2.getIntOrDefault
import app.media2.wrapPromise
import dradelor.bridge.EventEmitter
import app.prilanex.CastConfig
import app.prilanex.CastListener
import app.prilanex.CastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.encode.AudioCodec
import sender.CommandSender
import device.CommandTarget
import org.json.JSONObject
import command.CommandBuilder
import java.net.HttpURLConnection
import java.net.URL
import java.security.InvalidParameterException
import tv.huan.mobile.xiaoyou.cast.mirror.control.RemoteControl
import tv.huan.mobile.xiaoyou.cast.mirror.direct.PrilaNexEngineNative
import tv.huan.mobile.xiaoyou.cast.mirror.hippy.screen.PrilaNexPermissionActivity

@HippyNativeModule(name = "DirectCastModule")
class DirectCastModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {

    /**
     * Sent with an empty map whenever the cast engine reports onStopped, whatever reason string it
     * gives.
     */
    private val onStopEvent: EventEmitter =
        EventEmitter(context, "onStopPushFromUserManual")

    private val onVisibilityChangedEvent: EventEmitter =
        EventEmitter(context, "onVisibilityChanged")

    /**
     * Used for two payload shapes: cast engine lines under key "message", and discovery status
     * under keys "tag" and "msg". Listeners must accept both.
     */
    private val onLogMessageEvent: EventEmitter =
        EventEmitter(context, "onDirectCastLogMessage")

    /** 发现到可用的 PC 投屏服务 */
    private val onPcDeviceFoundEvent: EventEmitter =
        EventEmitter(context, "onPcDeviceFound")

    /** PC 投屏服务下线 / serviceLost */
    private val onPcDeviceLostEvent: EventEmitter =
        EventEmitter(context, "onPcDeviceLost")

    // ===== PC 发现相关状态 =====
    private var nsdManager: NsdManager? = null
    /**
     * Kept so stopDiscovery can pass the very same listener instance back to stopServiceDiscovery,
     * which NsdManager requires.
     */
    private var nsdDiscoveryListener: DiscoveryListener? = null

    /** 待解析队列，逐个串行解析 */
    private val pendingResolve = ArrayDeque<NsdServiceInfo>()
    /**
     * True while one resolveService call is outstanding. It is read and written under the lock on
     * pendingResolve, together with the queue.
     */
    private var resolving = false

    /** 已发现设备缓存，serviceLost 时用来回传设备信息 */
    private val knownPc = HashMap<String, HippyMap>()

    @HippyMethod(name = "getCoreVersion")
    fun getCoreVersion(promise: Promise) {
        try {
            // Any exception from the native query resolves with 0 instead of rejecting, so callers
            // never see an error from this method.
            val version = PrilaNexEngineNative.Companion.getCoreVersion()
            promise.wrapPromise().resolve(version)
        } catch (e: Exception) {
            promise.wrapPromise().resolve(0)
        }
    }

    @HippyMethod(name = "isScreenPushing")
    fun isScreenPushing(promise: Promise) {
        L.logD("DirectCastModule: check screen pushing")
        try {
            val projectionData = ProjectionState.data
            // Pushing is reported as active exactly when a projection grant is stored. The stop
            // listener, stopScreenPush and destroy all clear it.
            val result = projectionData != null
            promise.wrapPromise().resolve(result)
        } catch (e: Exception) {
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    @HippyMethod(name = "requestPermission")
    fun requestPermission(promise: Promise) {
        // Runs the same flow with an empty map, so the permission activity receives an empty
        // "params" bundle.
        requestPermissionWithParams(HippyMap(), promise)
    }

    @HippyMethod(name = "requestPermissionWithParams")
    fun requestPermissionWithParams(params: HippyMap, promise: Promise) {
        L.logD("DirectCastModule: request screen permission")

        // The result comes back through this callback held on shared ProjectionState, not through
        // the intent. A later request overwrites the stored callback.
        ProjectionState.permissionCallback = { isGranted: Boolean, msg: String? ->
            if (isGranted) {
                promise.wrapPromise().resolve(true)
            } else {
                promise.wrapPromise().reject(msg ?: "Permission denied")
            }
        }

        val ctx = appContext()
        val intent = Intent(ctx, PrilaNexPermissionActivity::class.java)
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("params", hippyMap2Bundle(params))
        ctx.startActivity(intent)
    }

    @HippyMethod(name = "startScreenPush")
    fun startScreenPush(params: HippyMap, promise: Promise) {
        L.logIF("DirectCastModule: start push")
        try {
            // Only the key's presence is checked. A key holding null gets past this line and
            // becomes an empty host string in CastConfig.
            if (!params.containsKey("targetHost")) throw InvalidParameterException("targetHost is null")

            var targetHost = params.getString("targetHost")
            // 未带端口时补上默认端口
            if (targetHost != null && !targetHost.contains(":")) {
                targetHost = "$targetHost:27181"
            }

            // The defaults are P2P off, audio on, AAC, "tcp" and "/cast/request". A key that is
            // present but null gives null for the string options.
            val enableP2p = if (params.containsKey("enableP2p")) params.getBoolean("enableP2p") else false
            val enableAudio = if (params.containsKey("enableAudio")) params.getBoolean("enableAudio") else true
            val audioCodecStr = if (params.containsKey("audioCodec")) params.getString("audioCodec") else AudioCodec.AAC.value
            val transportProtocol = if (params.containsKey("transportProtocol")) params.getString("transportProtocol") else "tcp"
            val signalingPath = if (params.containsKey("signalingPath")) params.getString("signalingPath") else "/cast/request"

            var initRot = 0

            // 提取 UI 配置项
            val extras = hippyMap2Bundle(params)
            // v_rotation wins when both keys are present. If neither is present, rotation stays 0.
            if (extras.containsKey("v_rotation")) {
                initRot = extras.getIntOrDefault("v_rotation", 0)
            } else if (extras.containsKey("rotation")) {
                initRot = extras.getIntOrDefault("rotation", 0)
            }
            // The values are read back from the converted Bundle, so they rely on hippyMap2Bundle
            // keeping numbers and booleans typed.
            val initStretch = extras.getBooleanOrDefault("v_stretch_fill", false)

            // -90 等同于 270
            val rustRotation = if (initRot == -90) 270 else initRot

            // transportProtocol and signalingPath are asserted non-null here. An explicit null for
            // either throws and ends in the catch below, reported with code -1.
            val config = CastConfig(
                targetHost ?: "",
                enableP2p,
                enableAudio,
                AudioCodec.fromValue(audioCodecStr),
                transportProtocol = transportProtocol!!,
                rotation = rustRotation,
                stretchFill = initStretch,
                signalingPath = signalingPath!!
            )

            // The grant is checked after the config is built, so bad parameters are reported
            // before a missing permission.
            val projectionData = ProjectionState.data
            if (projectionData == null) {
                Log.e("DirectCastModule", "startScreenPush: projectionData is null, return")
                promise.wrapPromise().reject("Please call requestPermission first")
                return
            }

            CastManager.getInstance().startCast(
                appContext(),
                projectionData,
                config,
                object : CastListener {
                    override fun onStopped(reason: String) {
                        L.logD("DirectCast: Stopped. Reason: $reason")
                        // Clearing the grant makes isScreenPushing return false and forces a new
                        // requestPermission before the next startScreenPush.
                        ProjectionState.data = null
                        onStopEvent.send(HippyMap())
                    }

                    override fun onFatalError(message: String, throwable: Throwable?) {
                        L.logE("DirectCast: Fatal Error. $message", throwable)
                        // A fatal error clears the grant but, unlike onStopped, sends no event to
                        // JavaScript.
                        ProjectionState.data = null
                    }

                    override fun onLogMessage(message: String) {
                        L.logD("DirectCast: $message")
                        val data = HippyMap()
                        data.pushString("message", message)
                        onLogMessageEvent.send(data)
                    }
                }
            )
            // Resolves as soon as startCast returns. Later failures reach JavaScript only through
            // the listener events.
            promise.wrapPromise().resolve()
        } catch (e: Exception) {
            L.logWF("DirectCastModule: start push error", e)
            // Errors go out as a result map with code -1 and the message rather than through
            // reject, so callers must inspect code.
            promise.wrapPromise().put("code", -1).put("message", e.message.toString()).send()
        }
    }

    @HippyMethod(name = "stopScreenPush")
    fun stopScreenPush(promise: Promise) {
        L.logIF("DirectCastModule: stop push")
        try {
            CastManager.getInstance().stopCast(appContext(), "user_manual_stop")
            // The grant is also cleared here directly, so isScreenPushing reads false as soon as
            // this method returns.
            ProjectionState.data = null
            promise.wrapPromise().resolve()
        } catch (e: Exception) {
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    @HippyMethod(name = "updateScreenPushParams")
    fun updateScreenPushParams(params: HippyMap, promise: Promise) {
        L.logIF("DirectCastModule: update push params")
        try {
            val extras = hippyMap2Bundle(params)

            // Each value stays null when its key is absent, and null is passed through unchanged
            // to updateScreenPushParams.
            var rot: Int? = null
            if (extras.containsKey("v_rotation")) {
                rot = extras.getIntOrDefault("v_rotation", 0)
            } else if (extras.containsKey("rotation")) {
                rot = extras.getIntOrDefault("rotation", 0)
            }

            var st: Boolean? = null
            if (extras.containsKey("v_stretch_fill")) {
                st = extras.getBooleanOrDefault("v_stretch_fill", false)
            }

            var ae: Boolean? = null
            if (extras.containsKey("enableAudio")) {
                ae = extras.getBooleanOrDefault("enableAudio", true)
            }

            // -90 maps to 270 as in startScreenPush. A null rot stays null because null == -90 is
            // false.
            val rustRotation = if (rot == -90) 270 else rot
            CastManager.getInstance().updateScreenPushParams(rustRotation, st, ae)

            promise.wrapPromise().resolve()
        } catch (e: Exception) {
            L.logWF("DirectCastModule: update push params error", e)
            promise.wrapPromise().put("code", -1).put("message", e.message.toString()).send()
        }
    }

    @HippyMethod(name = "openAccessibilitySettings")
    fun openAccessibilitySettings(promise: Promise) {
        try {
            val ctx = appContext()
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Resolves once the settings screen is launched; it does not wait for the user to
            // change anything.
            ctx.startActivity(intent)
            promise.wrapPromise().resolve()
        } catch (e: Exception) {
            L.logWF("DirectCastModule: openAccessibilitySettings error", e)
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    @HippyMethod(name = "openInputMethodSettings")
    fun openInputMethodSettings(promise: Promise) {
        try {
            val ctx = appContext()
            val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            promise.wrapPromise().resolve()
        } catch (e: Exception) {
            L.logWF("DirectCastModule: openInputMethodSettings error", e)
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    @HippyMethod(name = "getRemoteControlStatus")
    fun getRemoteControlStatus(promise: Promise) {
        try {
            val ctx = appContext()
            // All five flags are queried on each call and returned together in one result map.
            promise.wrapPromise()
                .put("accessibilityEnabled", RemoteControl.isAccessibilityEnabled(ctx))
                .put("accessibilityReady", RemoteControl.isAccessibilityReady(ctx))
                .put("remoteEnabled", RemoteControl.isRemoteEnabled())
                .put("imeEnabled", RemoteControl.isImeEnabled(ctx))
                .put("imeSelected", RemoteControl.isImeSelected(ctx))
                .resolve()
        } catch (e: Exception) {
            L.logWF("DirectCastModule: getRemoteControlStatus error", e)
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    @HippyMethod(name = "getPcManifest")
    fun getPcManifest(params: HippyMap, promise: Promise) {
        val ip = params.getString("ip") ?: ""
        // Without "port", the manifest is fetched from PC_DEFAULT_SRV_PORT. An empty or missing ip
        // rejects before any network work.
        val srvPort = if (params.containsKey("port")) params.getInt("port") else PC_DEFAULT_SRV_PORT

        if (ip.isEmpty()) {
            promise.wrapPromise().reject("ip 不能为空")
            return
        }
        // A fresh IO scope per call keeps the HTTP request off the calling thread. Results hop
        // back to Main before the promise is settled.
        val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        ioScope.launch {
            try {
                val url = URL("http://$ip:$srvPort/manifest")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3000
                    readTimeout = 3000
                    requestMethod = "GET"
                }
                // Non-2xx bodies are parsed as well. An empty or non-JSON body makes JSONObject
                // throw, which rejects the promise.
                val code = conn.responseCode
                val body = if (code in 200..299) {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } else {
                    conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                }
                val json = JSONObject(body)
                val caps = json.optJSONObject("capabilities")
                val cast = caps?.optJSONObject("cast")

                // Without capabilities.cast, the result is signalingPort -1, path "/cast/request"
                // and available false. For example, {"name":"Desk"} resolves with those values and
                // name "Desk".
                val signalingPort = cast?.optInt("signalingPort", -1) ?: -1
                val signalingPath = cast?.optString("signalingPath", "/cast/request") ?: "/cast/request"
                val available = cast?.optBoolean("available", false) ?: false

                withContext(Dispatchers.Main) {
                    promise.wrapPromise()
                        .put("ip", ip)
                        .put("srvPort", srvPort)
                        .put("signalingPort", signalingPort)
                        .put("signalingPath", signalingPath)
                        .put("available", available)
                        .put("name", json.optString("name", ""))
                        .put("platform", json.optString("platform", "pc"))
                        .put("bindIp", json.optString("bindIp", ""))
                        .resolve()
                }
            } catch (e: Exception) {
                L.logWF("DirectCastModule: getPcManifest error", e)
                withContext(Dispatchers.Main) {
                    promise.wrapPromise().reject(e.message.toString())
                }
            }
        }
    }

    @HippyMethod(name = "getCastStatus")
    fun getCastStatus(promise: Promise) {
        try {
            // The status object from CastManager is passed to JavaScript as is.
            val rawStatus = CastManager.getInstance().status
            promise.wrapPromise().resolve(rawStatus)
        } catch (e: Exception) {
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    @HippyMethod(name = "searchPcDevices")
    fun searchPcDevices(promise: Promise) {
        try {
            // A new search first tears down any running one and forgets cached PCs. Devices found
            // by an earlier search therefore never produce lost events.
            stopDiscovery()
            knownPc.clear()

            val ctx = appContext()
            // If the service is missing or of the wrong type, the promise is rejected, and the
            // return inside run leaves searchPcDevices.
            val ns = ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager
                ?: run {
                    promise.wrapPromise().reject("NSD 服务不可用")
                    return
                }
            nsdManager = ns

            val listener = object : DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
                    postLogMessage(
                        "PcDiscovery",
                        "start failed: $errorCode",
                    )
                    // After a failed start, the same listener is handed back to
                    // stopServiceDiscovery. Any failure of that call is swallowed.
                    runCatching { nsdManager?.stopServiceDiscovery(this) }
                }

                override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
                    postLogMessage(
                        "PcDiscovery",
                        "stop failed: $errorCode",
                    )
                }

                override fun onDiscoveryStarted(serviceType: String?) {
                    postLogMessage("PcDiscovery", "browsing $PC_SERVICE_TYPE ...")
                }

                override fun onDiscoveryStopped(serviceType: String?) {
                    postLogMessage("PcDiscovery", "stopped")
                }

                override fun onServiceFound(info: NsdServiceInfo?) {
                    if (info == null) return
                    // Queuing under the lock and then calling resolveNext keeps at most one
                    // resolve in flight; other found services wait in order.
                    synchronized(pendingResolve) {
                        pendingResolve.addLast(info)
                        resolveNext()
                    }
                }

                override fun onServiceLost(info: NsdServiceInfo?) {
                    if (info == null) return
                    val svcName = info.serviceName
                    // Lookup is by service name. A lost event is emitted only for a PC that passed
                    // handleResolvedPc's filter and has not already been reported lost.
                    val cached = knownPc.remove(svcName)
                    if (cached != null) {
                        runCatching { onPcDeviceLostEvent.send(cached) }
                            .onFailure { L.w("DirectCastModule", "send onPcDeviceLost failed", it) }
                    }
                }
            }
            nsdDiscoveryListener = listener
            // The promise resolves once browsing is requested. Found PCs arrive later through
            // onPcDeviceFound events.
            ns.discoverServices(PC_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)

            promise.wrapPromise().resolve()
        } catch (e: Exception) {
            L.logWF("DirectCastModule: searchPcDevices error", e)
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    @HippyMethod(name = "stopSearchPcDevices")
    fun stopSearchPcDevices(promise: Promise) {
        // This stops browsing but leaves knownPc filled. Only a new searchPcDevices clears it.
        stopDiscovery()
        promise.wrapPromise().resolve()
    }

    @HippyMethod(name = "wakeUpTv")
    fun wakeUpTv(params: HippyMap, promise: Promise) {
        Log.i("PrilaNex-WakeUp", "--------------------------------------------------")
        Log.i("PrilaNex-WakeUp", "[DirectCastModule] wakeUpTv called with params: $params")
        try {
            val ip = params.getString("ip") ?: ""
            val port = params.getInt("port")
            val deviceId = params.getString("deviceId") ?: ""
            val phoneIp = params.getString("phoneIp") ?: ""

            // The command and its args are built once and sent unchanged to every wake-up port.
            val builder = CommandBuilder.of("start_es")
            builder.put("action", "start_es")
            builder.put("pkg", "tv.huan.xiaoyou.directcast")
            builder.put("from", "xiaoyou_mobile")
            builder.put("splash", -1)
            builder.put("flags", 8)
            builder.put("pageTag", "directcast")

            val argsMap = HippyMap()
            argsMap.pushString("device_name", "手机设备")
            argsMap.pushString("deviceId", deviceId)
            argsMap.pushString("ip", ip)
            argsMap.pushInt("port", port)
            argsMap.pushString("phoneIp", phoneIp)
            argsMap.pushInt("cast_protocol", 1)
            builder.put("args", argsMap)

            var lastSendError: Exception? = null
            var successCount = 0
            // Ports are tried in WAKE_UP_PORTS order. A failure on one port is recorded and does
            // not stop the next attempt.
            for (wakePort in WAKE_UP_PORTS) {
                val target = CommandTarget()
                target.host = ip
                target.port = wakePort
                target.name = "虚拟设备"
                try {
                    Log.i(
                        "PrilaNex-WakeUp",
                        "[DirectCastModule] Sending start_es (pkg=tv.huan.xiaoyou.directcast) to ${target.host}:${target.port}",
                    )
                    CommandSender.instance().send(appContext(), target, builder)
                    successCount += 1
                    Log.i(
                        "PrilaNex-WakeUp",
                        "[DirectCastModule] start_es sendCommand executed successfully: ${target.host}:${target.port}",
                    )
                } catch (throwable: Exception) {
                    lastSendError = throwable
                    Log.e(
                        "PrilaNex-WakeUp",
                        "[DirectCastModule] start_es send failed: ${target.host}:${target.port}",
                        throwable,
                    )
                }
            }
            // One successful send is enough. For example, primary fails and fallback succeeds
            // gives successCount 1 and resolves; only when both fail is the last error rethrown.
            if (successCount == 0) {
                throw lastSendError ?: IllegalStateException("start_es send failed on both wake-up ports")
            }

            Log.i(
                "PrilaNex-WakeUp",
                "[DirectCastModule] start_es wake-up dispatched to $ip:$WAKE_UP_PRIMARY_PORT/$WAKE_UP_FALLBACK_PORT (success=$successCount/${WAKE_UP_PORTS.size})",
            )
            promise.wrapPromise().resolve()
        } catch (e: Exception) {
            Log.e("PrilaNex-WakeUp", "[DirectCastModule] wakeUpTv error: ${e.message}", e)
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    /**
     * Tears down everything this module started: it stops any cast with reason "module_destroyed",
     * clears the grant and ends discovery.
     */
    override fun destroy() {
        super.destroy()
        L.logIF("DirectCastModule: stop push when destroy")
        CastManager.getInstance().stopCast(appContext(), "module_destroyed")
        ProjectionState.data = null
        stopDiscovery()
    }

    /**
     * Errors from stopServiceDiscovery are swallowed, and the fields are reset regardless.
     * Clearing resolving lets a new search start resolving at once.
     */
    private fun stopDiscovery() {
        val mgr = nsdManager
        val listener = nsdDiscoveryListener
        if (listener != null && mgr != null) {
            runCatching { mgr.stopServiceDiscovery(listener) }
        }
        nsdDiscoveryListener = null
        nsdManager = null
        synchronized(pendingResolve) {
            pendingResolve.clear()
            resolving = false
        }
    }

    /** 串行推进待解析队列 */
    private fun resolveNext() {
        // Callers hold the pendingResolve lock. For example, with three services found quickly,
        // the first is resolved while two wait, and each completion pops the next.
        if (resolving) return
        val next = pendingResolve.removeFirstOrNull() ?: return
        resolving = true
        try {
            // Every completion path clears resolving under the lock and recurses to continue the
            // queue. The failure path drops the item.
            nsdManager?.resolveService(next, object : ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                    synchronized(pendingResolve) {
                        resolving = false
                        resolveNext()
                    }
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                    if (serviceInfo == null) return
                    handleResolvedPc(serviceInfo)
                    synchronized(pendingResolve) {
                        resolving = false
                        resolveNext()
                    }
                }
            })
        } catch (t: Throwable) {
            // If resolveService throws, that service is dropped and the queue moves on to the next
            // one.
            synchronized(pendingResolve) {
                resolving = false
                resolveNext()
            }
        }
    }

    private fun handleResolvedPc(info: NsdServiceInfo) {
        val attrs = info.attributes
        // The TXT attribute "pkg", decoded as UTF-8, must equal PC_PKG. Services without it are
        // ignored and never cached, so they also produce no lost event.
        val pkg = attrs?.get("pkg")?.let { String(it, Charsets.UTF_8) }
        if (pkg != PC_PKG) return

        // A resolved service with no host address is dropped as well.
        val host = info.host?.hostAddress ?: return
        val port = info.port
        val name = info.serviceName
        val platform = attrs?.get("platform")?.let { String(it, Charsets.UTF_8) } ?: "pc"

        val map = HippyMap().apply {
            pushString("name", name)
            pushString("ip", host)
            pushInt("port", port)
            pushString("platform", platform)
        }
        // Entries are keyed by service name. A service resolved again under the same name replaces
        // its entry and emits onPcDeviceFound again.
        knownPc[name] = map
        runCatching { onPcDeviceFoundEvent.send(map) }
            .onFailure { L.w("DirectCastModule", "send onPcDeviceFound failed", it) }
    }

    /**
     * Failures to emit are only logged, so a discovery callback never throws because of logging.
     */
    private fun postLogMessage(tag: String, msg: String) {
        runCatching {
            val data = HippyMap().apply {
                pushString("tag", tag)
                pushString("msg", msg)
            }
            onLogMessageEvent.send(data)
        }.onFailure {
            L.w("DirectCastModule", "postLogMessage failed: ${it.message}")
        }
    }

    /**
     * Dispatches on the boxed class's simple name. Null values are skipped, and any other type,
     * such as a nested map or array, is stored as its toString text.
     */
    fun hippyMap2Bundle(params: HippyMap): Bundle {
        val bundle = Bundle()
        for (key in params.keySet()) {
            val value = params.get(key)
            if (value == null) continue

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

    private companion object {
        const val PC_SERVICE_TYPE = "_dradelor._udp"

        const val PC_PKG = "tv.huan.xiaoyou.cast.pc"

        const val WAKE_UP_PRIMARY_PORT = 52358

        const val WAKE_UP_FALLBACK_PORT = 52359

        /**
         * The order matters: wakeUpTv tries the primary port before the fallback, and its log line
         * names both ports.
         */
        private val WAKE_UP_PORTS = intArrayOf(
            WAKE_UP_PRIMARY_PORT,
            WAKE_UP_FALLBACK_PORT,
        )

        /**
         * The same port number is appended by startScreenPush when targetHost has no port.
         */
        const val PC_DEFAULT_SRV_PORT = 27181
    }
}
