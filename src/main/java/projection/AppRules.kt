package projection

import android.content.Intent

/** Hands the consent screen's result to [ProjectionState]. */
object AppRules {
    /** A non-null [intent] is a grant; otherwise [message] says why not. */
    fun report(intent: Intent?, message: String?) {
        if (intent != null) ProjectionState.data = intent
        val callback = ProjectionState.permissionCallback
        ProjectionState.permissionCallback = null
        callback?.invoke(intent != null, message)
    }
}
