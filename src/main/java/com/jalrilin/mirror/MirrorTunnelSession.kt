/*
 * Manages one native tunnel session for the lifetime of a handle. The constructor validates the
 * session id and the STUN endpoint. configureNetwork or useDefaultNetwork may run before start to
 * choose the local addresses and gateways. start passes them as JSON arrays, along with a wrapping
 * event listener, to the native start and keeps the returned handle. While the handle is open,
 * signaling and source-ready calls are forwarded to it, and close releases it. Every public method
 * is synchronized on the instance. start can run at most once, and closed never reverts.
 */
package com.jalrilin.mirror

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import java.net.InetAddress
import java.net.NetworkInterface
import org.json.JSONArray

class MirrorTunnelSession(
  private val sessionId: String,
  private val mobile: Boolean,
  private val events: MirrorTunnelEvents,
  private val stunHost: String = "turn.relay.example",
  private val stunPort: Int = 3478,
) : AutoCloseable {
  init {
    // The session id must be exactly 32 lowercase hex characters; a mismatch throws
    // IllegalArgumentException with the given message.
    require(Regex("[0-9a-f]{32}").matches(sessionId)) { "STALE_SESSION" }
    require(
      stunHost.length <= 253 &&
        stunHost.all { !it.isWhitespace() && it != '\u0000' },
    ) { "SIGNAL_LIMIT" }
    require(stunPort in 1..65535) { "SIGNAL_LIMIT" }
  }

  private var handle: Long = 0
  private var started = false
  private var closed = false
  /**
   * first holds the addresses and second the gateways. Null means no configuration was attempted,
   * while an empty pair means the last attempt failed.
   */
  private var preparedNetwork: Pair<List<String>, List<String>>? = null

  val proxyPort: Int
    @Synchronized get() = if (closed || handle == 0L) 0 else {
      MirrorTunnelNative.INSTANCE.getProxyPort(handle)
    }

  @Synchronized
  fun start() {
    // started is set before the availability check, so a session gets a single attempt even when
    // it closes immediately.
    check(!closed && !started) { "STALE_SESSION" }
    started = true
    if (!isAvailable) {
      closed = true
      events.onState("CLOSED", "CAPABILITY_UNSUPPORTED")
      return
    }
    // A failed configuration leaves an empty list here, so start closes with NETWORK_CHANGED
    // instead of falling back to enumerating interfaces.
    val addresses = preparedNetwork?.first?.toMutableList() ?: defaultAddresses()
    if (addresses.isEmpty() || addresses.size > 32) {
      closed = true
      events.onState("CLOSED", "NETWORK_CHANGED")
      return
    }
    handle = MirrorTunnelNative.INSTANCE.start(
      sessionId,
      mobile,
      JSONArray(addresses).toString(),
      JSONArray(preparedNetwork?.second ?: emptyList<String>()).toString(),
      stunHost,
      stunPort,
      MirrorTunnelNativeEvents(events),
    )
    // A zero handle means the native start failed; it is reported as a handshake failure.
    if (handle == 0L) {
      closed = true
      events.onState("CLOSED", "QUIC_HANDSHAKE_FAILED")
    }
  }

  @Synchronized
  fun useDefaultNetwork(context: Context): Boolean {
    if (started || closed) return false
    // The pair is reset first so that every early return or exception leaves the session marked as
    // failed to configure.
    preparedNetwork = Pair(emptyList(), emptyList())
    return try {
      val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
      val network = manager.activeNetwork ?: return false
      val properties = manager.getLinkProperties(network) ?: return false
      // Zone suffixes are stripped, so for example "2001:db8::1%wlan0" becomes "2001:db8::1".
      val addresses = properties.linkAddresses.map { it.address }.filter {
        !it.isLoopbackAddress && !it.isAnyLocalAddress && !it.isMulticastAddress && !it.isLinkLocalAddress
      }.mapNotNull { it.hostAddress?.substringBefore('%') }
      val gateways = properties.routes.filter { it.isDefaultRoute }.mapNotNull { it.gateway }
        .filter {
          !it.isLoopbackAddress && !it.isAnyLocalAddress && !it.isMulticastAddress &&
            !it.isLinkLocalAddress
        }.mapNotNull { it.hostAddress?.substringBefore('%') }
      // The active network must not have changed while its properties were read.
      manager.activeNetwork == network && configureNetwork(addresses.toTypedArray(), gateways.toTypedArray())
    } catch (_: Exception) {
      false
    }
  }

  @Synchronized
  fun configureNetwork(
    addresses: Array<String>,
    gateways: Array<String>,
  ): Boolean {
    if (started || closed) return false
    preparedNetwork = Pair(emptyList(), emptyList())
    if (addresses.isEmpty() || addresses.size > 32 || gateways.size > 8) {
      return false
    }
    fun network(value: String): String? {
      if (
        value.length > 45 || (!value.contains(':') &&
          !value.matches(Regex("""[0-9]{1,3}(\.[0-9]{1,3}){3}"""))) ||
        !value.matches(Regex("""[0-9A-Fa-f:.]+"""))
      ) return null
      return try {
        val parsed = InetAddress.getByName(value)
        if (
          parsed.isAnyLocalAddress || parsed.isLoopbackAddress ||
          parsed.isMulticastAddress || parsed.isLinkLocalAddress ||
          parsed.hostAddress == "255.255.255.255"
        ) return null
        parsed.hostAddress?.substringBefore('%')
      } catch (_: Exception) {
        null
      }
    }
    // The return inside onEach leaves configureNetwork itself, so one invalid entry rejects the
    // whole call.
    val normalizedAddresses = addresses.map(::network).onEach { if (it == null) return false }
      .filterNotNull()
    val normalizedGateways = gateways.map(::network).onEach { if (it == null) return false }
      .filterNotNull()
    // Every gateway needs an address of the same IP family.
    if (
      normalizedGateways.any { gateway ->
        normalizedAddresses.none { address -> address.contains(':') == gateway.contains(':') }
      }
    ) return false
    preparedNetwork = Pair(normalizedAddresses, normalizedGateways)
    return true
  }

  @Synchronized
  fun receiveSignal(payloadJson: String): Boolean {
    // Returns false without calling native code when the session is closed or was never started
    // successfully.
    return !closed && handle != 0L &&
      MirrorTunnelNative.INSTANCE.receiveSignal(handle, payloadJson)
  }

  @Synchronized
  fun setSourceReady(port: Int = 8554): Boolean {
    // Only the mobile side may report readiness, and only for port 8554.
    return mobile && !closed && handle != 0L && port == 8554 &&
      MirrorTunnelNative.INSTANCE.setSourceReady(handle, port)
  }

  @Synchronized
  override fun close() {
    // close is idempotent. Clearing the handle makes proxyPort and the forwarding calls return
    // their closed values afterwards.
    if (closed) return
    closed = true
    if (handle != 0L) MirrorTunnelNative.INSTANCE.close(handle)
    handle = 0
  }

  /**
   * Used when no configuration was attempted. Addresses are collected from interfaces that are up,
   * in enumeration order and without duplicates. An exception keeps whatever was gathered before
   * it.
   */
  private fun defaultAddresses(): MutableList<String> {
    val addresses = mutableListOf<String>()
    try {
      val interfaces = NetworkInterface.getNetworkInterfaces() ?: return addresses
      while (interfaces.hasMoreElements()) {
        val networkInterface = interfaces.nextElement()
        if (!networkInterface.isUp || networkInterface.isLoopback) continue
        val iterator = networkInterface.inetAddresses
        while (iterator.hasMoreElements()) {
          val address = iterator.nextElement()
          if (
            address.isLoopbackAddress || address.isAnyLocalAddress ||
            address.isMulticastAddress || address.isLinkLocalAddress
          ) continue
          val value = address.hostAddress?.substringBefore('%') ?: continue
          if (value !in addresses) addresses += value
        }
      }
    } catch (_: Exception) {
    }
    return addresses
  }

  companion object {
    /**
     * Availability requires API level 26 (Android O) and the native side reporting itself
     * available.
     */
    @JvmStatic
    val isAvailable: Boolean
      get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && MirrorTunnelNative.INSTANCE.available
  }
}
