/*
 * Tries to reach the TV over Wi-Fi Direct before the LAN. connect starts peer discovery, then
 * polls the peer list every 900 ms until a peer appears and sends a connect request to it; awaitIp
 * polls the connection info every 500 ms until a group forms and reports the owner's address.
 * lanIp doubles as the attempt's live flag: end clears it and every posted runnable, so late
 * system answers and the 15 s timeout change nothing. The companion hands state and runnables to
 * the connect request listener.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.manager.p2p

import android.content.Context
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import app.p2p.P2pConnectionCallback

/**
 * Wi-Fi Direct to the TV: searches for peers and asks the system to connect to the TV (the first
 * peer found), retrying a failed request (ConnectRequestListener), then waits for the formed
 * group's owner address (the TV is the owner). Without Wi-Fi P2P, or when 15 s pass without that
 * address, falls back to the LAN address.
 */
class P2pConnectionManager(
    private val context: Context,
    private val callback: P2pConnectionCallback,
) {
    /**
     * Both stay null before start and after stop, and connect then goes straight to the LAN
     * address.
     */
    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once a connect request is sent so later peer replies send no second one; in this class
     * only the companion setter clears it.
     */
    private var connectRequestInFlight = false
    /**
     * Last stage reached, shown in the timeout log.
     */
    private var stage = "idle"

    /** The LAN address to fall back to, while an attempt runs. */
    @Volatile
    private var lanIp: String? = null
    private val connectRetryRunnable = Runnable { requestConnect() }
    private val awaitIpRunnable = Runnable { awaitIp() }
    private val timeoutRunnable = Runnable {
        // A null lanIp means the attempt already ended, so a timeout that still fires reports
        // nothing.
        val fallback = lanIp ?: return@Runnable
        log(this, "debug-p2p-tv | timeout | stage=$stage")
        end()
        callback.onFallbackToLan(fallback)
    }

    fun start() {
        manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        // The channel gets the main looper, so the P2P answers below run on the handler's thread
        // and share its fields with it.
        channel = manager?.initialize(context, Looper.getMainLooper(), null)
        callback.onLogMessage("P2P 管理器已启动: ${if (channel != null) "available" else "unavailable"}")
    }

    fun connect(tvIp: String) {
        val mgr = manager
        val ch = channel
        if (mgr == null || ch == null) {
            callback.onFallbackToLan(tvIp)
            return
        }
        lanIp = tvIp
        // Discovery's result is not awaited; requestConnect polls the peer list instead, and the
        // timeout bounds the whole attempt.
        mgr.discoverPeers(ch, null)
        handler.post(connectRetryRunnable)
        handler.postDelayed(timeoutRunnable, 15_000L)
    }

    private fun requestConnect() {
        val mgr = manager ?: return
        val ch = channel ?: return
        mgr.requestPeers(ch) { peers ->
            if (lanIp == null || connectRequestInFlight) return@requestPeers
            // The first peer is taken as the TV; neither its name nor its address is checked.
            val tv = peers?.deviceList?.firstOrNull()
            if (tv == null) {
                recordStage(this, "await_peer")
                handler.postDelayed(connectRetryRunnable, 900L)
                return@requestPeers
            }
            connectRequestInFlight = true
            recordStage(this, "connect_request")
            log(this, "debug-p2p-tv | connect_request | peer=${tv.deviceName} ${tv.deviceAddress}")
            mgr.connect(ch, WifiP2pConfig().apply { deviceAddress = tv.deviceAddress }, ConnectRequestListener(this))
        }
    }

    private fun awaitIp() {
        val mgr = manager ?: return
        val ch = channel ?: return
        mgr.requestConnectionInfo(ch) { info ->
            if (lanIp == null) return@requestConnectionInfo
            // The owner address counts only once the group is formed; until then the query is
            // repeated.
            val ownerIp = if (info != null && info.groupFormed) info.groupOwnerAddress?.hostAddress else null
            if (ownerIp == null) {
                handler.postDelayed(awaitIpRunnable, 500L)
                return@requestConnectionInfo
            }
            recordStage(this, "group_formed")
            log(this, "debug-p2p-tv | group_owner | ip=$ownerIp")
            end()
            callback.onP2pConnected(ownerIp)
        }
    }

    /** Ends the attempt: callbacks still to come change nothing. */
    private fun end() {
        lanIp = null
        // A null token removes every callback and message on this handler: the retry, poll and
        // timeout runnables alike.
        handler.removeCallbacksAndMessages(null)
    }

    fun stop() {
        end()
        // After stop, start must run again before connect can use P2P.
        channel?.close()
        channel = null
        manager = null
    }

    /** What ConnectRequestListener reaches. */
    companion object {
        @JvmStatic
        fun setConnectRequestInFlight(manager: P2pConnectionManager, inFlight: Boolean) {
            manager.connectRequestInFlight = inFlight
        }

        @JvmStatic
        fun log(manager: P2pConnectionManager, message: String) = manager.callback.onLogMessage(message)

        @JvmStatic
        fun recordStage(manager: P2pConnectionManager, stage: String) {
            manager.stage = stage
        }

        @JvmStatic
        fun getHandler(manager: P2pConnectionManager): Handler = manager.handler

        @JvmStatic
        fun getAwaitIpRunnable(manager: P2pConnectionManager): Runnable = manager.awaitIpRunnable

        @JvmStatic
        fun getConnectRetryRunnable(manager: P2pConnectionManager): Runnable = manager.connectRetryRunnable
    }
}
