package accessibility

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import tv.huan.mobile.xiaoyou.cast.mirror.control.MirrorControlService

/** The system's accessibility settings as they concern the app's control service. */
object AccessibilitySettings {
    /** Whether the user has turned the control service on in the system settings. */
    fun isEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        val service = ComponentName(context, MirrorControlService::class.java)
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
    }

    /** Opens the system's accessibility settings; false when the phone has no such screen. */
    fun canOpen(context: Context): Boolean = try {
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
