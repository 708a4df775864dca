/*
 * Implements a datagram transport tied to one remote host and port, using a unicast, broadcast or
 * multicast socket chosen by type. execute creates the socket, connects it and stores it.
 * sendDatagram then sends whole byte arrays to that peer, and request disconnects and closes the
 * socket and clears the field. The socket field is null before execute and after request.
 */
package socket;

import h9.NoWhenBranchMatchedException;
import h9.Unit;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import y9.Intrinsics;

import m9.Continuation;
import net.renvanix.DatagramTransport;
import net.renvanix.SocketType;

public final class UdpConnection extends DatagramTransport {
    public DatagramSocket socket;
    public final String host;
    public final int port;
    /**
     * Defaults to 4098 bytes when the constructor receives null; execute applies it as the
     * socket's receive buffer size.
     */
    public final int receiveBufferSize;
    /**
     * When null, the socket binds to an ephemeral port chosen by the system.
     */
    public final Integer localPort;
    public final SocketType type;

    public UdpConnection(String host, int port, Integer localPort, Integer receiveBufferSize, SocketType type) {
        Intrinsics.e(host, "host");
        Intrinsics.e(type, "type");
        this.host = host;
        this.port = port;
        this.localPort = localPort;
        this.type = type;
        this.receiveBufferSize = receiveBufferSize != null ? receiveBufferSize.intValue() : 4098;
    }

    @Override
    public Object request(Continuation continuation) {
        DatagramSocket current = this.socket;
        // Acts only on an open socket; because the field is cleared afterwards, a second call
        // finds null and does nothing.
        if (current != null && !current.isClosed()) {
            DatagramSocket toDisconnect = this.socket;
            if (toDisconnect != null) {
                toDisconnect.disconnect();
            }
            DatagramSocket toClose = this.socket;
            if (toClose != null) {
                toClose.close();
            }
            this.socket = null;
        }
        return Unit.a;
    }

    @Override
    public Object sendDatagram(byte[] data, Continuation continuation) {
        try {
            // The packet carries no address, so it relies on the socket connected in execute; if
            // no socket exists yet, the data is dropped without error.
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length);
            DatagramSocket datagramSocket = this.socket;
            if (datagramSocket != null) {
                datagramSocket.send(datagramPacket);
            }
            return Unit.a;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public Object execute(Continuation continuation) throws IOException {
        DatagramSocket newSocket;
        SocketType socketType = this.type;
        if (socketType == SocketType.UNICAST) {
            if (this.localPort != null) {
                newSocket = new DatagramSocket(this.localPort.intValue());
            } else {
                newSocket = new DatagramSocket();
            }
        } else {
            if (socketType != SocketType.MULTICAST) {
                if (socketType != SocketType.BROADCAST) {
                    throw new NoWhenBranchMatchedException();
                }
                if (this.localPort != null) {
                    newSocket = new DatagramSocket(this.localPort.intValue());
                } else {
                    newSocket = new DatagramSocket();
                }
                try {
                    // A broadcast socket is an ordinary datagram socket with SO_BROADCAST enabled;
                    // if enabling it fails, the new socket is closed before the error propagates.
                    newSocket.setBroadcast(true);
                } catch (Throwable error) {
                    newSocket.close();
                    throw error;
                }
            } else if (this.localPort != null) {
                newSocket = new MulticastSocket(this.localPort.intValue());
            } else {
                newSocket = new MulticastSocket();
            }
        }
        try {
            // Host name resolution, connect and option settings all happen here, and any failure
            // closes the new socket, so only a fully set-up socket is stored.
            newSocket.connect(InetAddress.getByName(this.host), this.port);
            newSocket.setReceiveBufferSize(this.receiveBufferSize);
            // The transport timeout, cast to int, bounds each receive; 0 makes receives block
            // indefinitely.
            newSocket.setSoTimeout((int) getTimeout());
        } catch (Throwable error) {
            newSocket.close();
            throw error;
        }
        this.socket = newSocket;
        return Unit.a;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
