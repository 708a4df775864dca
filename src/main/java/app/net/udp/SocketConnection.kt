/*
 * Provides a StreamTransport over a socket that a subclass opens in connect(timeout). execute
 * opens the socket and keeps its channels and the resolved remote address, and request tears all
 * of these down. The send and read overrides forward to the channels; they do nothing, or return
 * null, while nothing is open.
 */
package app.net.udp

import io.ktor.network.sockets.a
import io.ktor.network.sockets.b
import io.ktor.network.sockets.c
import io.ktor.network.sockets.f0_2
import io.ktor.utils.io.g_2
import io.ktor.utils.io.j
import io.ktor.utils.io.k
import io.ktor.utils.io.k_2
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import net.renvanix.StreamTransport
import x8.i_2

abstract class SocketConnection(
    private val host: String,
    private val port: Int
) : StreamTransport() {

    private var socket: f0_2? = null
    private var remoteAddress: InetAddress? = null
    private var readChannel: g_2? = null
    private var writeChannel: k_2? = null
    /**
     * request closes this selector, so a subclass has to create a new one before reconnecting, as
     * TlsClientSocket does.
     */
    var selector: i_2 = x8.a(Dispatchers.IO)

    override suspend fun request() {
        closeSuspend()
    }

    override suspend fun execute() {
        openSuspend()
    }

    // Also true while no socket has been opened yet.
    override fun isOpen(): Boolean = socket?.a() != true

    /**
     * Reports whether the remote address answers InetAddress.isReachable within timeout
     * milliseconds; it returns false before any open.
     */
    override fun close(): Boolean {
        return remoteAddress?.isReachable(timeout.toInt()) ?: false
    }

    override suspend fun handshake() {
        flushSuspend()
    }

    override suspend fun readResponse(): Any? = readPacketSuspend()

    override suspend fun sendText(text: String) {
        writeTextSuspend(text)
    }

    override suspend fun sendBytes(text: ByteArray, startIndex: Int, endIndex: Int) {
        writeRangeSuspend(text, startIndex, endIndex)
    }

    override suspend fun sendPacket(bytes: ByteArray) {
        writeBytesSuspend(bytes)
    }

    abstract suspend fun connect(timeout: Long): f0_2

    /**
     * Each step runs in its own runCatching, so a failure on the write channel still lets the
     * fields be cleared and the socket and selector be closed.
     */
    private suspend fun closeSuspend() {
        runCatching {
            writeChannel?.c()
        }
        runCatching {
            remoteAddress = null
            readChannel = null
            writeChannel = null
            socket?.close()
            selector.close()
        }
    }

    private suspend fun openSuspend() {
        val openedSocket = connect(timeout)
        readChannel = openedSocket.b()
        writeChannel = openedSocket.c(false)
        // InetSocketAddress resolves host here; if resolution fails the address is null, and
        // close() then reports false.
        remoteAddress = InetSocketAddress(host, port).address
        socket = openedSocket
    }

    private suspend fun flushSuspend() {
        writeChannel?.h()
    }

    private suspend fun readPacketSuspend(): Any? {
        return readChannel?.k()
    }

    private suspend fun writeTextSuspend(text: String) {
        // Goes through sendPacket, so a subclass override of sendPacket also sees text writes; the
        // bytes use Kotlin's default UTF-8 encoding.
        sendPacket(text.toByteArray())
    }

    // The third argument is a length; the channel takes an end index.
    private suspend fun writeRangeSuspend(text: ByteArray, startIndex: Int, endIndex: Int) {
        // With startIndex 4 and endIndex 10, bytes 4 through 13 are written.
        writeChannel?.j(text, startIndex, startIndex + endIndex)
    }

    private suspend fun writeBytesSuspend(bytes: ByteArray) {
        writeChannel?.k(bytes)
    }
}
