package tv.huan.mobile.xiaoyou.cast.mirror.dlna

import android.content.Context
import android.net.wifi.WifiManager
import java.net.InetAddress

/** The phone's Wi-Fi connection a mirror session is bound to: a change of network or address ends it. */
data class WifiInfo(private val ssid: String, private val ip: InetAddress) {
    fun address(): InetAddress = ip

    fun ipAddress(): String = ip.hostAddress!!

    companion object {
        /** The current Wi-Fi connection, or null when the phone has no Wi-Fi address. */
        fun current(context: Context): WifiInfo? {
            val info = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo ?: return null
            val ip = info.ipAddress.takeIf { it != 0 } ?: return null
            // ipAddress holds the address's bytes lowest first.
            val bytes = ByteArray(4) { (ip shr (8 * it)).toByte() }
            return WifiInfo(info.ssid.orEmpty(), InetAddress.getByAddress(bytes))
        }
    }
}
