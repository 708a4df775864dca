package tv.huan.mobile.xiaoyou.cast.mirror.control

import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

/**
 * Whether the phone is set up for remote control from the TV: this app's accessibility service
 * and input method enabled in the system settings.
 */
object RemoteControl {
    /** Set while the remote-control link is on. */
    @Volatile
    @JvmStatic
    var remoteEnabled: Boolean = false

    @JvmStatic
    fun isAccessibilityEnabled(context: Context): Boolean =
        ownsEntry(context, Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))

    /** Enabled in the settings and the system's accessibility is on. */
    @JvmStatic
    fun isAccessibilityReady(context: Context): Boolean {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return isAccessibilityEnabled(context) && am?.isEnabled == true
    }

    @JvmStatic
    fun isRemoteEnabled(): Boolean = remoteEnabled

    @JvmStatic
    fun isImeEnabled(context: Context): Boolean =
        ownsEntry(context, Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS))

    @JvmStatic
    fun isImeSelected(context: Context): Boolean =
        ownsEntry(context, Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD))

    /** The ':'-separated component list names a component of this app. */
    private fun ownsEntry(context: Context, list: String?): Boolean =
        list?.split(':')?.any { it.substringBefore('/') == context.packageName } == true
}
