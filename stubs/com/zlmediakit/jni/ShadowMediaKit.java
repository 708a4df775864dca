// Stand-in for the native ZLMediaKit media server (libzlmediakit_jni.so, not here): a Robolectric
// shadow that gives tv.huan.mobile.xiaoyou.cast.jni.MediaKit's native methods their work.
// startApp(dir) reads dir/zlmediakit.ini ([http] port, [rtsp] port; the settings
// -Dzlmediakit.http.port / -Dzlmediakit.rtsp.port replace them, 0 = any free port) and serves on
// 127.0.0.1 only, and writes the ports it serves on back into the ini (as the server dumps its config):
// - HTTP: each /index/api/<name> request goes to the installed web-API interceptor as
//   (requestId, path, {"url","query","body_json"}); its answer {"action":"override","response":R}
//   is sent as R, {"action":"pass"} is answered by the server's own API (getMediaList,
//   getMediaPlayerList: the RTSP players of a stream).
// - RTSP: a client that ANNOUNCEs, SETUPs and RECORDs app/stream registers rtsp/<vhost>/app/stream
//   with its first media packet (interleaved or UDP) and unregisters when it leaves; PLAY of a
//   registered stream counts as a player and gets the stream's packets, interleaved (video on
//   channel 0, audio on 2); DESCRIBE answers the publisher's SDP.
// Registered by src/test/resources/robolectric.properties (shadows=).
package com.zlmediakit.jni;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tv.huan.mobile.xiaoyou.cast.jni.MediaKit;

@Implements(value = MediaKit.class, isInAndroidSdk = false)
public class ShadowMediaKit {
    private static final String DEFAULT_VHOST = "__defaultVhost__";
    private static final Map<String, CompletableFuture<String>> answers = new ConcurrentHashMap<>();
    private static final Set<String> registered = ConcurrentHashMap.newKeySet();
    private static final Map<String, AtomicInteger> players = new ConcurrentHashMap<>();
    private static final Map<String, Set<OutputStream>> playerStreams = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> sdps = new ConcurrentHashMap<>();
    private static final AtomicInteger requestIds = new AtomicInteger();
    private static volatile MediaKit.WebApiInterceptor interceptor;
    private static volatile MediaKit.MediaSourceListener sourceListener;
    private static HttpServer http;
    private static ServerSocket rtsp;

    @Implementation
    protected static void setMediaSourceListener(MediaKit.MediaSourceListener listener) { sourceListener = listener; }

    @Implementation
    protected static void setLogListener(MediaKit.LogListener listener) { }

    @Implementation
    protected static void setWebApiInterceptor(MediaKit.WebApiInterceptor webApiInterceptor) { interceptor = webApiInterceptor; }

    @Implementation
    protected static synchronized boolean startApp(String path) {
        if (http != null) {
            dumpPorts(path);
            return false;
        }
        try {
            String ini = new String(Files.readAllBytes(new File(path, "zlmediakit.ini").toPath()), StandardCharsets.UTF_8);
            int httpPort = Integer.getInteger("zlmediakit.http.port", iniPort(ini, "http"));
            int rtspPort = Integer.getInteger("zlmediakit.rtsp.port", iniPort(ini, "rtsp"));
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            rtsp = new ServerSocket(rtspPort, 50, loopback);
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
            http.createContext("/", ShadowMediaKit::serveHttp);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            Thread accept = new Thread(ShadowMediaKit::acceptRtsp, "zlm-rtsp");
            accept.setDaemon(true);
            accept.start();
            System.out.println("[zlm] http 127.0.0.1:" + http.getAddress().getPort() + " rtsp 127.0.0.1:" + rtsp.getLocalPort());
            dumpPorts(path);
            return true;
        } catch (IOException | RuntimeException e) {
            System.out.println("[zlm] start failed: " + e);
            return false;
        }
    }

    @Implementation
    protected static boolean isMediaSourceRegistered(String schema, String vhost, String app, String stream) {
        return registered.contains(key(schema, vhost, app, stream));
    }

    @Implementation
    protected static void onWebApiInterceptResponse(String requestId, String response) {
        CompletableFuture<String> answer = answers.get(requestId);
        if (answer != null) answer.complete(response);
    }

    private static String streamKeyOf(String url) {
        String[] segments = URI.create(url).getPath().split("/");
        return key("rtsp", "", segments[1], segments[2]);
    }

