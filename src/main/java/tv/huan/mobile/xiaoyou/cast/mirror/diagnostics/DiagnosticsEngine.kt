package tv.huan.mobile.xiaoyou.cast.mirror.diagnostics

import android.content.Context
import android.net.wifi.WifiManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Checks the way from the phone to a TV: the phone's Wi-Fi address, the shared subnet, the TV's
 * cast port (direct cast 27181/27180 for RUST, the TV's command port 52358 for RTSP), optionally a
 * wake probe and a scan of the subnet for other TVs. Each check is reported as it ends.
 */
object DiagnosticsEngine {
    enum class Protocol(val ports: List<Int>) { RUST(listOf(27181, 27180)), RTSP(listOf(52358)) }

    enum class Status { PASS, WARN, FAIL, SKIPPED }

    data class DiagnosticsConfig(
        val context: Context,
        val host: String,
        val protocol: Protocol,
        val quickMode: Boolean,
        val wakeProbe: Boolean,
        val subnetScan: Boolean,
    )

    data class Item(val id: String, val title: String, val status: Status, val detail: String, val latencyMs: Long, val hint: String)

    class Report(val items: List<Item>, val text: String)

    suspend fun runDiagnostics(config: DiagnosticsConfig, onUpdate: (Item) -> Unit): Report = withContext(Dispatchers.IO) {
        val items = mutableListOf<Item>()
        val report = { item: Item -> items.add(item); onUpdate(item) }
        val timeout = if (config.quickMode) 500 else 1500

        val ip = phoneAddress(config.context)
        report(
            if (ip != null) Item("wifi", "手机网络", Status.PASS, "本机地址 $ip", 0, "")
            else Item("wifi", "手机网络", Status.FAIL, "未连接 Wi-Fi", 0, "请将手机连接到电视所在的 Wi-Fi")
        )
        val sameSubnet = ip != null && ip.substringBeforeLast('.') == config.host.substringBeforeLast('.')
        report(
            if (sameSubnet) Item("subnet", "同一网段", Status.PASS, "${config.host} 与本机同网段", 0, "")
            else Item("subnet", "同一网段", Status.WARN, "${config.host} 与本机 ${ip ?: "-"} 不在同一网段", 0, "请确认手机与电视连接同一路由器")
        )

        // Quick mode tries each port once; otherwise three times, and the latency is the mean.
        val attempts = if (config.quickMode) 1 else 3
        var open: Pair<Int, Long>? = null
        for (port in config.protocol.ports) {
            val times = (1..attempts).mapNotNull { connectMs(config.host, port, timeout) }
            if (times.isNotEmpty()) {
                open = port to times.average().toLong()
                break
            }
        }
        report(
            if (open != null) Item("port", "投屏端口", Status.PASS, "${config.host}:${open.first} 可连接", open.second, "")
            else Item("port", "投屏端口", Status.FAIL, "${config.host}:${config.protocol.ports.joinToString("/")} 无法连接", timeout.toLong(), "请确认电视端投屏应用已打开，且未被防火墙拦截")
        )

        if (config.wakeProbe) report(wake(config.host, timeout))
        if (config.subnetScan) report(scan(config.host, config.protocol.ports.first(), if (config.quickMode) 150 else 300))

        val text = items.joinToString("\n") { item ->
            "[${item.status}] ${item.title}: ${item.detail}" + (if (item.latencyMs > 0) " (${item.latencyMs} ms)" else "") +
                (if (item.hint.isNotEmpty()) " - ${item.hint}" else "")
        }
        Report(items, text)
    }

    private fun phoneAddress(context: Context): String? {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION") val address = wifi.connectionInfo?.ipAddress ?: 0
        if (address == 0) return null
        return (0..3).joinToString(".") { ((address shr (8 * it)) and 0xff).toString() }
    }

    /** Connect time in ms, or null when the port does not accept within the timeout. */
    private fun connectMs(host: String, port: Int, timeout: Int): Long? {
        val start = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), timeout) }
            (System.nanoTime() - start) / 1_000_000
        } catch (e: Exception) {
            null
        }
    }

    /** Sends the TV's wake command to its command port and waits for its answer. */
    private fun wake(host: String, timeout: Int): Item {
        val start = System.nanoTime()
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeout
                val data = "start_es".toByteArray()
                socket.send(DatagramPacket(data, data.size, InetAddress.getByName(host), 52358))
                socket.receive(DatagramPacket(ByteArray(512), 512))
                Item("wake", "唤醒电视", Status.PASS, "电视已响应唤醒指令", (System.nanoTime() - start) / 1_000_000, "")
            }
        } catch (e: Exception) {
            Item("wake", "唤醒电视", Status.WARN, "电视未响应唤醒指令", timeout.toLong(), "电视可能处于关机或休眠状态")
        }
    }

    /** Looks for hosts of the TV's subnet with the cast port open. */
    private suspend fun scan(host: String, port: Int, timeout: Int): Item = withContext(Dispatchers.IO) {
        val prefix = host.substringBeforeLast('.')
        val found = (1..254).map { n -> async { "$prefix.$n".takeIf { connectMs(it, port, timeout) != null } } }.awaitAll().filterNotNull()
        if (found.isEmpty()) Item("scan", "局域网扫描", Status.WARN, "$prefix.0/24 未发现开放 $port 端口的设备", 0, "请确认电视与手机在同一网络")
        else Item("scan", "局域网扫描", Status.PASS, "发现 ${found.size} 台设备: ${found.joinToString()}", 0, "")
    }
}
