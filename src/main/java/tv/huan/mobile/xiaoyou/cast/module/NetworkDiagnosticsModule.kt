package tv.huan.mobile.xiaoyou.cast.module

import dradelor.bridge.EventEmitter
import android.content.Intent
import app.media2.appContext
import app.media2.wrapPromise
import com.talterio.toolkit.utils.log.L
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tv.huan.mobile.xiaoyou.cast.mirror.diagnostics.DiagnosticsEngine

@HippyNativeModule(name = "NetworkDiagnosticsModule")
internal class NetworkDiagnosticsModule(context: HippyEngineContext): HippyNativeModuleBase(context) {
    private val onItemEvent = EventEmitter(context, "onDiagnosticsItem")
    private val onReportEvent = EventEmitter(context, "onDiagnosticsReport")
    /**
     * SupervisorJob keeps one failed diagnostics run from cancelling other runs in this scope. IO
     * suits the network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @HippyMethod(name = "openDiagnosticsPage")
    fun openDiagnosticsPage(params: HippyMap, promise: Promise) {
        L.logD("NetworkDiagnostics: openDiagnosticsPage params=$params")
        try {
            val intent = Intent()
                .setClassName(
                    appContext(),
                    "tv.huan.mobile.xiaoyou.cast.mirror.diagnostics.NetworkDiagnosticsActivity",
                )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // With an empty ip, the activity starts without an "ip" extra.
            val ip = params.getString("ip").orEmpty()
            if (ip.isNotEmpty()) {
                intent.putExtra("ip", ip)
            }
            appContext().startActivity(intent)
            promise.wrapPromise().resolve("")
        } catch (e: Exception) {
            L.logD("NetworkDiagnostics: open error=${e.message}")
            promise.wrapPromise().reject(e.message.toString())
        }
    }

    @HippyMethod(name = "runNetworkDiagnostics")
    fun runNetworkDiagnostics(params: HippyMap, promise: Promise) {
        L.logD("NetworkDiagnostics: runNetworkDiagnostics params=$params")
        try {
            val ip = params.getString("ip").orEmpty()
            if (ip.isEmpty()) {
                promise.wrapPromise().reject("ip is empty")
                return
            }
            // If reading a flag throws, the flag counts as false.
            val quickMode = try { params.getBoolean("quickMode") } catch (e: Exception) { false }
            val wakeProbe = try { params.getBoolean("wakeProbe") } catch (e: Exception) { false }
            val subnetScan = try { params.getBoolean("subnetScan") } catch (e: Exception) { false }
            val mode = params.getString("mode").orEmpty()
            // Any mode other than "rust", including an empty one, selects RTSP.
            val protocol = if (mode == "rust") {
                DiagnosticsEngine.Protocol.RUST
            } else {
                DiagnosticsEngine.Protocol.RTSP
            }

            // The call returns at once, and the promise is settled from the coroutine. Item events
            // arrive as the run progresses, then the report event, then the promise resolves with
            // the same report text.
            scope.launch {
                try {
                    val config = DiagnosticsEngine.DiagnosticsConfig(
                        context = appContext(),
                        host = ip,
                        protocol = protocol,
                        quickMode = quickMode,
                        wakeProbe = wakeProbe,
                        subnetScan = subnetScan,
                    )
                    // Each progress item is forwarded as its own onDiagnosticsItem event. Its
                    // latencyMs is converted with toInt before it is sent.
                    val report = DiagnosticsEngine.runDiagnostics(config, onUpdate = { item ->
                        val itemMap = HippyMap()
                        itemMap.pushString("id", item.id)
                        itemMap.pushString("title", item.title)
                        itemMap.pushString("status", item.status.name)
                        itemMap.pushString("detail", item.detail)
                        itemMap.pushInt("latencyMs", item.latencyMs.toInt())
                        itemMap.pushString("hint", item.hint)
                        onItemEvent.emit(itemMap)
                    })

                    L.logD("NetworkDiagnostics: report=${report.text}")
                    val reportMap = HippyMap()
                    reportMap.pushString("report", report.text)
                    onReportEvent.emit(reportMap)

                    promise.wrapPromise().resolve(report.text)
                } catch (e: Exception) {
                    L.logD("NetworkDiagnostics: run error=${e.message}")
                    promise.wrapPromise().reject(e.message.toString())
                }
            }
        } catch (e: Exception) {
            L.logD("NetworkDiagnostics: error=${e.message}")
            promise.wrapPromise().reject(e.message.toString())
        }
    }
}
