package mirror

import com.tencent.mtt.hippy.common.HippyMap

/**
 * A mirror session as JS sees it. state: IDLE, PREPARED (capture granted), SIGNALING (handshake
 * with the TV), CONNECTING (tunnel), STREAMING (the TV plays the local stream through the tunnel),
 * then STOPPED or FAILED with the reason.
 */
data class MirrorState(
    val state: String = "IDLE",
    val sessionId: String = "",
    val ownerId: String = "",
    val deviceId: String = "",
    val traceId: String = "",
    val reason: String = "",
    val audioEnabled: Boolean = false,
    val uplinkBytes: Long = 0,
    val downlinkBytes: Long = 0,
) {
    val active: Boolean
        get() = state == "SIGNALING" || state == "CONNECTING" || state == "STREAMING"

    fun toMap(): HippyMap = HippyMap().apply {
        pushString("state", state)
        pushString("sessionId", sessionId)
        pushString("ownerId", ownerId)
        pushString("deviceId", deviceId)
        pushString("traceId", traceId)
        pushString("reason", reason)
        pushBoolean("audioEnabled", audioEnabled)
        pushLong("uplinkBytes", uplinkBytes)
        pushLong("downlinkBytes", downlinkBytes)
    }
}
