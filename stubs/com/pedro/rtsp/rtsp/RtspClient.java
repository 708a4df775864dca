// Stand-in for RootEncoder's RtspClient (com.pedro, not served by any registry): publishes a
// stream to an RTSP server as a pushing client does. Once the video parameter sets are known it
// sends ANNOUNCE (SDP with sprop-parameter-sets), SETUP per track and RECORD, then each encoded
// frame as RTP: interleaved on the RTSP connection (Protocol.TCP) or in datagrams to the ports the
// server answers (Protocol.UDP). Frames before RECORD count as dropped. A server that is not a
// loopback address is refused (standin.Loopback), as a failed connection.
package com.pedro.rtsp.rtsp;

import android.media.MediaCodec;

import com.pedro.common.AudioCodec;
import com.pedro.common.ConnectChecker;
import com.pedro.common.VideoCodec;
import com.pedro.common.socket.base.SocketType;
import com.pedro.rtsp.rtsp.commands.CommandsManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import standin.Loopback;

public class RtspClient {
    public volatile boolean logs;
    public volatile Protocol protocol = Protocol.TCP;
    public volatile int reTries;
    public volatile int socketTimeoutMs = 5000;
    public volatile SocketType socketType = SocketType.JAVA;
    public final AtomicLong sentVideoFrames = new AtomicLong();
    public final AtomicLong sentAudioFrames = new AtomicLong();
    public final AtomicLong droppedVideoFrames = new AtomicLong();
    public final AtomicLong droppedAudioFrames = new AtomicLong();

    private final ConnectChecker connectChecker;
    private final CommandsManager commands = new CommandsManager();
    private volatile Thread thread;
    private volatile Socket socket;
    private volatile boolean recording;
    private DatagramSocket udp;
    private InetSocketAddress[] udpTargets = new InetSocketAddress[2];
    private int cseq;
    private String session;
    private int videoSeq;
    private int audioSeq;

    public RtspClient(ConnectChecker connectChecker) {
        this.connectChecker = connectChecker;
    }

    public void setVideoInfo(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) { commands.setVideoInfo(sps, pps, vps); }

    public void setAudioInfo(int sampleRate, boolean isStereo) { commands.setAudioInfo(sampleRate, isStereo); }

    /**
     * The codec is ignored, so the SDP always announces H264 video and MPEG4-GENERIC audio, unlike
     * RootEncoder's client, which announces the codec set here.
     */
    public void setVideoCodec(VideoCodec codec) { }

    public void setAudioCodec(AudioCodec codec) { }

    public void connect(String url) {
        connectChecker.onConnectionStarted(url);
        Thread t = new Thread(() -> run(url), "StandInRtspClient");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    private void run(String url) {
        // Unlike RootEncoder, where the app calls reConnect after a failure, this loop retries on
        // its own, one second apart, until attempt reaches reTries. With reTries 0 the first
        // failure goes straight to onConnectionFailed; with reTries 2 there are at most three
        // attempts.
        for (int attempt = 0; thread == Thread.currentThread(); attempt++) {
            try {
                while (commands.getSps() == null) {
                    if (thread != Thread.currentThread()) return;
                    Thread.sleep(20);
                }
                publish(URI.create(url));
                connectChecker.onConnectionSuccess();
                return;
            } catch (InterruptedException e) {
                return;
            } catch (IOException | RuntimeException e) {
                close();
                if (thread != Thread.currentThread()) return;
                if (attempt >= reTries) {
                    connectChecker.onConnectionFailed(String.valueOf(e.getMessage()));
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void publish(URI uri) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(Loopback.check("rtsp", uri.getHost()), uri.getPort() < 0 ? 554 : uri.getPort()), socketTimeoutMs);
        s.setSoTimeout(socketTimeoutMs);
        socket = s;
        String base = uri.toString();
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        boolean audio = commands.getSampleRate() > 0;
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Unnamed\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n")
                .append("m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n")
                .append("a=fmtp:96 packetization-mode=1;sprop-parameter-sets=").append(commands.getSps()).append(',').append(commands.getPps()).append("\r\n")
                .append("a=control:streamid=0\r\n");
        if (audio) {
            sdp.append("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/").append(commands.getSampleRate()).append('/').append(commands.isStereo() ? 2 : 1)
                    .append("\r\na=control:streamid=1\r\n");
        }
        request(in, "ANNOUNCE", base, "Content-Type: application/sdp\r\n", sdp.toString());
        if (protocol == Protocol.UDP) udp = new DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"));
        for (int track = 0; track < (audio ? 2 : 1); track++) {
            String transport = protocol == Protocol.TCP
                    ? "RTP/AVP/TCP;unicast;interleaved=" + (2 * track) + "-" + (2 * track + 1) + ";mode=record"
                    : "RTP/AVP;unicast;client_port=" + udp.getLocalPort() + "-" + (udp.getLocalPort() + 1) + ";mode=record";
            String reply = request(in, "SETUP", base + "/streamid=" + track, "Transport: " + transport + "\r\n", null);
            if (protocol == Protocol.UDP) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("server_port=(\\d+)").matcher(reply);
                if (!m.find()) throw new IOException("no server_port in SETUP reply");
                udpTargets[track] = new InetSocketAddress(uri.getHost(), Integer.parseInt(m.group(1)));
            }
        }
        request(in, "RECORD", base, "Range: npt=0.000-\r\n", null);
        recording = true;
    }

    /** Sends one request and reads its reply; the reply's headers, or an IOException unless 200. */
    private String request(BufferedReader in, String method, String url, String headers, String body) throws IOException {
        StringBuilder req = new StringBuilder(method).append(' ').append(url).append(" RTSP/1.0\r\nCSeq: ").append(++cseq).append("\r\n").append(headers);
        if (session != null) req.append("Session: ").append(session).append("\r\n");
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) req.append("Content-Length: ").append(content.length).append("\r\n");
        req.append("\r\n");
        synchronized (this) {
            OutputStream out = socket.getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
        }
        if (logs) System.out.println("[rtsp] > " + method + " " + url);
        String status = in.readLine();
        if (status == null) throw new IOException("connection closed by server");
        StringBuilder reply = new StringBuilder(status).append('\n');
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
            reply.append(line).append('\n');
            if (line.regionMatches(true, 0, "Session:", 0, 8)) session = line.substring(8).trim().split(";")[0];
        }
        if (logs) System.out.println("[rtsp] < " + status);
        if (!status.contains(" 200 ")) throw new IOException(method + ": " + status);
        return reply.toString();
    }

