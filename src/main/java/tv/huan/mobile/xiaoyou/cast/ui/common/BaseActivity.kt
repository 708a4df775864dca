/*
 * Pads the bottom of the activity's content view so it clears the system navigation bar. onCreate
 * first asks isGestureNavigationMode. Only when that returns false does it attach
 * applyBottomInsets as the insets listener on android.R.id.content. That listener then pads the
 * bottom edge by the system window inset each time insets are dispatched.
 */
package tv.huan.mobile.xiaoyou.cast.ui.common

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 基础Activity类：处理系统窗口插入和导航栏适配
 */
open class BaseActivity : AppCompatActivity() {
    
    /**
     * 检测当前设备是否使用全面屏手势导航
     * 通过检查底部系统手势区域的大小来判断是否是手势导航
     */
    fun isGestureNavigationMode(context: Context): Boolean {
        // Below API 30 the method always returns false, so older devices always get the padding
        // listener.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowInsets = windowManager.currentWindowMetrics.windowInsets
            val gestureInsets = windowInsets.getInsets(WindowInsets.Type.systemGestures())
            // Returns true when the bottom gesture inset is under 100 pixels; an inset of 60
            // counts as gesture mode, while 130 does not.
            gestureInsets.bottom < 100
        } else {
            false
        }
    }

    companion object {
        /**
         * 应用底部系统窗口插入（导航栏高度）
         */
        private fun applyBottomInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val systemWindowInsets = insets.systemWindowInsets
            // Left, top and right padding are set to 0, which replaces any padding the content
            // view already had.
            view.setPadding(
                0,
                0,
                0,
                systemWindowInsets.bottom
            )
            return insets
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isGestureNavigationMode(this)) {
            ViewCompat.setOnApplyWindowInsetsListener(
                findViewById<View>(android.R.id.content)!!,
                ::applyBottomInsets
            )
        }
    }
}
