/*
 * Coroutine exception handler that turns an uncaught throwable's full stack trace into one
 * long-press-copyable row on the given DebugActivity screen.
 */
package tv.huan.mobile.xiaoyou.cast.ui.screen

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ErrorLogHandler(private val activity: DebugActivity) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val str = Log.getStackTraceString(exception)
        activity.addCopyableRow(str)
    }
}
