/*
 * Runs one mirror session on its own thread. It opens a WebSocket and waits up to 5 s for it, then
 * runs the native handshake. The handshake reads and writes signalling frames through the SignalIo
 * methods, fed by the listener's queue. Next it sends a profile message, creates the tunnel,
 * starts the screen push, and passes queued frames to the tunnel until closed. STREAMING is
 * reported only after both the push success and the tunnel's CONNECTED state have arrived. finish
 * runs once, guarded by closed under this object's lock. Every report is posted to MirrorService's
 * handler with the latest byte counts.
 */
package mirror

import android.os.Bundle
import app.mirror.ProjectionManager
import app.mirror.PushCallback
import app.push.PushException
import com.jalrilin.mirror.MirrorTunnelEvents
import com.jalrilin.mirror.MirrorTunnelSession
import com.jalrilin.sdk.NativeBridge
import com.jalrilin.sdk.SignalIo
import com.talterio.toolkit.utils.log.L
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * One mirror session with a TV: the signalling channel (a WebSocket to signalingUrl) on which the
 * native handshake runs, the screen pushed to the phone's own media server (ProjectionManager, RTSP
 * port 8554), and the native tunnel that carries the TV's pulls of that stream once both are up.
 * Each step is reported on MirrorService's handler as (state, reason, uplink, downlink bytes).
 */
