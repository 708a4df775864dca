/*
 * Runs a small blocking HTTP server for one mirror session. bind must come first, since it stores
 * the MediaSource and opens the listening socket; start then spawns an accept thread that gives
 * each connection its own daemon thread, and close stops them. Each connection carries one
 * request, answered with the playlist, a numbered segment or the endless live stream. Bodies go
 * out through write, which updates the atomic counters the getters return.
 */
package dc

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * A mirror session's HTTP endpoint on the phone's LAN address: serves the bound output to the
 * renderer at [remoteHost] only, under /sessionId/[fmtUrl] (the live TS stream or the HLS
 * playlist, with its segments beside it), and keeps the read statistics the session watches.
 */
class MediaServer(
    private val ip: String,
    private val sessionId: String,
    private val srcUrl: String,
    private val fmtUrl: String,
    private val remoteHost: String,
    private val log: (String, String) -> Unit,
    private val clock: () -> Long,
) {
    private val lastWrite = AtomicLong()
    private val firstRead = AtomicLong()
    private val segmentGets = AtomicLong()
    private val segmentAgeTotal = AtomicLong()
    private val segmentAgeMax = AtomicLong()
    private val bytesRead = AtomicLong()
    private val liveGets = AtomicLong()
    private val sourceReadMax = AtomicLong()
    private val socketWriteMax = AtomicLong()
    private val clients = CopyOnWriteArrayList<Socket>()
    private lateinit var source: OutputSink.MediaSource
    private lateinit var server: ServerSocket
    @Volatile private var closed = false

    fun bind(source: OutputSink.MediaSource) {
        this.source = source
        // Port 0 lets the system pick a free port, with a backlog of 16 pending connections,
        // listening only on the LAN address ip.
        server = ServerSocket(0, 16, InetAddress.getByName(ip))
    }

    /** Starts serving; returns the URL the renderer is given. */
    fun start(format: String): String {
        Thread({
            while (!closed) {
                // accept throws once close has closed the socket, which ends this loop.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                clients.add(client)
                Thread({ serve(client) }, "dlna-media").apply { isDaemon = true }.start()
            }
        }, "dlna-media-accept").apply { isDaemon = true }.start()
        log("media_server", "format=$format src=$srcUrl port=${server.localPort}")
        return "http://$ip:${server.localPort}/$sessionId/$fmtUrl"
    }

    fun close() {
        // closed stops the accept and live loops; closing the client sockets also ends writes
        // blocked on a renderer that stopped reading.
        closed = true
        runCatching { server.close() }
        clients.forEach { runCatching { it.close() } }
    }

    /**
     * The getters hand out the counters themselves, so a caller sees later updates without asking
     * again.
     */
    fun lastWriteMs() = lastWrite
    fun firstReadMs() = firstRead
    fun segmentGets() = segmentGets
    fun segmentAgeTotalMs() = segmentAgeTotal
    fun segmentAgeMaxMs() = segmentAgeMax
    fun bytesRead() = bytesRead
    fun liveGets() = liveGets
    fun sourceReadMaxMs() = sourceReadMax
    fun socketWriteMaxMs() = socketWriteMax

    private fun serve(client: Socket) {
        try {
            client.use {
                val request = readLine(client.getInputStream()).split(" ")
                // Headers are read and discarded up to the blank line; readLine returns an empty
                // string at end of stream, so a cut-off request also ends this loop.
                while (readLine(client.getInputStream()).isNotEmpty()) Unit
                val method = request[0]
                val path = request.getOrElse(1) { "" }
                // Peers are compared by resolved address, so remoteHost may be a name or a
                // literal; any other peer gets 403 with no body.
                if (client.inetAddress.hostAddress != InetAddress.getByName(remoteHost).hostAddress) return reply(client, 403, "text/plain", ByteArray(0), method)
                val segment = Regex("/$sessionId/seg(\\d+)\\.ts").matchEntire(path)
                when {
                    path == "/$sessionId/$fmtUrl" && source.segmented ->
                        source.playlist()?.let { reply(client, 200, "application/vnd.apple.mpegurl", it.toByteArray(), method) } ?: reply(client, 404, "text/plain", ByteArray(0), method)
                    path == "/$sessionId/$fmtUrl" -> live(client, method)
                    segment != null -> {
                        val found = source.segment(segment.groupValues[1].toLong()) ?: return reply(client, 404, "text/plain", ByteArray(0), method)
                        // Age uses elapsedRealtime, the same clock as Segment.createdMs, not the
                        // injected clock.
                        val age = android.os.SystemClock.elapsedRealtime() - found.createdMs
                        segmentGets.incrementAndGet()
                        segmentAgeTotal.addAndGet(age)
                        segmentAgeMax.accumulateAndGet(age, ::maxOf)
                        reply(client, 200, "video/mp2t", found.data, method)
                    }
                    else -> reply(client, 404, "text/plain", ByteArray(0), method)
                }
            }
        } catch (e: Exception) {
            // The renderer closed the connection, or the session closed the server.
        } finally {
            clients.remove(client)
        }
    }

    private fun live(client: Socket, method: String) {
        val out = client.getOutputStream()
        out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n".toByteArray())
        out.flush()
        // The live response has no Content-Length: its body runs until the session closes or a
        // write fails, and a HEAD request gets the headers only.
        if (method == "HEAD") return
        liveGets.incrementAndGet()
        val reader = source.subscribe()
        try {
            while (!closed) {
                val readStart = clock()
                // The one-second poll lets the loop notice closed; sourceReadMax counts only waits
                // that ended with a chunk.
                val chunk = reader.poll(1, TimeUnit.SECONDS) ?: continue
                sourceReadMax.accumulateAndGet(clock() - readStart, ::maxOf)
                write(out, chunk)
            }
        } finally {
            // Unsubscribing on every exit keeps the source from filling a queue nobody reads.
            source.unsubscribe(reader)
        }
    }

    private fun reply(client: Socket, status: Int, type: String, body: ByteArray, method: String) {
        val out = client.getOutputStream()
        val reason = mapOf(200 to "OK", 403 to "Forbidden", 404 to "Not Found")[status]
        out.write("HTTP/1.1 $status $reason\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        // HEAD and empty bodies only flush the headers and leave the statistics unchanged;
        // playlist and segment bodies count as read bytes like live data.
        if (method != "HEAD" && body.isNotEmpty()) write(out, body) else out.flush()
    }

    private fun write(out: java.io.OutputStream, data: ByteArray) {
        val writeStart = clock()
        out.write(data)
        out.flush()
        val now = clock()
        socketWriteMax.accumulateAndGet(now - writeStart, ::maxOf)
        bytesRead.addAndGet(data.size.toLong())
        firstRead.compareAndSet(0L, now)
        lastWrite.set(now)
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            // Bytes are taken one at a time as chars and a trailing CR is dropped, so both CRLF
            // and a bare LF end a line.
            if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }
}
