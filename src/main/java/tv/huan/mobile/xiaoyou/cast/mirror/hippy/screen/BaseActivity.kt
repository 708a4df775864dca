/*
 * Pads the activity's content view at the bottom by the system window inset, unless the
 * gesture-navigation check reports true.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.hippy.screen

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

open class BaseActivity : AppCompatActivity() {
    /**
     * On API 30+ this is true when the bottom system-gesture inset is under 100 px, so 48 gives
     * true and 120 gives false. Below API 30 it is always false, so the inset listener is always
     * installed there.
     */
    fun isGestureNavigationMode(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val insets = windowManager.currentWindowMetrics.windowInsets
            val systemGestureInsets = insets.getInsets(WindowInsets.Type.systemGestures())
            return systemGestureInsets.bottom < 100
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!isGestureNavigationMode(this)) {
            // 非手势导航模式下，按系统窗口底部 inset 为内容区域设置底部 padding
            ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content)
            ) { view, insets ->
                applyBottomInsetPadding(view, insets)
            }
        }
    }

    companion object {
        // 按系统窗口底部 inset 为视图设置底部 padding
        fun applyBottomInsetPadding(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val systemWindowInsets = insets.systemWindowInsets
            // Left, top and right padding are reset to 0. The insets are returned unconsumed so
            // child views still receive them.
            view.setPadding(0, 0, 0, systemWindowInsets.bottom)
            return insets
        }
    }
}