    public void sendVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!recording) {
            droppedVideoFrames.incrementAndGet();
            return;
        }
        if (send(0, 96, videoSeq++, info.presentationTimeUs * 90 / 1000, buffer, 4)) sentVideoFrames.incrementAndGet();
        else droppedVideoFrames.incrementAndGet();
    }

    public void sendAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!recording) {
            droppedAudioFrames.incrementAndGet();
            return;
        }
        long clock = Math.max(1, commands.getSampleRate());
        if (send(1, 97, audioSeq++, info.presentationTimeUs * clock / 1_000_000L, buffer, 0)) sentAudioFrames.incrementAndGet();
        else droppedAudioFrames.incrementAndGet();
    }

    /** One RTP packet per frame (the stand-in server needs no fragmentation rules), cut at 60000 bytes. */
    private boolean send(int track, int payloadType, int seq, long timestamp, ByteBuffer frame, int skip) {
        ByteBuffer data = frame.duplicate();
        data.position(Math.min(data.limit(), data.position() + skip));
        int length = Math.min(data.remaining(), 60000);
        byte[] packet = new byte[12 + length];
        ByteBuffer.wrap(packet).put((byte) 0x80).put((byte) (0x80 | payloadType)).putShort((short) seq).putInt((int) timestamp).putInt(0x12345678 + track);
        data.get(packet, 12, length);
        try {
            if (protocol == Protocol.UDP) {
                udp.send(new DatagramPacket(packet, packet.length, udpTargets[track]));
                return true;
            }
            synchronized (this) {
                OutputStream out = socket.getOutputStream();
                out.write(new byte[]{'$', (byte) (2 * track), (byte) (packet.length >> 8), (byte) packet.length});
                out.write(packet);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            if (recording) {
                recording = false;
                connectChecker.onConnectionFailed(String.valueOf(e.getMessage()));
            }
            return false;
        }
    }

    public void disconnect() {
        Thread t = thread;
        thread = null;
        if (t != null) t.interrupt();
        if (recording && socket != null) {
            try {
                synchronized (this) {
                    // TEARDOWN goes to a fixed URL and its reply is never read, unlike
                    // RootEncoder's client, which addresses it to the stream's own URL.
                    socket.getOutputStream().write(("TEARDOWN rtsp://stream RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
            }
        }
        boolean was = socket != null;
        close();
        if (was) connectChecker.onDisconnect();
    }

    private void close() {
        recording = false;
        Socket s = socket;
        socket = null;
        session = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        if (udp != null) udp.close();
        udp = null;
    }
}
