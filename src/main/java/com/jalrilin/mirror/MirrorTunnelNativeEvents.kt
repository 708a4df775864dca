/*
 * Passes signal, state and stats events straight to the wrapped listener, and filters diagnostic
 * lines before forwarding them. A line goes to the delegate if it is a MirrorTunnelDiagnosticSink,
 * and to logcat otherwise.
 */
package com.jalrilin.mirror

import android.util.Log

class MirrorTunnelNativeEvents(
  private val delegate: MirrorTunnelEvents,
) : MirrorTunnelEvents {
  override fun onSignal(payloadJson: String) = delegate.onSignal(payloadJson)

  override fun onState(state: String, reason: String) =
    delegate.onState(state, reason)

  override fun onStats(sourceBytes: Long, proxyBytes: Long) =
    delegate.onStats(sourceBytes, proxyBytes)

  fun onDiagnostic(line: String) {
    // Only short, printable ASCII lines carrying the diagnostic prefix are forwarded.
    if (line.length > MAX_LENGTH || !line.startsWith(PREFIX)) return
    for (index in line.indices) {
      val value = line[index]
      if (value !in ' '..'~') return
    }
    // Any Exception thrown by the sink or the logger is swallowed, so a diagnostic never fails the
    // caller.
    try {
      (delegate as? MirrorTunnelDiagnosticSink)?.onDiagnostic(line)
        ?: Log.i("P2pMirrorDiag", line)
    } catch (_: Exception) {
    }
  }

  private companion object {
    const val PREFIX = "P2P_MIRROR_DIAG "
    const val MAX_LENGTH = 3072
  }
}
