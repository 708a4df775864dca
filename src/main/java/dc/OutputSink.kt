/*
 * Turns a session's published RTSP stream back into MPEG-TS for the HTTP side. The constructor
 * reads the RTSP port from the media server's ini file; profile records the format, chooses
 * whether MediaSource cuts segments and starts one daemon thread running pull. pull speaks RTSP
 * over a local socket, rebuilds Annex B access units from RTP packets with appendNals, muxes each
 * with TsMuxer and publishes it to MediaSource, which feeds live readers and cuts HLS segments.
 * Errors land in failure, and stop closes the socket to end pull.
 */
package dc

import app.media2.appContext
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A mirror session's output: the capture publishes RTSP to the phone's media server (ZLMediaKit)
 * under [appName]/sessionId; once a profile is chosen this sink plays that stream back from the
 * server and remuxes its H.264 into MPEG-TS, as one live stream ("ts") or as HLS segments ("hls").
 */
class OutputSink(private val sessionId: String) {
    private val source = MediaSource()
    /**
     * Read once at construction; rtspPort throws when the ini file or its port is missing, so no
     * sink is built without a configured server.
     */
    private val port: Int = rtspPort()
    @Volatile private var profileName: String? = null
    @Volatile private var failure: String? = null
    @Volatile private var socket: Socket? = null
    @Volatile private var stopped = false

    fun appName(): String = "dlna"

    /** The media server's RTSP port, from the configuration it runs with. */
    fun port(): Int = port

    fun url(): String = "rtsp://127.0.0.1:$port/${appName()}/$sessionId"

    fun profile(name: String) {
        profileName = name
        // segmented is set before the thread starts, so the first frame is already handled in the
        // chosen mode.
        source.segmented = name == "hls"
        Thread({ pull() }, "dlna-output").apply { isDaemon = true }.start()
    }

    fun profileName(): String? = profileName

    fun error(): String? = failure

    fun playlist(): String? = source.playlist()

    fun isStreaming(): Boolean = source.bytes > 0

    fun mediaSource(): MediaSource = source

    fun info(): String = "output_bytes=${source.bytes} output_segments=${source.segmentCount}"

    fun sizeBytes(): Long = source.heldBytes()

    fun stop() {
        // stopped is set before the socket closes, so the exception this causes in pull is not
        // stored as a failure.
        stopped = true
        runCatching { socket?.close() }
    }

