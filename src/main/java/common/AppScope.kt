package common

import app.media2.TaskQueue
import app.media2.appLaunchTag
import app.media2.scope
import kotlinx.coroutines.CoroutineScope

/**
 * The app-wide start-up queue: blocks submitted to it run one at a time, in order, on its own
 * thread, and are dropped when the owning scope is cancelled first.
 */
internal object AppScope {
    @JvmStatic
    fun getInstance(): TaskQueue = appLaunchTag

    /** A scope that lives as long as the process. */
    @JvmStatic
    fun defaultScope(): CoroutineScope = scope
}
