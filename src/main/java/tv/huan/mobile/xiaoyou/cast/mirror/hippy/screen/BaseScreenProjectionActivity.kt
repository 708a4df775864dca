/*
 * Asks the user for screen-capture permission and hands the outcome to subclasses. A caller
 * invokes requestScreenProjectionPermission, which builds the system consent intent from optional
 * extras and starts it for a result. onActivityResult then routes a matching result to the granted
 * or denied hook and finishes the activity, so each instance serves one request.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.hippy.screen

import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import com.talterio.toolkit.utils.log.L
import tv.huan.mobile.xiaoyou.cast.ui.common.BaseActivity

abstract class BaseScreenProjectionActivity : BaseActivity() {

    companion object {
        // 请求码
        private const val REQUEST_CODE_SCREEN_CAPTURE: Int = 123
    }

    /**
     * 创建屏幕录制授权意图
     * @param extras 用于配置捕获类型的参数
     * @return 配置好的屏幕录制授权 Intent
     */
    private fun createCaptureIntent(extras: Bundle?) : Intent {
        val mediaProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        // Android 14+ 支持捕获类型选择
        if (Build.VERSION.SDK_INT >= 34 && extras != null) {
            // 0=用户选择, 1=默认屏幕
            val type = extras.getInt("captureType", 1)

            // A missing captureType reads as 1, and any value other than 0 also falls through to
            // the default-display config.
            if (type == 0) {
                // 用户选择模式：允许用户在屏幕和应用之间选择
                L.logI("create capture intent with user choice")
                return mediaProjectionManager.createScreenCaptureIntent(createUserChoiceConfig(mediaProjectionManager))
            } else {
                // 默认强制投射整屏
                L.logI("create capture intent with default display")
                return mediaProjectionManager.createScreenCaptureIntent(
                    MediaProjectionConfig.createConfigForDefaultDisplay()
                )
            }
        }

        L.logI("create capture intent")
        // 标准屏幕捕获意图
        return mediaProjectionManager.createScreenCaptureIntent()
    }

    // Android 14+ 用户选择模式配置
    @RequiresApi(34)
    private fun createUserChoiceConfig(mediaProjectionManager: MediaProjectionManager): MediaProjectionConfig {
        // 创建"让用户选择授权范围"模式（在屏幕和应用之间选择）
        return MediaProjectionConfig.createConfigForUserChoice()
    }

    /**
     * 启动屏幕录制授权请求
     * @param intent 用于配置捕获模式的参数
     */
    fun requestScreenProjectionPermission(intent: Bundle?) {
        val permissionIntent = createCaptureIntent(intent)
        // The request code ties the consent result back to the matching branch in
        // onActivityResult.
        startActivityForResult(permissionIntent, REQUEST_CODE_SCREEN_CAPTURE)
    }

    /**
     * 处理授权结果回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_SCREEN_CAPTURE -> {
                if (resultCode == RESULT_OK) {
                    onProjectionPermissionGranted(data)
                } else {
                    onProjectionPermissionDenied()
                }
            }
        }
        // Runs after the hook for every result, including other request codes, so the activity
        // closes once any activity it started returns.
        finish()
    }

    /**
     * 抽象方法，用户授权成功时回调
     * @param data 授权结果数据
     */
    abstract fun onProjectionPermissionGranted(data: Intent?)

    /**
     * 抽象方法，用户拒绝授权时回调
     */
    abstract fun onProjectionPermissionDenied()


}
