// Stand-in for libcast_core.so, the native (Rust) cast engine behind PrilaNexEngineNative: a
// Robolectric shadow of its natives, so it runs wherever the app runs under Robolectric
// (registered in src/test/resources/robolectric.properties). It carries what the app pushes to the
// TV receiver's negotiated ports: video and audio frames over TCP (or UDP datagrams when the
// transport is "udp"), control messages as text lines over TCP both ways, and it counts what it
// sent. Frame record: 'V' or 'A', flags (1 = key frame, or the audio packet type), pts (8 bytes),
// total length (4), offset of this piece (4), then the bytes (UDP sends pieces of up to 60000).
// It reaches only a loopback TV address (standin.Loopback) and prints any other it refuses.
package tv.huan.mobile.xiaoyou.cast.mirror.direct;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import standin.Loopback;

@Implements(PrilaNexEngineNative.class)
public class ShadowPrilaNexEngineNative {
    private static final String TAG = "cast_core";
    private static final int CORE_VERSION = 1;
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();

    @RealObject
    private PrilaNexEngineNative realObject;

    /** One engine: the media links to the TV and what went over them. */
    static final class Engine implements Closeable {
        final String ip;
        final boolean udp;
        Socket videoTcp;
        Socket audioTcp;
        DatagramSocket datagrams;
        final int videoPort;
        final int audioPort;
        final AtomicLong queueFullDrops = new AtomicLong();
        final AtomicLong sentVideoBytes = new AtomicLong();
        final AtomicLong sentVideoFrames = new AtomicLong();

        Engine(String ip, int videoPort, int audioPort, String transport) throws IOException {
            this.ip = ip;
            this.videoPort = videoPort;
            this.audioPort = audioPort;
            this.udp = "udp".equalsIgnoreCase(transport);
            if (udp) {
                Loopback.check(TAG, ip);
                datagrams = new DatagramSocket();
            } else {
                videoTcp = connect(ip, videoPort);
                audioTcp = connect(ip, audioPort);
            }
        }

