/*
 * Requests MediaProjection screen-capture permission and hands the outcome to subclasses.
 * startCapture builds a capture intent and launches it with requestCode 123. onActivityResult
 * routes RESULT_OK to onProjectionPermissionGranted with the returned data, sends any other result
 * to onProjectionPermissionDenied, and then finishes the activity. On API 34 and up with a
 * non-null bundle, createCaptureIntent reads "captureType" to choose between a user-choice config
 * and a default-display config.
 */
package tv.huan.mobile.xiaoyou.cast.ui.common

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import com.talterio.toolkit.utils.log.L

/**
 * 基类Activity，处理MediaProjection屏幕捕获授权
 */
abstract class BaseScreenProjectionActivity : BaseActivity() {

    val requestCode = 123

    abstract fun onProjectionPermissionGranted(data: Intent?)
    abstract fun onProjectionPermissionDenied()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes reach only super, yet finish below still runs for them.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                onProjectionPermissionGranted(data)
            } else {
                onProjectionPermissionDenied()
            }
        }
        finish() // Finish this activity after getting the result
    }

    fun createUserChoiceConfig(manager: MediaProjectionManager): MediaProjectionConfig {
        return MediaProjectionConfig.createConfigForUserChoice()
    }

    fun createCaptureIntent(savedInstanceState: Bundle?): Intent {
        val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && savedInstanceState != null) {
            // A missing key defaults to 1, so a bundle without "captureType" gets the
            // default-display config; only an explicit 0 selects user choice.
            val captureType = savedInstanceState.getInt("captureType", 1)
            if (captureType == 0) {
                L.logI("create capture intent with user choice")
                projectionManager.createScreenCaptureIntent(
                    createUserChoiceConfig(projectionManager)
                )
            } else {
                L.logI("create capture intent with default display")
                projectionManager.createScreenCaptureIntent(
                    MediaProjectionConfig.createConfigForDefaultDisplay()
                )
            }
        } else {
            L.logI("create capture intent")
            // Below API 34, or when the bundle is null, the plain intent is created with no
            // config.
            projectionManager.createScreenCaptureIntent()
        }
    }

    fun startCapture(savedInstanceState: Bundle?) {
        startActivityForResult(createCaptureIntent(savedInstanceState), requestCode)
    }
}