    /** Plays the published stream over RTSP (RTP interleaved on the connection) and muxes each frame. */
    private fun pull() {
        try {
            Socket("127.0.0.1", port).use { s ->
                socket = s
                val out = s.getOutputStream()
                // DESCRIBE and SETUP go out together without waiting; PLAY follows once the SETUP
                // reply names a session. interleaved=0-1 puts RTP on channel 0 and RTCP on channel
                // 1 of this connection.
                out.write(("DESCRIBE ${url()} RTSP/1.0\r\nCSeq: 0\r\nAccept: application/sdp\r\n\r\n" +
                    "SETUP ${url()}/trackID=0 RTSP/1.0\r\nCSeq: 1\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n").toByteArray())
                out.flush()
                val input = DataInputStream(s.getInputStream().buffered())
                val muxer = TsMuxer()
                val frame = ByteArrayOutputStream()
                var parameterSets = ByteArray(0)
                var contentLength = 0
                var session: String? = null
                while (true) {
                    val first = input.read()
                    if (first < 0) break
                    // Anything not starting with '$' is a line of an RTSP reply; interleaved data
                    // is '$', a channel byte, a two-byte length and the packet.
                    if (first != '$'.code) {
                        val line = StringBuilder().append(first.toChar())
                        while (true) {
                            val c = input.read()
                            if (c < 0 || c == '\n'.code) break
                            line.append(c.toChar())
                        }
                        val text = line.trim()
                        // A status line without 200 ends pull with OUTPUT_SOURCE_REFUSED, which
                        // the catch keeps as the failure because of its OUTPUT_ prefix.
                        if (text.startsWith("RTSP/1.0") && !text.contains(" 200 ")) throw IllegalStateException("OUTPUT_SOURCE_REFUSED")
                        if (text.startsWith("Content-Length:", true)) contentLength = text.substring(15).trim().toInt()
                        if (session == null && text.startsWith("Session:", true)) {
                            // PLAY carries the session id the server returned for SETUP.
                            session = text.substring(8).substringBefore(';').trim()
                            out.write("PLAY ${url()} RTSP/1.0\r\nCSeq: 2\r\nSession: $session\r\n\r\n".toByteArray())
                            out.flush()
                        }
                        // The blank line after headers that announced a body is where the SDP
                        // starts; contentLength is reset so later blank lines read no further
                        // body.
                        if (text.isEmpty() && contentLength > 0) {
                            // The stream's SDP: its sprop-parameter-sets go before each IDR frame.
                            val sdp = ByteArray(contentLength).also { input.readFully(it) }.decodeToString()
                            contentLength = 0
                            Regex("sprop-parameter-sets=([^;\\s]+)").find(sdp)?.groupValues?.get(1)?.split(',')?.forEach {
                                parameterSets += START_CODE + android.util.Base64.decode(it, android.util.Base64.DEFAULT)
                            }
                        }
                        continue
                    }
                    val channel = input.readUnsignedByte()
                    val packet = ByteArray(input.readUnsignedShort())
                    input.readFully(packet)
                    // RTCP on channel 1 and packets too short for a 12-byte RTP header plus a
                    // payload byte are skipped.
                    if (channel != 0 || packet.size < 13) continue
                    // The payload starts after the fixed 12-byte header and 4 bytes per CSRC,
                    // whose count is the low nibble of the first byte; with no CSRCs it starts at
                    // byte 12.
                    val payload = packet.copyOfRange(12 + 4 * (packet[0].toInt() and 0x0f), packet.size)
                    appendNals(payload, frame)
                    // The marker bit ends an access unit.
                    if (packet[1].toInt() and 0x80 != 0 && frame.size() > 0) {
                        // The RTP timestamp, bytes 4 to 7 big-endian, is on the 90 kHz clock that
                        // the muxer and the segment timing use.
                        val timestamp = ((packet[4].toLong() and 0xff) shl 24) or ((packet[5].toLong() and 0xff) shl 16) or
                            ((packet[6].toLong() and 0xff) shl 8) or (packet[7].toLong() and 0xff)
                        var annexB = frame.toByteArray()
                        frame.reset()
                        val key = isKeyFrame(annexB)
                        // Prepending the SDP's parameter sets to each IDR frame lets a reader that
                        // joins at any key frame start decoding.
                        if (key) annexB = parameterSets + annexB
                        source.publish(muxer.frame(annexB, timestamp, key), key, timestamp)
                    }
                }
            }
        } catch (e: Exception) {
            // A plain end of stream sets no failure; other errors are stored as OUTPUT_SOURCE_LOST
            // unless their message already carries an OUTPUT_ code.
            if (!stopped) failure = e.message?.takeIf { it.startsWith("OUTPUT_") } ?: "OUTPUT_SOURCE_LOST"
        }
    }

    /** RTP H.264 payload (single NAL, STAP-A or FU-A) to Annex B. */
    private fun appendNals(payload: ByteArray, frame: ByteArrayOutputStream) {
        val type = payload[0].toInt() and 0x1f
        when (type) {
            24 -> {
                var i = 1
                // STAP-A holds NAL units each preceded by a two-byte size; the copy is clamped to
                // the bytes left, so a truncated last unit is written short rather than read past
                // the end.
                while (i + 2 <= payload.size) {
                    val size = ((payload[i].toInt() and 0xff) shl 8) or (payload[i + 1].toInt() and 0xff)
                    frame.write(START_CODE)
                    frame.write(payload, i + 2, minOf(size, payload.size - i - 2))
                    i += 2 + size
                }
            }
            28 -> {
                // FU-A: only the fragment with the start bit opens a NAL, rebuilding its header
                // from the indicator's top three bits and the FU header's type; later fragments
                // just append their data after the two header bytes.
                if (payload[1].toInt() and 0x80 != 0) {
                    frame.write(START_CODE)
                    frame.write((payload[0].toInt() and 0xe0) or (payload[1].toInt() and 0x1f))
                }
                frame.write(payload, 2, payload.size - 2)
            }
            else -> {
                frame.write(START_CODE)
                frame.write(payload)
            }
        }
    }

    /**
     * Looks for a three-byte start code followed by NAL type 5 (IDR); the four-byte START_CODE
     * also matches, because its last three bytes are 0 0 1.
     */
    private fun isKeyFrame(annexB: ByteArray): Boolean =
        (0 until annexB.size - 4).any { annexB[it].toInt() == 0 && annexB[it + 1].toInt() == 0 && annexB[it + 2].toInt() == 1 && annexB[it + 3].toInt() and 0x1f == 5 }

