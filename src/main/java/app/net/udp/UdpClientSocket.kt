/*
 * Wraps a Ktor connected UDP socket as a DatagramTransport aimed at host and port. execute()
 * replaces the selector and opens the socket, and request() closes both, ignoring failures.
 * sendDatagram goes through the socket that execute last stored.
 */
package app.net.udp

import bytes.ByteArrayOutput
import continuation.c1_2
import io.ktor.network.sockets.ConnectedDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import java.net.InetAddress
import selector.SelectorManagerFactory
import net.renvanix.DatagramTransport
import net.renvanix.SocketType
import x8.i_2

class UdpClientSocket(
    val host: String,
    val port: Int,
    val localPort: Int?,
    val localPortOverride: Int?,
    val type: SocketType
) : DatagramTransport() {
    var socket: ConnectedDatagramSocket? = null
    var remoteAddress: InetAddress? = null

    val remoteEndpoint: InetSocketAddress = InetSocketAddress(host, port)
    var selectorManager: i_2 =
        SelectorManagerFactory.create(c1_2.b())
    override suspend fun request() {
        runCatching {
            socket?.close()
            selectorManager.close()
        }
    }

    override suspend fun execute() {
        // A failing close of the old selector is ignored, so reconnecting still goes ahead.
        runCatching { selectorManager.close() }
        selectorManager = SelectorManagerFactory.create(c1_2.b())

        socket = aSocket(selectorManager).udp().connect(remoteEndpoint,
            localPort?.let { InetSocketAddress("0.0.0.0", it) }) {
            broadcast = type == SocketType.BROADCAST
            i(localPortOverride ?: 0)
        }
        remoteAddress = java.net.InetSocketAddress(host, port).address
    }

    override suspend fun sendDatagram(bytes: ByteArray) {
        ByteArrayOutput().apply {
            write(bytes, 0, bytes.size)
        }.let {
            val datagram = Datagram(it,remoteEndpoint)
// If execute has not run, socket is null and the datagram is silently dropped.
socket?.send(datagram)

        }
    }
}
