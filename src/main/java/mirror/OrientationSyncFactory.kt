package mirror

import android.os.Bundle
import app.mirror.OrientationSync
import app.mirror.OrientationSyncer

/** Gives the stream controller what keeps a stream's rotation, size and crop in step with its params. */
object OrientationSyncFactory {
    @JvmStatic
    fun create(params: Bundle): OrientationSync? = OrientationSyncer()
}
