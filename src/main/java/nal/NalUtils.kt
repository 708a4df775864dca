package nal

import java.nio.ByteBuffer

/** Annex-B helpers for H.264/H.265 NAL units. */
object NalUtils {
    private val START_CODE = byteArrayOf(0, 0, 0, 1)

    /** The NAL unit with a 4-byte start code in front. */
    fun withStartCode(nal: ByteArray): ByteArray = START_CODE + nal

    /**
     * True when the Annex-B data in [offset, offset+size) holds an SPS, PPS or VPS (H.264 types 7
     * and 8, or with [hevc] H.265 types 32 to 34).
     */
    fun containsConfigNal(buffer: ByteBuffer, offset: Int, size: Int, hevc: Boolean): Boolean {
        val end = offset + size
        var i = offset
        while (i + 3 < end) {
            if (buffer.get(i).toInt() == 0 && buffer.get(i + 1).toInt() == 0) {
                val third = buffer.get(i + 2).toInt()
                val header = when {
                    third == 1 -> i + 3
                    third == 0 && buffer.get(i + 3).toInt() == 1 -> i + 4
                    else -> -1
                }
                if (header in 0 until end) {
                    val b = buffer.get(header).toInt() and 0xff
                    if (if (hevc) (b shr 1 and 0x3f) in 32..34 else (b and 0x1f) in 7..8) return true
                    i = header
                    continue
                }
            }
            i++
        }
        return false
    }
}
