/*
 * Abstract base for network transports that carry a per-instance timeout, with a Factory that
 * builds datagram or stream transports. Depending on TransportType, the Factory backs them with
 * either the Ktor or the plain socket implementation. The factory constructs the transport first
 * and only then sets its timeout, so the constructors never receive it. The $default bridge fills
 * in omitted optional datagram arguments from a bit mask before delegating to the full method.
 */
package net.renvanix;

import coroutine.Continuation;
import internal.DefaultConstructorMarker;
import ktor.KtorDatagramTransport;
import ktor.KtorStreamTransport;
import lang.NoWhenBranchException;
import socket.SocketDatagramTransport;
import socket.SocketStreamTransport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;

public abstract class Transport {
    /**
     * Shared factory instance, created through the marker constructor.
     */
    public static final Factory FACTORY = new Factory(null);
    /**
     * Default of 5000 ms, which factory-built transports overwrite with the caller's value.
     */
    public long timeoutMillis = 5000L;

    public abstract Object request(Continuation continuation);

    public final long getTimeout() {
        return this.timeoutMillis;
    }

    public final void setTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public static final class Factory {
        public Factory() {
        }

        public /* synthetic */ Factory(DefaultConstructorMarker marker) {
            this();
        }

        // Default-argument bridge: bits 0x10, 0x20 and 0x40 of mask select the defaults.
        public static /* synthetic */ DatagramTransport createDatagramTransport$default(Factory factory, TransportType type, String host, int port, long timeoutMillis, Integer sourcePort, Integer bufferSize, UdpType udpType, int mask, Object marker) {
            // For example, mask 0x30 passes null for both sourcePort and bufferSize but keeps
            // udpType, and mask 0x40 forces UNICAST whatever udpType was given. Lower mask bits
            // have no effect here.
            return factory.createDatagramTransport(type, host, port, timeoutMillis,
                    (mask & 0x10) != 0 ? null : sourcePort,
                    (mask & 0x20) != 0 ? null : bufferSize,
                    (mask & 0x40) != 0 ? UdpType.UNICAST : udpType);
        }

        public final DatagramTransport createDatagramTransport(TransportType type, String host, int port, long timeoutMillis, Integer sourcePort, Integer bufferSize, UdpType udpType) {
            DatagramTransport udpConnection;
            // A type that is neither KTOR nor JAVA throws NoWhenBranchException, while a null type
            // fails at the switch itself with a NullPointerException.
            switch (type) {
                case KTOR:
                    udpConnection = new KtorDatagramTransport(host, port, sourcePort, bufferSize, udpType);
                    break;
                case JAVA:
                    udpConnection = new SocketDatagramTransport(host, port, sourcePort, bufferSize, udpType);
                    break;
                default:
                    throw new NoWhenBranchException();
            }
            udpConnection.setTimeout(timeoutMillis);
            return udpConnection;
        }

        /**
         * The secure flag and the trust manager go to the constructor, while the timeout is set
         * afterwards.
         */
        public final StreamTransport createStreamTransport(TransportType type, String host, int port, boolean secure, long timeoutMillis, TrustManager trustManager) {
            StreamTransport tcpConnection;
            switch (type) {
                case KTOR:
                    tcpConnection = new KtorStreamTransport(host, port, secure, trustManager);
                    break;
                case JAVA:
                    tcpConnection = new SocketStreamTransport(host, port, secure, trustManager);
                    break;
                default:
                    throw new NoWhenBranchException();
            }
            tcpConnection.setTimeout(timeoutMillis);
            return tcpConnection;
        }
    }

    public abstract Object execute(Continuation continuation) throws IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, KeyStoreException, NoSuchAlgorithmException;

    public abstract boolean isOpen();

    public abstract boolean close() throws IOException;
}
