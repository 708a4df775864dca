/*
 * Frame counts come from the stream client in four slots: sent video, dropped video, sent audio
 * and dropped audio. startMonitoring snapshots them as base. While monitoring, each delta is the
 * current reading minus base, and stopMonitoring freezes the last reading.
 */
package app.mirror

import android.app.Service

/**
 * Frame health of one push, from the stream client's counters: what was sent and dropped between
 * startMonitoring and stopMonitoring. Audio counts only when the push captures audio.
 */
class ProjectionTrack(private val service: Service, private val stream: MirrorStream) {
    var videoEnabled = false
    var audioEnabled = false
    private var monitoring = false
    /**
     * All zeros until startMonitoring, so every check is false and the summary reads 0.
     */
    private var base = LongArray(4)
    private var last = LongArray(4)

    /**
     * Reports audioEnabled only; videoEnabled plays no part.
     */
    val isActive: Boolean
        get() = audioEnabled

    private fun counters(): LongArray {
        val client = stream.streamClient
        return longArrayOf(client.sentVideoFrames, client.droppedVideoFrames, client.sentAudioFrames, client.droppedAudioFrames)
    }

    private fun delta(i: Int): Long {
        // Example: base sent video is 100 and the client now reports 130, so delta(0) is 30.
        if (monitoring) last = counters()
        return last[i] - base[i]
    }

    fun startMonitoring() {
        base = counters()
        last = base
        monitoring = true
    }

    fun stopMonitoring() {
        if (!monitoring) return
        last = counters()
        monitoring = false
    }

    fun hasVideoFrames() = videoEnabled && delta(0) + delta(1) > 0

    fun hasSentFrames() = delta(0) + delta(2) > 0

    fun hasDropVideoFrames() = delta(1) > 0

    fun hasAudioFrames() = delta(2) + delta(3) > 0

    fun hasLastValidLevels() = delta(2) > 0

    fun hasDropAudioFrames() = delta(3) > 0

    val statsSummary: String
        get() = "video sent ${delta(0)} dropped ${delta(1)}, audio sent ${delta(2)} dropped ${delta(3)}"
}
