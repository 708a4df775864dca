// Stand-in for libjalrilin_mirror.so, the native P2P mirror tunnel behind MirrorTunnelNative: a
// Robolectric shadow of its natives (registered in src/test/resources/robolectric.properties). A
// plain TCP tunnel in place of QUIC: start() listens on 127.0.0.1 (port P), asks the STUN host for
// P's mapped address (a STUN binding request from UDP port P), signals its candidates (the host
// addresses it is given, then the mapped one) as {"type":"candidates",...}, and waits up to 15 s
// for the peer to connect and name the session ("MIRROR <sessionId>\n"). setSourceReady(port)
// then carries the peer's bytes to and from 127.0.0.1:port (the local stream). States: GATHERING,
// CONNECTING, CONNECTED, FORWARDING, CLOSED; byte counts each second through onStats. A STUN host
// that is not a loopback address is refused (standin.Loopback): host candidates only.
package com.jalrilin.mirror;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import standin.Loopback;

@Implements(value = MirrorTunnelNative.class, isInAndroidSdk = false)
public class ShadowMirrorTunnelNative {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Tunnel> TUNNELS = new ConcurrentHashMap<>();

    static final class Tunnel {
        final String sessionId;
        final MirrorTunnelEvents events;
        final ServerSocket listener;
        final AtomicLong sourceBytes = new AtomicLong();
        final AtomicLong proxyBytes = new AtomicLong();
        volatile Socket peer;
        volatile Socket source;
        volatile int sourcePort;
        volatile boolean closed;

        Tunnel(String sessionId, MirrorTunnelEvents events) throws IOException {
            this.sessionId = sessionId;
            this.events = events;
            this.listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        }

        void state(String state, String detail) {
            if (!closed || state.equals("CLOSED")) events.onState(state, detail);
        }

        void diag(String line) {
            if (events instanceof MirrorTunnelNativeEvents) ((MirrorTunnelNativeEvents) events).onDiagnostic("P2P_MIRROR_DIAG " + line);
        }

        void fail(String reason) {
            if (closed) return;
            state("CLOSED", reason);
            close();
        }

        void close() {
            closed = true;
            quiet(listener);
            quiet(peer);
            quiet(source);
        }
    }

    @Implementation
    protected long start(String sessionId, boolean mobile, String addressesJson, String gatewaysJson,
                         String stunHost, int stunPort, MirrorTunnelEvents events) {
        try {
            Tunnel tunnel = new Tunnel(sessionId, events);
            long handle = NEXT_HANDLE.getAndIncrement();
            TUNNELS.put(handle, tunnel);
            JSONArray addresses = new JSONArray(addressesJson);
            thread("tunnel-" + handle, () -> run(tunnel, addresses, stunHost, stunPort));
            return handle;
        } catch (Exception e) {
            return 0;
        }
    }

    @Implementation
    protected int getProxyPort(long handle) {
        Tunnel tunnel = TUNNELS.get(handle);
        return tunnel == null ? 0 : tunnel.listener.getLocalPort();
    }

    @Implementation
    protected boolean setSourceReady(long handle, int port) {
        Tunnel tunnel = TUNNELS.get(handle);
        if (tunnel == null || tunnel.closed) return false;
        tunnel.sourcePort = port;
        if (tunnel.peer != null) forward(tunnel);
        return true;
    }

