package app.mirror

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.view.Surface
import app.error.ProjectionError
import app.media2.transactWith

/**
 * Client side of MirrorServiceBinder: one transaction code per call. Every reply but the push
 * status starts with 0, or with 1 and the service's error message, which is thrown here.
 */
class RemoteProjectionService(private val binder: IBinder) {

    private fun <T> call(code: Int, request: (Parcel) -> Unit, result: (Parcel) -> T): T =
        binder.transactWith(code, 0, request) { reply ->
            if (reply.readInt() != 0) throw ProjectionError(-1, reply.readString().toString())
            result(reply)
        }

    /** The stream's PlayState ordinal, or -2 when the service has no stream. */
    fun rotation(): Int = binder.transactWith(1, 0, {}) { it.readInt() }

    fun registerPreview(surface: Surface, width: Int, height: Int) =
        call(2, {
            it.writeTypedObject(surface, 0)
            it.writeInt(width)
            it.writeInt(height)
        }) {}

    fun unregisterPreview(surface: Surface) = call(3, { it.writeTypedObject(surface, 0) }) {}

    fun startPushing(params: Bundle) = call(4, { it.writeBundle(params) }) {}

    fun updateParams(params: Bundle) = call(5, { it.writeBundle(params) }) {}

    fun startStream(params: Bundle) = call(6, { it.writeBundle(params) }) {}

    fun serviceBundle(): Bundle? = call(7, {}) { it.readBundle(javaClass.classLoader) }

    fun stopProjection() = call(8, {}) {}
}
