/*
 * Shared single instance that runs screen projection in a fixed order. requestPermission opens a
 * permission activity, whose result comes back through handlePermissionResult and is kept as the
 * projection intent. startPushing then binds to ScreenProjectionService on a coroutine, puts that
 * intent and a result receiver into the params, and starts the service through its binder. Success
 * and failure go to one callback, with failures routed through LaunchErrorHandler. Stop and update
 * calls go straight to whichever binder is currently connected.
 */
package tv.huan.mobile.xiaoyou.cast.mirror

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import callbacks.ResultCallback
import com.talterio.toolkit.utils.log.L
import extension.appContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import projection.ProjectionBinder
import projection.PushCallback
import push.PushException
import state.Project
import tv.huan.mobile.xiaoyou.cast.ui.screen.RequestProjectionPermissionActivity
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ScreenPushManager private constructor() {

    companion object {
        @JvmStatic
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ScreenPushManager() }
    }

    /**
     * Set in onServiceConnected and cleared on disconnect or binder death. isProjecting,
     * stopPushing and updateParams all read it.
     */
    private var projectionService: ProjectionBinder? = null
    /**
     * Set once bindService accepts the request; after that bindToService returns at once.
     */
    private var serviceConnection: ServiceConnection? = null

    /**
     * Permission result, null until granted; realCallback clears it after every start attempt, so
     * each push needs a fresh grant.
     */
    private var projectionIntent: Intent? = null
    private var permissionCallback: ResultCallback<Boolean>? = null

    private suspend fun bindToService() {
        L.logD("bindToService")
        // Already bound: returns without waiting, so if the binder is currently null, startPushing
        // fails with -1002.
        if (serviceConnection != null) {
            return
        }
        // Suspends until onServiceConnected resumes with true or bindService's rejection resumes
        // with -1001.
        suspendCancellableCoroutine<Boolean> { continuation ->
            val connection = object : ServiceConnection, IBinder.DeathRecipient {
                override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                    L.logD("onServiceConnected: $name")
                    projectionService = ProjectionBinder(service)
                    // Links to the binder's death so binderDied clears the reference if the
                    // service process dies.
                    service.linkToDeath(this, 0)
                    // A later reconnection calls this again, and the isActive check keeps the
                    // finished continuation from being resumed twice.
                    if (continuation.isActive) continuation.resume(true)
                    L.logDF("bind service success")
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    L.logD("onServiceDisconnected: $name")
                    projectionService = null
                }

                override fun binderDied() {
                    L.logE("binderDied")
                    projectionService = null
                }
            }

            val context = appContext()
            val intent = Intent(context, ScreenProjectionService::class.java)
            val isSuccess = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!isSuccess) {
                continuation.resumeWithException(PushException(-1001, "bind service error"))
            } else {
                serviceConnection = connection
            }
        }
    }

    fun handlePermissionResult(data: Intent?) {
        L.logD("handlePermissionResult: ${data != null}")
        projectionIntent = data
        // A non-null data intent means the user granted permission.
        permissionCallback?.accept(data != null)
        // Cleared so each callback is answered once.
        permissionCallback = null
    }

    val isProjecting: Boolean get() = projectionService?.isRunning() == true

    fun requestPermission(callback: ResultCallback<Boolean>) {
        L.logD("requestPermission")
        permissionCallback = callback
        val context = appContext()
        Intent(context, RequestProjectionPermissionActivity::class.java).run {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(this)
        }
    }

    fun startPushing(params: Bundle, callback: PushCallback) {
        L.logD("startPushing params: $params")
        // With no permission result, returns without calling the callback at all.
        if (projectionIntent == null) {
            L.logEF("projection intent is null")
            return
        }
        Project.activate()
        // A null argument means started, a non-null one means failed; both paths clear the
        // projection intent.
        val realCallback = ResultCallback<PushException?> {
            projectionIntent = null
            it?.also {
                callback.onError(it)
            } ?: callback.onStarted()
        }
        // Main looper, so onStopped is delivered on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val resultReceiver = object : ResultReceiver(handler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // result code 1 is reported by the service once projection has ended
                if (resultCode == 1) {
                    callback.onStopped()
                }
            }
        }
        // Bind failure (-1001), a missing binder (-1002) or an exception from start end in
        // LaunchErrorHandler, which calls realCallback with the error.
        GlobalScope.launch(LaunchErrorHandler(realCallback)) {
            bindToService()
            // Params must be filled after binding but before start; the service reads the "data"
            // and "result_receiver" keys.
            params.putParcelable("data", projectionIntent)
            params.putParcelable("result_receiver", resultReceiver)
            val service = projectionService ?: throw PushException(-1002, "service not connected")
            service.start(params)
            realCallback.accept(null)
        }
    }

    fun stopPushing() {
        L.logD("stopPushing")
        projectionService?.stop()
    }

    fun updateParams(params: Bundle) {
        L.logD("updateParams params: $params")
        projectionService?.update(params) ?: run {
            throw PushException(-1002, "service not connected")
        }
    }
}
