/*
 * Drives screen projection through one shared manager. requestPermission opens the permission
 * activity, handlePermissionResult keeps the granted intent, and startPushing then binds
 * ScreenProjectionService on a background coroutine and hands that intent to it. The bound
 * service, its connection, the grant and a stored preview surface are shared mutable state, and
 * unbinding clears service and connection together under lock. startPushing needs a prior grant,
 * and each startPushing attempt uses up the grant whether it succeeds or fails.
 */
package app.mirror

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Surface
import app.callback.ResultCallback
import app.error.ProjectionError
import app.media2.appContext
import app.prilanex.CastManager
import com.talterio.toolkit.utils.log.L
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import tv.huan.mobile.xiaoyou.cast.mirror.ScreenProjectionService
import tv.huan.mobile.xiaoyou.cast.mirror.StopResultReceiver
import tv.huan.mobile.xiaoyou.cast.ui.screen.RequestProjectionPermissionActivity
import webapi.MediaServer

class ProjectionManager {

    data class PreviewRegistration(
        val surface: Surface,
        val width: Int,
        val height: Int,
    )

    /**
     * Turns any failure thrown inside the startPushing coroutine into a callback result: a
     * ProjectionError passes through unchanged, and anything else becomes code -1 with its message
     * text, so IllegalStateException("boom") arrives as ProjectionError(-1, "boom") and a null
     * message arrives as the text "null".
     */
    private class ProjectionExceptionHandler(
        private val callback: ResultCallback,
    ) : CoroutineExceptionHandler,
        AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable,
        ) {
            L.logEF("launch error", exception)
            callback.accept(
                exception as? ProjectionError
                    ?: ProjectionError(-1, exception.message.toString()),
            )
        }
    }

    private val lock = Any()
    /**
     * stopProjection is the only public caller that reads this under lock.
     */
    private var service: RemoteProjectionService? = null
    private var serviceConnection: ServiceConnection? = null
    /**
     * The grant from the permission activity; startPushing refuses to run while it is null and
     * clears it once the attempt has reported.
     */
    private var projectionIntent: Intent? = null
    /**
     * Kept so that a preview registered before binding can be applied afterwards by applyPreview.
     */
    private var preview: PreviewRegistration? = null
    /**
     * Holds one waiting requestPermission callback; a newer request replaces it, and it is dropped
     * after the first permission result.
     */
    private var pendingCallback: ResultCallback? = null

    /**
     * Suspends until the service is connected, and returns at once if a connection and a live
     * binder are already held. A failed bindService resumes the caller with ProjectionError -1001,
     * which the startPushing exception handler reports.
     */
    private suspend fun bindToService() {
        L.logD("bindToService")
        if (serviceConnection != null && service != null) return

        // A connection whose binder was lost through disconnect or death is unbound here, so the
        // code below binds again.
        if (service == null) unbindService()

        suspendCancellableCoroutine<Boolean> { cont ->
            val connection =
                object : MirrorConnection() {
                    override fun onServiceConnected(
                        name: ComponentName?,
                        service: IBinder,
                    ) {
                        L.logD("onServiceConnected: $name")
                        this@ProjectionManager.service = RemoteProjectionService(service)
                        // Registers this connection as the death recipient, so binderDied clears
                        // the held service when the remote process dies.
                        service.linkToDeath(this, 0)
                        // onServiceConnected can fire again after the service restarts; the
                        // isActive check keeps an already resumed continuation from being resumed
                        // a second time.
                        if (cont.isActive) cont.resume(true)
                        L.logDF("bind service success")
                    }

                    override fun onServiceDisconnected(name: ComponentName?) {
                        L.logD("onServiceDisconnected: $name")
                        this@ProjectionManager.service = null
                    }

                    override fun binderDied() {
                        L.logE("binderDied")
                        this@ProjectionManager.service = null
                    }
                }
            val context = appContext()
            val intent = Intent(context, ScreenProjectionService::class.java)
            // Below Android O the service is only bound, not started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            }
            val isBindSuccess =
                context.bindService(
                    intent,
                    connection,
                    Context.BIND_AUTO_CREATE,
                )
            if (!isBindSuccess) {
                cont.resumeWithException(
                    ProjectionError(
                        -1001,
                        "bind service error",
                    ),
                )
            } else {
                // Stored only when binding succeeds, so the early return at the top needs both
                // this and a connected binder.
                serviceConnection = connection
            }
        }
    }

    /**
     * Does nothing unless both a service and a stored preview exist; it runs right after binding
     * so that a surface registered earlier reaches the new service.
     */
    private fun applyPreview() {
        val svc = service ?: return
        val pre = preview ?: return
        svc.registerPreview(pre.surface, pre.width, pre.height)
    }

    /**
     * Clears the connection and the service together under lock and unbinds outside it. A second
     * call finds no connection and returns, and an IllegalArgumentException from unbindService is
     * logged and ignored.
     */
    private fun unbindService() {
        val connection =
            synchronized(lock) {
                val current = serviceConnection ?: return@synchronized null
                serviceConnection = null
                service = null
                current
            } ?: return
        L.logD("unBindService")
        try {
            appContext().unbindService(connection)
        } catch (error: IllegalArgumentException) {
            L.logWF("unbindService ignored", error)
        }
    }

    /**
     * The push stream's PlayState ordinal (MirrorServiceBinder code 1); -1 while no service is
     * connected.
     */
    val rotation: Int
        get() = service?.rotation() ?: -1

    /**
     * Null while no service is connected.
     */
    val serviceBundle: Bundle?
        get() = service?.serviceBundle()

    fun handlePermissionResult(result: RequestProjectionPermissionActivity.ProjectionResult) {
        L.logD("handlePermissionResult: $result")

        // The grant is kept for the next startPushing, and the waiting callback is answered once
        // and then forgotten; with no pending callback the result is only stored.
        projectionIntent = result.data
        pendingCallback?.accept(result)
        pendingCallback = null
    }

    /**
     * Stores the surface for later binds, replacing any earlier one, and forwards it at once when
     * a service is already connected.
     */
    fun registerPreview(
        surface: Surface,
        width: Int,
        height: Int,
    ) {
        L.logD("register preview width=$width height=$height")
        preview = PreviewRegistration(surface, width, height)
        service?.registerPreview(surface, width, height)
    }

    /**
     * The callback is answered later from handlePermissionResult, not here; NEW_TASK is required
     * because the activity is started from the application context.
     */
    fun requestPermission(
        params: Bundle,
        callback: ResultCallback,
    ) {
        L.logD("requestPermission:$params")

        pendingCallback = callback
        val context = appContext()

        val intent =
            Intent(context, RequestProjectionPermissionActivity::class.java)
                .apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("params", params)
                }
        context.startActivity(intent)
    }

    fun startPendingStream(params: Bundle) {
        L.logD("startPendingStream bundle: $params")

        // When nothing is bound this throws synchronously to the caller rather than reporting
        // through a callback; updateParams follows the same rule.
        val svc = service ?: throw ProjectionError(-1002, "service not connected")
        svc.startStream(params)
    }

    fun startPushing(
        params: Bundle,
        callback: PushCallback,
    ) {
        L.logD("startPushing params: $params")
        // Without a stored grant the error goes straight to the callback, and nothing is bound.
        if (projectionIntent == null) {
            L.logEF("projection intent is null")
            callback.onError(
                ProjectionError(
                    -1003,
                    "projection permission not granted, call requestPermission first",
                ),
            )
            return
        }

        // Reading value creates the lazily held MediaServer instance before the push starts; the
        // instance itself is not kept.
        MediaServer.getLazyInstance().value

        val resultCallback =
            ResultCallback {
                projectionIntent = null
                (it as ProjectionError?)?.let { e -> callback.onError(e) }
                    ?: callback.onSuccess()
            }
        // Runs off the caller's thread; failures from binding or from the service call reach
        // resultCallback through ProjectionExceptionHandler instead of propagating.
        GlobalScope.launch(ProjectionExceptionHandler(resultCallback)) {
            bindToService()
            applyPreview()

            // The caller's Bundle is modified in place: it gains the grant under "data" and a stop
            // receiver under "result_receiver".
            params.putParcelable("data", projectionIntent)
            // The receiver runs on the main looper. Code 1 means the user stopped, so the callback
            // is told and the service is unbound; code 2 forwards resultData as a visibility
            // change; other codes are ignored.
            params.putParcelable(
                "result_receiver",
                StopResultReceiver(Handler(Looper.getMainLooper())) { resultCode, resultData ->
                    when (resultCode) {
                        1 -> {
                            callback.onStopFromUser()
                            unbindService()
                        }
                        2 -> {
                            callback.onVisibilityChanged(resultData)
                        }
                    }
                },
            )

            L.logD("startPushing params: $params")
            service?.startPushing(params)
            // Success is reported as soon as the service's startPushing returns.
            resultCallback.accept(null)
        }
    }

    /**
     * The service is read under lock, and the unbind in finally runs even when stopping the
     * service or the cast throws.
     */
    fun stopProjection() {
        val svc = synchronized(lock) { service }
        try {
            svc?.stopProjection()
            CastManager.getInstance().stopCast(appContext(), "user_stopped")
        } finally {
            unbindService()
        }
    }

    fun unregisterPreview(surface: Surface) {
        L.logD("unregister preview")
        // The stored preview is cleared only when it is the same surface, but the service is asked
        // to unregister in every case.
        if (preview?.surface == surface) {
            preview = null
        }
        service?.unregisterPreview(surface)
    }

    fun updateParams(params: Bundle) {
        L.logD("updateParams params: $params")

        val svc = service ?: throw ProjectionError(-1002, "service not connected")
        svc.updateParams(params)
    }

    /**
     * Holds one instance, created lazily under synchronization on first access; instance and
     * shared both return that same object.
     */
    companion object {
        private val instanceLazy =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                ProjectionManager()
            }

        val instance: ProjectionManager
            get() = instanceLazy.value

        val shared: ProjectionManager
            get() = instance
    }
}
