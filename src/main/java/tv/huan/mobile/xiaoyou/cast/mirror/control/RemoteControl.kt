package tv.huan.mobile.xiaoyou.cast.mirror.control

import accessibility.AccessibilitySettings
import accessibility.ServiceEvents
import android.content.Context
import android.provider.Settings

/**
 * Whether the phone is set up for remote control from the TV: this app's accessibility service
 * and input method enabled in the system settings.
 */
object RemoteControl {
    @JvmStatic
    fun isAccessibilityEnabled(context: Context): Boolean = AccessibilitySettings.isEnabled(context)

    /** Enabled in the settings and the control service connected. */
    @JvmStatic
    fun isAccessibilityReady(context: Context): Boolean = MirrorController.isReady(context)

    /** Whether remote (PC) control is turned on. */
    @JvmStatic
    fun isRemoteEnabled(): Boolean = ServiceEvents.isEnabled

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
