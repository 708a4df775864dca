/*
 * Opens the socket for SocketConnection. Each call replaces the previous selector with a new one
 * on Dispatchers.IO and ignores any failure in closing the old one. The timeout goes to p only for
 * plain sockets. When tls is true, the connected socket is passed to y8.a with the possibly null
 * trust manager and a new SecureRandom, and that result is returned.
 */
package app.net.udp

import io.ktor.network.sockets.f0_2
import io.ktor.network.sockets.t_2
import java.security.SecureRandom
import javax.net.ssl.TrustManager
import kotlinx.coroutines.Dispatchers

class TlsClientSocket(
    private val host: String,
    private val port: Int,
    private val tls: Boolean,
    private val trustManager: TrustManager?
) : SocketConnection(host, port) {
    override suspend fun connect(timeout: Long): f0_2 {
        runCatching { selector.close() }
        this.selector = x8.a(Dispatchers.IO)
        val remoteSocketAddress = t_2(host, port)
        val baseSocket = io.ktor.network.sockets.a(selector)
            .b()
            .a(remoteSocketAddress) {
                if (!tls) {
                    p(timeout)
                }
            }
        return if (!tls) {
            baseSocket
        } else {
            y8.a(baseSocket, Dispatchers.IO) {
                c(trustManager)
                b(SecureRandom())
            }
        }
    }
}