    /** Writes the ports it serves on back into path/zlmediakit.ini, as the server dumps its running config. */
    private static void dumpPorts(String path) {
        try {
            File file = new File(path, "zlmediakit.ini");
            StringBuilder out = new StringBuilder();
            String current = "";
            // Only the port= lines under [http] and [rtsp] are rewritten and every other line is
            // copied as it is, whereas ZLMediaKit writes its whole running config back, defaults
            // included.
            for (String raw : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n", -1)) {
                String line = raw.trim();
                if (line.startsWith("[") && line.endsWith("]")) current = line.substring(1, line.length() - 1);
                else if (line.startsWith("port=") && current.equals("http")) raw = "port=" + http.getAddress().getPort();
                else if (line.startsWith("port=") && current.equals("rtsp")) raw = "port=" + rtsp.getLocalPort();
                out.append(out.length() > 0 ? "\n" : "").append(raw);
            }
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.out.println("[zlm] config dump failed: " + e);
        }
    }

    private static int iniPort(String ini, String section) {
        String current = "";
        for (String raw : ini.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("[") && line.endsWith("]")) current = line.substring(1, line.length() - 1);
            else if (current.equals(section) && line.startsWith("port=")) return Integer.parseInt(line.substring(5).trim());
        }
        throw new IllegalArgumentException("zlmediakit.ini has no [" + section + "] port");
    }

    private static String key(String schema, String vhost, String app, String stream) {
        return schema + "/" + (vhost == null || vhost.isEmpty() ? DEFAULT_VHOST : vhost) + "/" + app + "/" + stream;
    }

    // ---- HTTP API ----

    private static void serveHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        int status = 200;
        try {
            JSONObject query = new JSONObject();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject request = new JSONObject().put("url", path).put("query", query);
            if (body.startsWith("{")) request.put("body_json", new JSONObject(body));
            reply = answer(path, query, request);
            if (reply == null) {
                status = 404;
                reply = new JSONObject().put("code", -404).put("msg", "no such api: " + path).toString();
            }
        } catch (Exception e) {
            reply = "{\"code\":-400,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The interceptor's answer, or the server's own for a passed or unintercepted request. */
    private static String answer(String path, JSONObject query, JSONObject request) throws Exception {
        MediaKit.WebApiInterceptor hook = interceptor;
        if (!path.startsWith("/index/api/")) return null;
        if (hook != null) {
            String requestId = String.valueOf(requestIds.incrementAndGet());
            CompletableFuture<String> answer = new CompletableFuture<>();
            answers.put(requestId, answer);
            try {
                hook.onWebApiInterceptRequest(requestId, path, request.toString());
                JSONObject action = new JSONObject(answer.get(30, TimeUnit.SECONDS));
                if ("override".equals(action.optString("action"))) return action.get("response").toString();
            } finally {
                answers.remove(requestId);
            }
        }
        JSONObject params = request.optJSONObject("body_json") != null ? request.getJSONObject("body_json") : query;
        switch (path) {
            case "/index/api/getMediaList": {
                JSONArray list = new JSONArray();
                for (String k : registered) {
                    String[] p = k.split("/", 4);
                    // Each entry holds only schema, vhost, app and stream, whereas ZLMediaKit's
                    // getMediaList also reports reader counts, origin and tracks for each source.
                    list.put(new JSONObject().put("schema", p[0]).put("vhost", p[1]).put("app", p[2]).put("stream", p[3]));
                }
                return new JSONObject().put("code", 0).put("data", list).toString();
            }
            case "/index/api/getMediaPlayerList": {
                String k = key(params.optString("schema", "rtsp"), params.optString("vhost"), params.optString("app"), params.optString("stream"));
                if (!registered.contains(k)) return new JSONObject().put("code", -500).put("msg", "can not find the source stream").toString();
                JSONArray list = new JSONArray();
                int count = players.containsKey(k) ? players.get(k).get() : 0;
                // A player entry here holds only the schema, whereas ZLMediaKit lists each player
                // with its addresses and ports.
                for (int i = 0; i < count; i++) list.put(new JSONObject().put("schema", "rtsp"));
                return new JSONObject().put("code", 0).put("data", list).toString();
            }
            default:
                return null;
        }
    }

    // ---- RTSP ----

    private static void acceptRtsp() {
        while (true) {
            try {
                Socket client = rtsp.accept();
                Thread session = new Thread(() -> rtspSession(client), "zlm-rtsp-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void rtspSession(Socket client) {
        String streamKey = null;
        String playing = null;
        OutputStream player = null;
        boolean recording = false;
        DatagramSocket udp = null;
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int first = in.read();
                if (first < 0) return;
                if (first == '$') {
                    int channel = in.readUnsignedByte();
                    byte[] packet = new byte[in.readUnsignedShort()];
                    in.readFully(packet);
                    // Only the rtsp schema is registered, whereas ZLMediaKit by default also
                    // registers the stream under its other enabled protocols, such as rtmp and
                    // hls, each with its own change event.
                    if (recording) streamKey = register(streamKey);
                    if (recording) relay(streamKey, channel, packet);
                    continue;
                }
                String requestLine = (char) first + readLine(in);
                String cseq = "0";
                int length = 0;
                String transport = "";
                for (String line; !(line = readLine(in)).isEmpty(); ) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("cseq:")) cseq = line.substring(5).trim();
                    else if (lower.startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                    else if (lower.startsWith("transport:")) transport = line.substring(10).trim();
                }
                byte[] body = new byte[length];
                in.readFully(body);
                String[] parts = requestLine.split(" ");
                String method = parts[0];
                String extra = "";
                if (method.equals("ANNOUNCE") || method.equals("PLAY") || method.equals("DESCRIBE")) {
                    String[] segments = URI.create(parts[1]).getPath().split("/");
                    if (segments.length < 3) {
                        out.write(("RTSP/1.0 404 Stream Not Found\r\nCSeq: " + cseq + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        continue;
                    }
                    String k = key("rtsp", "", segments[1], segments[2]);
                    if (method.equals("ANNOUNCE")) {
                        streamKey = k;
                        sdps.put(k, body);
                    } else if (!registered.contains(k)) {
                        out.write(("RTSP/1.0 404 Stream Not Found\r\nCSeq: " + cseq + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        continue;
                    } else if (method.equals("PLAY") && playing == null) {
                        playing = k;
                        players.computeIfAbsent(k, x -> new AtomicInteger()).incrementAndGet();
                        playerStreams.computeIfAbsent(k, x -> ConcurrentHashMap.newKeySet()).add(player = out);
                    } else if (method.equals("DESCRIBE")) {
                        extra = "Content-Type: application/sdp\r\nContent-Length: " + sdps.getOrDefault(k, new byte[0]).length + "\r\n";
                    }
                } else if (method.equals("SETUP")) {
                    if (transport.contains("client_port") && udp == null) {
                        udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
                        DatagramSocket receiver = udp;
                        String k = streamKey;
                        Thread t = new Thread(() -> receiveUdp(receiver, k), "zlm-rtp-udp");
                        t.setDaemon(true);
                        t.start();
                    }
                    // One socket takes both tracks, and its port+1 is named here but never bound,
                    // whereas ZLMediaKit opens an RTP and RTCP port pair for each track.
                    extra = "Transport: " + transport + (udp != null ? ";server_port=" + udp.getLocalPort() + "-" + (udp.getLocalPort() + 1) : "") + "\r\nSession: 1\r\n";
                } else if (method.equals("RECORD")) {
                    recording = streamKey != null;
                    extra = "Session: 1\r\n";
                } else if (method.equals("TEARDOWN")) {
                    out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                synchronized (out) {
                    // Methods with no case here, OPTIONS among them, get a bare 200, whereas
                    // ZLMediaKit answers OPTIONS with a Public list of its methods.
                    out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + extra + "\r\n").getBytes(StandardCharsets.UTF_8));
                    if (method.equals("DESCRIBE")) out.write(sdps.getOrDefault(streamKeyOf(parts[1]), new byte[0]));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client left
        } finally {
            if (udp != null) synchronized (udp) { udp.close(); }
            if (playing != null) playerStreams.get(playing).remove(player);
            if (playing != null) players.get(playing).decrementAndGet();
            if (recording && streamKey != null && registered.remove(streamKey)) changed(false, streamKey);
        }
    }

    private static void receiveUdp(DatagramSocket socket, String streamKey) {
        try {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            while (true) {
                socket.receive(packet);
                synchronized (socket) {
                    // A packet that came in as the session ended does not register the stream again.
                    if (socket.isClosed()) return;
                    register(streamKey);
                }
                // Both tracks come to one port: the payload type tells video (96, channel 0) from audio.
                relay(streamKey, (packet.getData()[1] & 0x7f) == 96 ? 0 : 2, java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
            }
        } catch (IOException ignored) {
            // the session ended first
        }
    }

    /** A packet pushed to a stream (interleaved or by UDP) goes on to its RTSP players, interleaved. */
    private static void relay(String streamKey, int channel, byte[] packet) {
        // Packets keep the publisher's interleaved channel, or 0 and 2 after UDP, whatever
        // channels the player asked for in SETUP, whereas ZLMediaKit sends on each player's own
        // channels.
        for (OutputStream player : playerStreams.getOrDefault(streamKey, Set.of())) {
            try {
                synchronized (player) {
                    player.write(new byte[]{'$', (byte) channel, (byte) (packet.length >> 8), (byte) packet.length});
                    player.write(packet);
                }
            } catch (IOException ignored) {
                // that player left
            }
        }
    }

    private static String register(String streamKey) {
        if (streamKey != null && registered.add(streamKey)) changed(true, streamKey);
        return streamKey;
    }

    private static void changed(boolean isRegister, String streamKey) {
        System.out.println("[zlm] " + (isRegister ? "registered " : "unregistered ") + streamKey);
        MediaKit.MediaSourceListener listener = sourceListener;
        if (listener != null) listener.onMediaChanged(isRegister, streamKey);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
