package tv.huan.mobile.xiaoyou.cast.mirror.control

import accessibility.AccessibilitySettings
import accessibility.ServiceEvents
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * The control session between the JS modules and the accessibility service: the connected
 * service, the apps a session allows swipes in, and listeners told of each state change. Its
 * state is touched on the main thread (post).
 */
object MirrorController {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableSetOf<() -> Unit>()
    private var supportedApps = emptyMap<String, Long>()
    private var sessionOwner: Any? = null

    @Volatile
    private var service: MirrorControlService? = null

    internal fun setService(connected: MirrorControlService?) {
        service = connected
        notifyListeners()
    }

    fun post(block: () -> Unit) {
        handler.post(block)
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun notifyListeners() = post { listeners.toList().forEach { it() } }

    fun getService(): MirrorControlService? = service

    fun isReady(context: Context): Boolean = service != null && AccessibilitySettings.isEnabled(context)

    fun getStateMap(context: Context): Map<String, Any?> {
        val foreground = service?.foregroundPackage
        return mapOf(
            "accessibilityEnabled" to AccessibilitySettings.isEnabled(context),
            "accessibilityReady" to isReady(context),
            "pcControlEnabled" to ServiceEvents.isEnabled,
            "foregroundPackage" to foreground,
            "foregroundSupported" to (foreground != null && foreground in supportedApps),
        )
    }

    /**
     * The apps the owner's session allows swipes in, each with its swipe duration (300 ms when
     * missing); false, and nothing kept, when an entry has no package name. The owner becomes the
     * current session.
     */
    fun setSupportedApps(owner: Any, apps: List<Map<String, Any?>>): Boolean {
        val parsed = LinkedHashMap<String, Long>()
        for (app in apps) {
            val packageName = app["packageName"] as? String
            if (packageName.isNullOrBlank()) return false
            parsed[packageName] = (app["swipeDurationMs"] as? Number)?.toLong()?.coerceIn(50, 5000) ?: 300
        }
        supportedApps = parsed
        sessionOwner = owner
        notifyListeners()
        return true
    }

    /** The swipe duration of a supported app, null for any other. */
    fun swipeDurationFor(packageName: String): Long? = supportedApps[packageName]

    fun sessionGuard() = SessionGuard

    object SessionGuard {
        fun isCurrent(owner: Any): Boolean = sessionOwner === owner
    }

    /** Ends the owner's session, if it is the current one. */
    fun release(owner: Any) {
        if (sessionOwner === owner) {
            sessionOwner = null
            supportedApps = emptyMap()
            notifyListeners()
        }
    }
}