    /**
     * The muxed stream as the HTTP side reads it: live readers get each frame's TS packets from
     * the next key frame on; HLS keeps the last six segments of about two seconds each.
     */
    class MediaSource {
        class Segment(val sequence: Long, val durationTicks: Long, val data: ByteArray, val createdMs: Long)

        @Volatile var segmented = false
        @Volatile var bytes = 0L
        @Volatile var segmentCount = 0L
        private val readers = CopyOnWriteArrayList<BlockingQueue<ByteArray>>()
        private val waiting = CopyOnWriteArrayList<BlockingQueue<ByteArray>>()
        private val segments = ArrayDeque<Segment>()
        private val current = ByteArrayOutputStream()
        private var segmentStart = -1L

        /** A live reader: its queue gets the TS packets of each frame from the next key frame on. */
        fun subscribe(): BlockingQueue<ByteArray> = ArrayBlockingQueue<ByteArray>(256).also { waiting.add(it) }

        fun unsubscribe(reader: BlockingQueue<ByteArray>) {
            readers.remove(reader)
            waiting.remove(reader)
        }

        @Synchronized
        fun segment(sequence: Long): Segment? = segments.firstOrNull { it.sequence == sequence }

        @Synchronized
        fun playlist(): String? {
            if (segments.isEmpty()) return null
            // The target duration is the longest segment rounded up to whole seconds, e.g. 216000
            // ticks (2.4 s) gives 3.
            val target = (segments.maxOf { it.durationTicks } + 89_999) / 90_000
            return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$target\n#EXT-X-MEDIA-SEQUENCE:${segments.first().sequence}\n" +
                segments.joinToString("") { "#EXTINF:%.3f,\nseg%d.ts\n".format(java.util.Locale.US, it.durationTicks / 90_000.0, it.sequence) }
        }

        @Synchronized
        fun heldBytes(): Long = segments.sumOf { it.data.size.toLong() } + current.size()

        @Synchronized
        fun publish(ts: ByteArray, keyFrame: Boolean, timestamp: Long) {
            bytes += ts.size
            if (keyFrame) {
                // Waiting readers join only at a key frame, so each live client starts with PAT,
                // PMT and a decodable frame.
                readers.addAll(waiting)
                waiting.clear()
            }
            // A reader too slow to keep 256 frames queued loses frames rather than holding the others.
            readers.forEach { it.offer(ts) }
            if (!segmented) return
            // A segment closes at the first key frame at least 2 s (180000 ticks) after it began,
            // so it always ends just before a key frame; only the newest six are kept.
            if (keyFrame && segmentStart >= 0 && timestamp - segmentStart >= 2 * 90_000) {
                segments.addLast(Segment(segmentCount++, timestamp - segmentStart, current.toByteArray(), android.os.SystemClock.elapsedRealtime()))
                if (segments.size > 6) segments.removeFirst()
                current.reset()
            }
            // Before the first key frame nothing is buffered, so every segment starts with a key
            // frame; a new one takes the timestamp of the frame that opens it.
            if (segmentStart < 0 && !keyFrame) return
            if (current.size() == 0) segmentStart = timestamp
            current.write(ts)
        }
    }

    /** MPEG-TS of one H.264 video track (PMT PID 0x100, video PID 0x101): PAT and PMT before each key frame, PCR on each frame. */
    private class TsMuxer {
        private val counters = IntArray(3)

