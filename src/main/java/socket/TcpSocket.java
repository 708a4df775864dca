/*
 * Opens a TCP connection to a fixed host and port for SocketConnection, optionally wrapped in TLS
 * with a caller-chosen trust manager. The same timeout bounds both the connect and later blocking
 * reads.
 */
package socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import y9.Intrinsics;

public final class TcpSocket extends SocketConnection {

    public final String host;
    public final int port;
    public final boolean tls;
    public final TrustManager trustManager;

    public TcpSocket(String host, int port, boolean tls, TrustManager trustManager) {
        Intrinsics.e(host, "host");
        this.host = host;
        this.port = port;
        this.tls = tls;
        this.trustManager = trustManager;
    }

    @Override // socket.SocketConnection
    public Socket openSocket(long timeout) throws IOException {
        Socket socket;
        if (this.tls) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                TrustManager trustManager = this.trustManager;
                // A null trust manager passes a null array, so the context uses the platform's
                // default trust managers; no key managers are given, so no client certificate is
                // offered.
                sslContext.init(null, trustManager != null ? new TrustManager[]{trustManager} : null, new SecureRandom());
                SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket();
                // Check that the server certificate matches the host during the handshake.
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);
                socket = sslSocket;
            } catch (GeneralSecurityException e) {
                // Only the message is kept; the security exception is not attached as the cause.
                throw new IOException("Create SSL socket failed: " + e.getMessage());
            }
        } else {
            socket = new Socket();
        }
        try {
            // The long timeout is cast to int, so values beyond Integer.MAX_VALUE wrap; a timeout
            // of 0 means waiting indefinitely for both the connect and reads.
            socket.connect(new InetSocketAddress(this.host, this.port), (int) timeout);
            socket.setSoTimeout((int) timeout);
        } catch (Throwable error) {
            // Closes the half-built socket before rethrowing, so a failed connect leaves no open
            // descriptor.
            socket.close();
            throw error;
        }
        Intrinsics.b(socket);
        return socket;
    }
}
