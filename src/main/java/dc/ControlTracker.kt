package dc

/**
 * Failures and recoveries of a mirror session's control requests to its renderer. The renderer
 * counts as unreachable after 3 failures in a row spread over 30 s with no media read in that
 * time, or, before it ever played, after 30 s of failures alone.
 */
class ControlTracker {
    private var failures = 0
    private var total = 0L
    private var firstFailureMs = 0L
    private var lastSuccessMs = 0L
    private var maxOutageMs = 0L

    @Synchronized
    fun recordFailure(nowMs: Long) {
        if (failures == 0) firstFailureMs = nowMs
        failures++
        total++
    }

    /** The failures in a row before this call, which counts as a success and ends the outage. */
    @Synchronized
    fun failures(nowMs: Long): Int {
        val previous = failures
        if (previous > 0) maxOutageMs = maxOf(maxOutageMs, nowMs - firstFailureMs)
        failures = 0
        lastSuccessMs = nowMs
        return previous
    }

    @Synchronized
    fun count(): Int = failures

    @Synchronized
    fun isUnreachable(playing: Boolean, lastWriteMs: Long, nowMs: Long): Boolean {
        if (failures < 3 || nowMs - firstFailureMs < 30_000) return false
        return !playing || nowMs - lastWriteMs >= 30_000
    }

    @Synchronized
    fun totalFailures(): Long = total

    @Synchronized
    fun maxOutageMs(nowMs: Long): Long = if (failures > 0) maxOf(maxOutageMs, nowMs - firstFailureMs) else maxOutageMs

    @Synchronized
    fun lastSuccessMs(): Long = lastSuccessMs
}