        fun frame(annexB: ByteArray, rtpTimestamp: Long, keyFrame: Boolean): ByteArray {
            val out = ByteArrayOutputStream()
            // PTS is the RTP timestamp plus one second of 90 kHz ticks, wrapped to 33 bits, so
            // timestamp 0 gives 90000; the same value goes into the PCR of the frame's first
            // packet.
            val pts = (rtpTimestamp + 90_000) and 0x1FFFFFFFFL
            if (keyFrame) {
                // Counter slots 0, 1 and 2 keep separate continuity counters for PAT, PMT and
                // video.
                out.write(packets(0, 0, section(0x00, byteArrayOf(0x00, 0x01, 0xE1.toByte(), 0x00)), null))
                out.write(packets(1, PMT_PID, section(0x02, byteArrayOf(0xE1.toByte(), 0x01, 0xF0.toByte(), 0x00, 0x1B, 0xE1.toByte(), 0x01, 0xF0.toByte(), 0x00)), null))
            }
            val pes = ByteArrayOutputStream()
            pes.write(byteArrayOf(0, 0, 1, 0xE0.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5))
            pes.write(byteArrayOf((0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(), (pts shr 22).toByte(),
                ((pts shr 14).toInt() or 1).toByte(), (pts shr 7).toByte(), ((pts shl 1).toInt() or 1).toByte()))
            pes.write(annexB)
            out.write(packets(2, VIDEO_PID, pes.toByteArray(), pts))
            return out.toByteArray()
        }

        /** A PSI section with program/stream id 1, version 0, and its CRC. */
        private fun section(tableId: Int, body: ByteArray): ByteArray {
            // The section length counts the five header bytes after it, the body and the four CRC
            // bytes.
            val length = 5 + body.size + 4
            val head = byteArrayOf(0, tableId.toByte(), (0xB0 or (length shr 8)).toByte(), length.toByte(), 0x00, 0x01, 0xC1.toByte(), 0, 0)
            val table = head + body
            // The CRC starts at index 1 because byte 0 is the pointer field, which lies outside
            // the section.
            val crc = crc32(table, 1)
            return table + byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
        }

        private fun packets(counter: Int, pid: Int, data: ByteArray, pcr: Long?): ByteArray {
            val out = ByteArrayOutputStream()
            var pos = 0
            while (pos < data.size) {
                val packet = ByteArray(188) { 0xFF.toByte() }
                val first = pos == 0
                var adaptation = if (first && pcr != null) 8 else 0
                // When the rest does not fill the payload, the adaptation field grows to stuff the
                // packet, e.g. 100 bytes left give an 84-byte adaptation field.
                if (data.size - pos < 184 - adaptation) adaptation = 184 - (data.size - pos)
                packet[0] = 0x47
                packet[1] = ((if (first) 0x40 else 0) or (pid shr 8)).toByte()
                packet[2] = pid.toByte()
                // 0x30 marks an adaptation field followed by payload, 0x10 payload only; the
                // counter wraps through its low four bits.
                packet[3] = ((if (adaptation > 0) 0x30 else 0x10) or (counters[counter] and 0x0f)).toByte()
                counters[counter]++
                if (adaptation > 0) {
                    packet[4] = (adaptation - 1).toByte()
                    if (adaptation > 1) packet[5] = if (first && pcr != null) 0x10 else 0x00
                    if (first && pcr != null) {
                        byteArrayOf((pcr shr 25).toByte(), (pcr shr 17).toByte(), (pcr shr 9).toByte(), (pcr shr 1).toByte(),
                            (((pcr and 1) shl 7) or 0x7E).toByte(), 0).copyInto(packet, 6)
                    }
                }
                val n = 184 - adaptation
                data.copyInto(packet, 4 + adaptation, pos, pos + n)
                pos += n
                out.write(packet)
            }
            return out.toByteArray()
        }

        private fun crc32(data: ByteArray, from: Int): Int {
            var crc = -1
            for (i in from until data.size) {
                crc = crc xor ((data[i].toInt() and 0xff) shl 24)
                // Bitwise MPEG-2 CRC-32: polynomial 0x04C11DB7, start value all ones, most
                // significant bit first, no final inversion.
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
            }
            return crc
        }
    }

    private companion object {
        val START_CODE = byteArrayOf(0, 0, 0, 1)
        const val PMT_PID = 0x100
        const val VIDEO_PID = 0x101

        /** The [rtsp] port of the media server's zlmediakit.ini (files/ZLM, copied there from the assets). */
        fun rtspPort(): Int {
            webapi.MediaServer.Companion.get()
            var section = ""
            // The first port= line inside the [rtsp] section wins; a missing file throws from
            // readLines, and a file without that line ends in OUTPUT_PORT_UNKNOWN.
            for (line in File(appContext().filesDir, "ZLM/zlmediakit.ini").readLines()) {
                val text = line.trim()
                if (text.startsWith("[")) section = text
                else if (section == "[rtsp]" && text.startsWith("port=")) return text.substring(5).trim().toInt()
            }
            throw IllegalStateException("OUTPUT_PORT_UNKNOWN")
        }
    }
}
