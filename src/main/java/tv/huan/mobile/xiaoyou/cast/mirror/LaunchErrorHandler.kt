/*
 * Logs any uncaught coroutine failure and reports it to a result callback as a PushException.
 * Adding it to a launch makes a failure reach that callback instead of the default handler.
 */
package tv.huan.mobile.xiaoyou.cast.mirror

import callbacks.ResultCallback
import com.talterio.toolkit.utils.log.L
import kotlinx.coroutines.CoroutineExceptionHandler
import push.PushException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class LaunchErrorHandler(
    private val callback: ResultCallback<PushException?>
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        L.logEF("launch error", exception)
        // A PushException is passed on as is. Any other throwable is wrapped with code -1, and a
        // null message becomes the text "null".
        val pushException = (exception as? PushException)
            ?: PushException(-1, exception.message.toString())
        callback.accept(pushException)
    }
}
