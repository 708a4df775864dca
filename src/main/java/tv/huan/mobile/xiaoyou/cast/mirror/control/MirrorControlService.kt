/*
 * Performs remote-control swipes through the accessibility API and tracks which app is on screen.
 * The service registers itself with MirrorController when connected and unregisters on unbind, and
 * each window change updates foregroundPackage and wakes the controller's listeners.
 * performGesture checks the control switch, the session's app list and the foreground app, then
 * chains swipes through the gesture callbacks, reporting the outcome through done.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.control

import accessibility.ServiceEvents
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent

/**
 * The accessibility service that performs the swipes a PC asks for, in the app on screen, when
 * the session allows that app.
 */
class MirrorControlService : AccessibilityService() {
    @Volatile
    var foregroundPackage: String? = null
        private set

    override fun onServiceConnected() {
        super.onServiceConnected()
        MirrorController.setService(this)
    }

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        // The controller is cleared only while it still points at this instance, so a newer
        // connected service is not dropped.
        if (MirrorController.getService() === this) MirrorController.setService(null)
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.packageName != null) {
            foregroundPackage = event.packageName.toString()
            MirrorController.notifyListeners()
        }
    }

    override fun onInterrupt() {
    }

    /** Reads the app on screen again and tells the listeners. */
    fun updateState() {
        rootInActiveWindow?.packageName?.let { foregroundPackage = it.toString() }
        MirrorController.notifyListeners()
    }

    /**
     * Swipes up or down repeat + 1 times, one after another, in packageName; done gets null when
     * all were performed, or the error code.
     */
    fun performGesture(sessionId: String, requestId: String, packageName: String, direction: String, repeat: Int, done: (String?) -> Unit) {
        if (!ServiceEvents.isEnabled) return done("PC_CONTROL_DISABLED")
        val duration = MirrorController.swipeDurationFor(packageName) ?: return done("APP_NOT_SUPPORTED")
        val foreground = foregroundPackage
        // An unknown foreground app, before any window event, does not block the gesture; only a
        // known different app does.
        if (foreground != null && foreground != packageName) return done("APP_NOT_FOREGROUND")
        swipe(direction, duration, repeat + 1, done)
    }

    private fun swipe(direction: String, duration: Long, remaining: Int, done: (String?) -> Unit) {
        // Each completed swipe calls back here with one fewer; at zero, success is reported. For
        // repeat = 2 this starts at 3, so three swipes run before done(null).
        if (remaining == 0) return done(null)
        val metrics = resources.displayMetrics
        val x = metrics.widthPixels / 2f
        // Going from 70% to 30% of the height moves the finger upward; any direction other than
        // "up" swipes down, 30% to 70%.
        val (from, to) = if (direction == "up") 0.7f to 0.3f else 0.3f to 0.7f
        val path = Path().apply {
            moveTo(x, metrics.heightPixels * from)
            lineTo(x, metrics.heightPixels * to)
        }
        val gesture = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, duration)).build()
        val started = dispatchGesture(gesture, object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription?) = swipe(direction, duration, remaining - 1, done)
            override fun onCancelled(gestureDescription: GestureDescription?) = done("GESTURE_CANCELLED")
        }, null)
        // When the system does not accept the gesture, no callback will come, so the failure is
        // reported here.
        if (!started) done("GESTURE_FAILED")
    }
}
