package projection

import android.content.Intent

/** The granted screen-capture result and the pending consent request's answer. */
object ProjectionState {
    @JvmStatic
    @Volatile
    var data: Intent? = null

    @JvmStatic
    @Volatile
    var permissionCallback: ((Boolean, String?) -> Unit)? = null
}
