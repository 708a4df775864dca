package tv.huan.mobile.xiaoyou.cast.module

import android.app.Activity
import android.content.Intent
import app.media2.appContext
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import tv.huan.mobile.xiaoyou.cast.ui.scan.ScanActivity

/**
 * Scans a QR code with ScanActivity, which reports the decoded text, or why there is none, back
 * through the Companion.
 */
@HippyNativeModule(name = "ScanModule")
class ScanModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {
    companion object {
        /** The promise of the scan the scanner screen is serving. */
        private var pending: Promise? = null

        /** The scanner screen showing now (a rotation attaches the new instance). */
        private var scanner: Activity? = null

        @Synchronized
        private fun take(): Promise? = pending.also { pending = null }

        @Synchronized
        fun attach(activity: Activity) {
            scanner = activity
        }

        @Synchronized
        fun detach(activity: Activity) {
            if (scanner === activity) scanner = null
        }

        fun resolve(text: String) {
            take()?.resolve(text)
        }

        fun reject(code: String, message: String) {
            take()?.reject(HippyMap().apply {
                pushString("code", code)
                pushString("message", message)
            })
        }
    }

    @HippyMethod(name = "scan")
    fun scan(promise: Promise) {
        synchronized(Companion) { pending = promise }
        val context = appContext()
        context.startActivity(Intent(context, ScanActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