    @Implementation
    protected boolean receiveSignal(long handle, String signalJson) {
        Tunnel tunnel = TUNNELS.get(handle);
        if (tunnel == null || tunnel.closed) return false;
        try {
            JSONObject signal = new JSONObject(signalJson);
            tunnel.diag("signal " + signal.optString("type"));
            return signal.has("type");
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected void close(long handle) {
        Tunnel tunnel = TUNNELS.remove(handle);
        if (tunnel != null) tunnel.close();
    }

    private static void run(Tunnel tunnel, JSONArray addresses, String stunHost, int stunPort) {
        try {
            tunnel.state("GATHERING", "");
            int port = tunnel.listener.getLocalPort();
            JSONArray candidates = new JSONArray();
            for (int i = 0; i < addresses.length(); i++) {
                candidates.put(new JSONObject().put("type", "host").put("ip", addresses.getString(i)).put("port", port));
            }
            InetSocketAddress mapped = stun(stunHost, stunPort, port);
            if (mapped != null) {
                candidates.put(new JSONObject().put("type", "srflx").put("ip", mapped.getAddress().getHostAddress()).put("port", mapped.getPort()));
            }
            tunnel.diag("candidates " + candidates.length() + " srflx=" + mapped);
            tunnel.events.onSignal(new JSONObject().put("type", "candidates").put("sessionId", tunnel.sessionId)
                    .put("candidates", candidates).toString());
            tunnel.state("CONNECTING", "");
            tunnel.listener.setSoTimeout(15000);
            while (tunnel.peer == null) {
                Socket socket = tunnel.listener.accept();
                socket.setSoTimeout(5000);
                String hello = readLine(socket.getInputStream());
                if (("MIRROR " + tunnel.sessionId).equals(hello)) {
                    socket.setSoTimeout(0);
                    tunnel.peer = socket;
                } else {
                    quiet(socket);
                }
            }
            tunnel.state("CONNECTED", "");
            if (tunnel.sourcePort != 0) forward(tunnel);
            long reported = 0;
            while (!tunnel.closed) {
                long total = tunnel.sourceBytes.get() + tunnel.proxyBytes.get();
                if (total != reported) tunnel.events.onStats(tunnel.sourceBytes.get(), tunnel.proxyBytes.get());
                reported = total;
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            tunnel.fail("QUIC_HANDSHAKE_FAILED");
        }
    }

    private static synchronized void forward(Tunnel tunnel) {
        if (tunnel.source != null) return;
        try {
            tunnel.source = new Socket("127.0.0.1", tunnel.sourcePort);
        } catch (IOException e) {
            tunnel.fail("SOURCE_UNAVAILABLE");
            return;
        }
        tunnel.state("FORWARDING", "");
        thread("tunnel-up", () -> pipe(tunnel, tunnel.peer, tunnel.source, tunnel.proxyBytes));
        thread("tunnel-down", () -> pipe(tunnel, tunnel.source, tunnel.peer, tunnel.sourceBytes));
    }

    private static void pipe(Tunnel tunnel, Socket from, Socket to, AtomicLong count) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                count.addAndGet(n);
            }
        } catch (IOException e) {
            tunnel.diag("pipe " + e);
        }
        tunnel.fail(from == tunnel.peer ? "PEER_CLOSED" : "SOURCE_CLOSED");
    }

    /** One line, read byte by byte so that nothing after it is taken from the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0 || line.length() > 200) return null;
            line.append((char) c);
        }
        return line.toString();
    }

    /** A STUN binding request (RFC 5389) from UDP port localPort; its XOR-MAPPED-ADDRESS, or null. */
    private static InetSocketAddress stun(String host, int port, int localPort) {
        try (DatagramSocket socket = new DatagramSocket(localPort, InetAddress.getByName("127.0.0.1"))) {
            byte[] id = new byte[12];
            new SecureRandom().nextBytes(id);
            ByteBuffer request = ByteBuffer.allocate(20).putShort((short) 1).putShort((short) 0).putInt(0x2112A442).put(id);
            socket.setSoTimeout(1000);
            socket.send(new DatagramPacket(request.array(), 20, Loopback.check("mirror tunnel", host), port));
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            socket.receive(answer);
            ByteBuffer in = ByteBuffer.wrap(answer.getData(), 0, answer.getLength());
            if (in.getShort() != 0x0101) return null;
            int end = 20 + in.getShort();
            in.position(20);
            while (in.position() + 4 <= end) {
                int type = in.getShort() & 0xffff;
                int length = in.getShort() & 0xffff;
                int next = in.position() + ((length + 3) & ~3);
                if (type == 0x0020 && length == 8) {
                    in.get();
                    in.get();
                    int mappedPort = (in.getShort() & 0xffff) ^ 0x2112;
                    byte[] address = ByteBuffer.allocate(4).putInt(in.getInt() ^ 0x2112A442).array();
                    return new InetSocketAddress(InetAddress.getByAddress(address), mappedPort);
                }
                in.position(next);
            }
        } catch (Exception ignored) {
            // no STUN answer: host candidates only
        }
        return null;
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void quiet(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }
}