internal class MirrorLink(
    private val sessionId: String,
    private val deviceId: String,
    private val signalingUrl: String,
    private val profile: JSONObject,
    private val push: Bundle,
    private val network: (MirrorTunnelSession) -> Unit,
    private val update: (String, String, Long, Long) -> Unit,
) : MirrorTunnelEvents, SignalIo {
    /**
     * The listener adds text and binary messages here as bytes. The native handshake reads them
     * through receiveBinary and pollBinary, and the run loop reads them afterwards.
     */
    private val frames = LinkedBlockingQueue<ByteArray>()
    /**
     * Counted down by onOpen or onFailure, so run wakes on either; open tells which happened.
     */
    private val opened = CountDownLatch(1)
    @Volatile private var socket: WebSocket? = null
    @Volatile private var open = false
    @Volatile private var closed = false
    /**
     * tunnel, pushing, pushed, connected, ready, state, uplink and downlink are read and written
     * under this object's lock.
     */
    private var tunnel: MirrorTunnelSession? = null
    private var pushing = false
    private var pushed = false
    private var connected = false
    private var ready = false
    private var state = "SIGNALING"
    private var uplink = 0L
    private var downlink = 0L

    fun start() = Thread(::run, "mirror-link").start()

    private fun run() {
        try {
            socket = OkHttpClient().newWebSocket(Request.Builder().url(signalingUrl).build(), Listener())
            // Both a 5 s timeout and a failed open end with FAILED / SIGNAL_FAILED.
            if (!opened.await(5, TimeUnit.SECONDS) || !open) return finish("FAILED", "SIGNAL_FAILED")
            val answer = NativeBridge.INSTANCE.localHandshake(this, deviceId, true, signalingUrl)
            if (answer.isNullOrEmpty()) return finish("FAILED", "SIGNAL_FAILED")
            L.logD("mirror $sessionId handshake: $answer")
            // The stream is "app/stream" from the push bundle, for example "live/s1". A refused
            // send throws IOException("SIGNAL_FAILED"), which the catch below reports as
            // SIGNAL_FAILED.
            sendBinary(
                JSONObject().put("type", "profile").put("sessionId", sessionId).put("profile", profile)
                    .put("stream", push.getString("app") + "/" + push.getString("stream")).toString().toByteArray()
            )
            val session = MirrorTunnelSession(sessionId, true, this)
            // Checking closed and publishing the tunnel under the lock means a concurrent finish
            // either closes this tunnel or makes run return before capture starts.
            synchronized(this) {
                if (closed) return
                tunnel = session
                pushing = true
            }
            ProjectionManager.instance.startPushing(push, Pushed())
            network(session)
            report("CONNECTING", "")
            session.start()
            while (!closed) {
                // The 500 ms poll lets the loop notice closed within half a second.
                val frame = frames.poll(500, TimeUnit.MILLISECONDS) ?: continue
                session.receiveSignal(String(frame))
            }
        } catch (e: Exception) {
            L.logW("mirror $sessionId failed: $e")
            // format keeps a message that is already a code and turns anything else into
            // NATIVE_ERROR.
            finish("FAILED", MirrorErrors.format(e.message))
        } catch (_: LinkageError) {
            // A LinkageError, such as UnsatisfiedLinkError, means the native code could not be
            // bound.
            finish("FAILED", "CAPABILITY_UNSUPPORTED")
        }
    }

    /** Ends the session: tunnel, signalling and capture; [state] and [reason] are its last report. */
    fun finish(state: String, reason: String) {
        // Only the first call gets past closed. Closing happens outside the lock, using the tunnel
        // and pushing values captured under it.
        val (session, capture) = synchronized(this) {
            if (closed) return
            closed = true
            tunnel to pushing
        }
        session?.close()
        socket?.close(1000, null)
        // Capture is stopped only if pushing began. A stop failure is logged, so the final report
        // is still sent.
        if (capture) {
            try {
                ProjectionManager.instance.stopProjection()
            } catch (e: Exception) {
                L.logW("mirror $sessionId capture stop: $e")
            }
        }
        report(state, reason)
    }

    /** Lets the tunnel carry the local stream once the TV is connected and the stream is up. */
    private fun sourceReady() = synchronized(this) {
        // Whichever of pushed and connected arrives second triggers this. ready stops a second
        // STREAMING report. If setSourceReady returns false, ready stays false and a later call
        // can retry.
        if (pushed && connected && !ready && !closed && tunnel?.setSourceReady() == true) {
            ready = true
            report("STREAMING", "")
        }
    }

    private fun report(state: String, reason: String) {
        // The stored state lets onStats repeat the latest state with new byte counts.
        val (up, down) = synchronized(this) {
            this.state = state
            uplink to downlink
        }
        // update runs on the handler's thread, in posting order.
        MirrorService.handler().post { update(state, reason, up, down) }
    }

    override fun onSignal(signalJson: String) {
        try {
            sendBinary(signalJson.toByteArray())
        } catch (_: IOException) {
            finish("FAILED", "SIGNAL_FAILED")
        }
    }

    override fun onState(state: String, detail: String) {
        L.logD("mirror $sessionId tunnel $state $detail")
        // Other tunnel states are only logged.
        when (state) {
            "CONNECTED" -> {
                synchronized(this) { connected = true }
                sourceReady()
            }
            "CLOSED" -> finish("FAILED", MirrorErrors.format(detail))
        }
    }

    override fun onStats(uplinkBytes: Long, downlinkBytes: Long) {
        val current = synchronized(this) {
            // Stats arriving after finish are dropped, so nothing is reported after the final
            // state.
            if (closed) return
            uplink = uplinkBytes
            downlink = downlinkBytes
            state
        }
        report(current, "")
    }

    override fun isOpen(): Boolean = open && !closed

    override fun sendBinary(data: ByteArray) {
        // A null socket, or a send that OkHttp refuses, both throw.
        if (socket?.send(data.toByteString()) != true) throw IOException("SIGNAL_FAILED")
    }

    /**
     * Blocks until the listener queues a frame.
     */
    override fun receiveBinary(): ByteArray = frames.take()

    override fun pollBinary(): ByteArray? = frames.poll()

    override fun onNativeEvent(event: String) = L.logD("mirror $sessionId signal event $event")

    override fun onNativeDiagnostic(level: String, message: String) =
        L.logD("mirror $sessionId signal $level: $message")

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            open = true
            opened.countDown()
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            frames.add(bytes.toByteArray())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            frames.add(text.toByteArray())
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Clears open only; it does not end the session.
            open = false
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Logged only while the session is live. The count-down keeps run from waiting the
            // full 5 s.
            if (!closed) L.logW("mirror $sessionId signalling: $t")
            open = false
            opened.countDown()
        }
    }

    private inner class Pushed : PushCallback {
        override fun onSuccess() {
            // Uses the outer object's lock, the same one sourceReady takes.
            synchronized(this@MirrorLink) { pushed = true }
            sourceReady()
        }

        override fun onError(e: PushException) {
            L.logW("mirror $sessionId capture failed: ${e.code} ${e.message}")
            finish("FAILED", "CAPTURE_FAILED")
        }

        override fun onVisibilityChanged(extra: Bundle?) = Unit

        /**
         * A stop by the user ends the session as STOPPED rather than FAILED.
         */
        override fun onStopFromUser() = finish("STOPPED", "USER_STOPPED")
    }
}
