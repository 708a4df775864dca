package tv.huan.mobile.xiaoyou.cast.mirror.manager.p2p

import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import app.p2p.P2pConnectionCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wi-Fi Direct to the TV: uses the phone's formed P2P group when there is one (the TV is its
 * owner), else falls back to the LAN address.
 */
class P2pConnectionManager(
    private val context: Context,
    private val callback: P2pConnectionCallback,
) {
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null

    fun start() {
        manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        channel = manager?.initialize(context, Looper.getMainLooper(), null)
        callback.onLogMessage("P2P 管理器已启动: ${if (channel != null) "available" else "unavailable"}")
    }

    suspend fun connect(tvIp: String) {
        val mgr = manager
        val ch = channel
        val ownerIp = if (mgr == null || ch == null) null else withTimeoutOrNull(5_000L) {
            suspendCancellableCoroutine<String?> { cont ->
                mgr.requestConnectionInfo(ch) { info ->
                    val ip = if (info != null && info.groupFormed) info.groupOwnerAddress?.hostAddress else null
                    if (cont.isActive) cont.resume(ip)
                }
            }
        }
        if (ownerIp != null) callback.onP2pConnected(ownerIp) else callback.onFallbackToLan(tvIp)
    }

    fun stop() {
        channel?.close()
        channel = null
        manager = null
    }
}
