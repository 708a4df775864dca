/*
 * sendRequest, under lock, stores the handler and, only while no server exists, binds a
 * ServerSocket to localIp's address and starts a daemon thread running serve on it; later calls
 * just swap the handler. serve takes one connection at a time through handle, which parses the
 * request, answers it, then calls the current handler. close shuts the socket, which ends serve's
 * loop, and clears server so the next sendRequest binds a new one.
 */
package dlna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * The phone-side UPnP event callback server: a small HTTP server on the LAN address that takes the
 * renderers' NOTIFY requests and hands their headers and body to the handler of the last
 * sendRequest. Started by the first sendRequest, stopped by close; errors go to onError.
 */
public final class ErrorCallback implements DlnaRequestClient {
    /**
     * Called only when a new server is being bound; a null result aborts the start with an
     * IOException.
     */
    public final Function0<String> localIp;
    public final int port;
    public final Function2<String, Throwable, Unit> onError;
    public final Object lock = new Object();
    public ServerSocket server;
    /**
     * Written under lock by sendRequest but read without it on the serve thread, so volatile makes
     * the newest handler visible there.
     */
    public volatile Function2<Map, String, Unit> handler;

    public ErrorCallback(Function0<String> localIp, Integer port, Function2<String, Throwable, Unit> onError) {
        this.localIp = localIp;
        this.port = port;
        this.onError = onError;
    }

    // Mask bit 1 takes the address from LocalIpResolver, bit 2 any free port.
    public ErrorCallback(Function0<String> localIp, Integer port, Function2 onError, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? LocalIpResolver.INSTANCE::localIpAddress : localIp, (mask & 2) != 0 ? 0 : port, onError);
    }

    /** Starts the server if needed, keeps the handler and returns the callback URL. */
    @Override
    public String sendRequest(Function2<Map, String, Unit> request) throws IOException {
        synchronized (lock) {
            handler = request;
            if (server == null) {
                String host = localIp.invoke();
                if (host == null) {
                    throw new IOException("no local IPv4 address for the event callback server");
                }
                ServerSocket socket = new ServerSocket(port, 16, InetAddress.getByName(host));
                // The thread holds this socket, not the field, so it stops once this socket
                // closes; as a daemon it does not keep the process alive.
                Thread thread = new Thread(() -> serve(socket), "dlna-event-callback");
                thread.setDaemon(true);
                thread.start();
                server = socket;
            }
            return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/";
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            if (server != null) {
                server.close();
                server = null;
            }
        }
    }

    public final void serve(ServerSocket socket) {
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                // A five-second read timeout stops a stalled sender from blocking the single
                // accept loop.
                connection.setSoTimeout(5000);
                handle(connection);
            } catch (Throwable error) {
                if (!socket.isClosed()) {
                    onError.invoke("dlna event callback", error);
                }
            }
        }
    }

    /** One request: a NOTIFY is answered 200 and passed on; any other method gets 405. */
    public final void handle(Socket connection) throws IOException {
        InputStream in = connection.getInputStream();
        String requestLine = readLine(in);
        Map<String, String> headers = new LinkedHashMap<>();
        // Header lines run until the first empty line; a repeated name keeps its last value, and a
        // line with no colon or a leading colon is dropped.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        int length = 0;
        // Names keep their sent case, so the match is case-insensitive; without Content-Length the
        // body is empty and nothing more is read.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(header.getValue());
            }
        }
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IOException("body ended early");
            }
            read += n;
        }
        boolean notify = requestLine.startsWith("NOTIFY ");
        OutputStream out = connection.getOutputStream();
        // The reply goes out before the handler runs, so the renderer gets its status even if the
        // handler is slow or throws; a throw reaches onError through serve.
        out.write(((notify ? "HTTP/1.1 200 OK" : "HTTP/1.1 405 Method Not Allowed")
                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        // Read once so the null check and the call see the same handler despite a concurrent
        // sendRequest.
        Function2<Map, String, Unit> current = handler;
        if (notify && current != null) {
            current.invoke(headers, new String(body, StandardCharsets.UTF_8));
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("request ended early");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }
}
