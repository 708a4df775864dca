package app.mirror

import com.talterio.toolkit.utils.log.L
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.huan.mobile.xiaoyou.cast.mirror.RecordParams

/**
 * Local recording of a registered push, as its RecordParams ask: a path and tracks start it; with
 * autoStop it ends after the duration; it ends with the stream in any case.
 */
class MirrorRecordCache(private val scope: CoroutineScope) {
    private var autoStop: Job? = null

    fun saveRecord(stream: MirrorStream, record: RecordParams) {
        val tracks = record.trackKind ?: return
        if (record.path.isNullOrBlank()) return
        val file = File(record.path).let { if (it.isDirectory) File(it, "mirror_${System.currentTimeMillis()}.${record.fileExtension}") else it }
        L.logD("record to $file")
        stream.startRecord(file.path, tracks)
        autoStop?.cancel()
        autoStop = null
        if (record.isAutoStop && record.durationMs > 0) {
            autoStop = scope.launch {
                delay(record.durationMs.toLong())
                stream.stopRecord()
            }
        }
    }

    fun stopStream(stream: MirrorStream?) {
        autoStop?.cancel()
        autoStop = null
        stream?.stopRecord()
    }
}
