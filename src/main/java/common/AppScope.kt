package common

import app.media2.TaskQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The app-wide start-up queue: blocks submitted to it run one at a time, in order, on its own
 * thread, and are dropped when the owning scope is cancelled first.
 */
internal object AppScope {
    private val queue = TaskQueue("app-launch")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @JvmStatic
    fun getInstance(): TaskQueue = queue

    /** A scope that lives as long as the process. */
    @JvmStatic
    fun defaultScope(): CoroutineScope = scope
}