        synchronized boolean send(char kind, int flags, long pts, ByteBuffer buffer, int offset, int size) {
            byte[] data = new byte[size];
            ByteBuffer view = buffer.duplicate();
            view.position(offset);
            view.get(data);
            try {
                if (udp) {
                    int port = kind == 'V' ? videoPort : audioPort;
                    for (int at = 0; at == 0 || at < size; at += 60000) {
                        int n = Math.min(60000, size - at);
                        byte[] packet = record(kind, flags, pts, size, at, data, n);
                        datagrams.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(ip), port));
                    }
                } else {
                    OutputStream out = (kind == 'V' ? videoTcp : audioTcp).getOutputStream();
                    out.write(record(kind, flags, pts, size, 0, data, size));
                    out.flush();
                }
                return true;
            } catch (IOException e) {
                Log.w(TAG, "send " + kind + " failed: " + e.getMessage());
                if (kind == 'V') queueFullDrops.incrementAndGet();
                return false;
            }
        }

        private static byte[] record(char kind, int flags, long pts, int total, int offset, byte[] data, int n) {
            return ByteBuffer.allocate(18 + n).put((byte) kind).put((byte) flags).putLong(pts)
                    .putInt(total).putInt(offset).put(data, offset, n).array();
        }

        @Override
        public void close() {
            closeQuietly(videoTcp);
            closeQuietly(audioTcp);
            closeQuietly(datagrams);
        }
    }

    /** The control link: text lines both ways, each line from the TV handed to the app. */
    static final class Control implements Closeable {
        volatile Socket socket;
        /** Lines sent before the link is up go out once it is. */
        private final java.util.List<String> pending = new java.util.ArrayList<>();

        synchronized void connected(Socket s) {
            socket = s;
            for (String line : pending) send(line);
            pending.clear();
        }

        synchronized void send(String line) {
            Socket s = socket;
            if (s == null) {
                pending.add(line);
                return;
            }
            try {
                OutputStream out = s.getOutputStream();
                out.write((line.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                Log.w(TAG, "control send failed: " + e.getMessage());
            }
        }

        @Override
        public void close() {
            closeQuietly(socket);
            socket = null;
        }
    }

    @Implementation
    protected long nativeInit(String ip, int videoPort, int audioPort, String transport) {
        try {
            return register(new Engine(ip, videoPort, audioPort, transport));
        } catch (IOException e) {
            Log.e(TAG, "engine init failed: " + e.getMessage());
            return 0;
        }
    }

    @Implementation
    protected long nativeInitControl() {
        return register(new Control());
    }

    @Implementation
    protected void nativeStartControlClient(long controlPtr, String ip, int port) {
        Control control = (Control) HANDLES.get(controlPtr);
        PrilaNexEngineNative owner = realObject;
        Thread reader = new Thread(() -> {
            try {
                Socket s = connect(ip, port);
                control.connected(s);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    owner.onControlMessageNative(line);
                }
            } catch (IOException e) {
                if (control.socket != null) Log.w(TAG, "control link ended: " + e.getMessage());
            }
        }, "cast_core-control");
        reader.setDaemon(true);
        reader.start();
    }

    @Implementation
    protected void nativeSendControlMessage(long controlPtr, String msg) {
        Control control = (Control) HANDLES.get(controlPtr);
        if (control != null) control.send(msg);
    }

    @Implementation
    protected void nativeSetQualityTier(long controlPtr, int tier) {
        nativeSendControlMessage(controlPtr, "ENGINE_TIER|tier=" + tier);
    }

    @Implementation
    protected void nativeSetMaxQualityTier(long controlPtr, int tier) {
        nativeSendControlMessage(controlPtr, "ENGINE_MAX_TIER|tier=" + tier);
    }

    @Implementation
    protected void nativeSetAbrEnabled(long controlPtr, boolean enabled) {
        nativeSendControlMessage(controlPtr, "ENGINE_ABR|enabled=" + enabled);
    }

    @Implementation
    protected void nativeReportEncoderMetrics(long controlPtr, double fps, double bitrate, double latency) {
        nativeSendControlMessage(controlPtr, "ENCODER_METRICS|fps=" + fps + "|bitrateMbps=" + bitrate + "|queueMs=" + latency);
    }

    @Implementation
    protected void nativeReleaseControl(long controlPtr) {
        release(controlPtr);
    }

    /** The two ints are the frame's offset and size in the buffer. */
    @Implementation
    protected boolean nativePushVideoFrame(long enginePtr, ByteBuffer buffer, int offset, int size, boolean isKeyFrame, long ts) {
        Engine engine = (Engine) HANDLES.get(enginePtr);
        if (engine == null || !engine.send('V', isKeyFrame ? 1 : 0, ts, buffer, offset, size)) return false;
        engine.sentVideoFrames.incrementAndGet();
        engine.sentVideoBytes.addAndGet(size);
        return true;
    }

    /** The three ints are the packet's offset, size and type (1 frame, 3 codec config). */
    @Implementation
    protected boolean nativePushAudioFrame(long enginePtr, ByteBuffer buffer, int offset, int size, int type, long ts) {
        Engine engine = (Engine) HANDLES.get(enginePtr);
        return engine != null && engine.send('A', type, ts, buffer, offset, size);
    }

    @Implementation
    protected void nativeRelease(long enginePtr) {
        release(enginePtr);
    }

    @Implementation
    protected void nativeSetVideoBitrate(long enginePtr, int bitrate) {
    }

    @Implementation
    protected void nativeClearVideoQueue(long enginePtr) {
    }

    @Implementation
    protected long nativeGetQueueFullDropCount(long enginePtr) {
        Engine engine = (Engine) HANDLES.get(enginePtr);
        return engine != null ? engine.queueFullDrops.get() : 0;
    }

    @Implementation
    protected long nativeGetStaleDropCount(long enginePtr) {
        return 0;
    }

    @Implementation
    protected long nativeGetSentVideoBytes(long enginePtr) {
        Engine engine = (Engine) HANDLES.get(enginePtr);
        return engine != null ? engine.sentVideoBytes.get() : 0;
    }

    @Implementation
    protected long nativeGetSentVideoFrames(long enginePtr) {
        Engine engine = (Engine) HANDLES.get(enginePtr);
        return engine != null ? engine.sentVideoFrames.get() : 0;
    }

    @Implementation
    protected static int nativeGetCoreVersion() {
        return CORE_VERSION;
    }

    private static long register(Object handle) {
        long id = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(id, handle);
        return id;
    }

    private static void release(long id) {
        Object handle = HANDLES.remove(id);
        if (handle instanceof Closeable) closeQuietly((Closeable) handle);
    }

    private static Socket connect(String ip, int port) throws IOException {
        Socket s = new Socket();
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(Loopback.check(TAG, ip), port), 3000);
        return s;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
