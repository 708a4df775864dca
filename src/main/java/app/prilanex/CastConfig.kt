package app.prilanex

import app.encode.AudioCodec

/**
 * What one direct cast asks for. [host] is "ip" or "ip:port" of the TV's negotiation server.
 */
data class CastConfig(
    val host: String,
    val enableP2p: Boolean = false,
    val enableAudio: Boolean = true,
    val audioCodec: AudioCodec = AudioCodec.AAC,
    val softwareEncoder: Boolean = false,
    val lowLatencyMode: Boolean = true,
    val transportProtocol: String = "tcp",
    val rotation: Int = 0,
    val stretchFill: Boolean = false,
    val signalingPath: String = "/cast/request",
)
