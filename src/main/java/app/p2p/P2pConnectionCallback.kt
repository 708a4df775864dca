package app.p2p

/** Outcome of a Wi-Fi Direct attempt to the TV. */
interface P2pConnectionCallback {
    fun onP2pConnected(tvIp: String)

    fun onFallbackToLan(fallbackLanIp: String)

    fun onLogMessage(message: String)
}
