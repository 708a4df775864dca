package mirror

import app.mirror.MirrorStream
import com.talterio.toolkit.utils.log.L
import tv.huan.mobile.xiaoyou.cast.mirror.StreamParams

/** Logs each push session as it starts: where it goes and with which video settings. */
class SessionTracker {
    private var sessions = 0

    fun track(stream: MirrorStream?, settings: StreamParams) {
        sessions++
        val video = settings.video
        L.logI(
            "push session $sessions: ${settings.rtsp.app}/${settings.rtsp.stream} port ${settings.rtsp.port} " +
                "${video.size.width}x${video.size.height} ${video.fps}fps ${video.bitrate}bps status ${stream?.pushStatus}",
        )
    }
}
