package rb

import com.talterio.toolkit.utils.log.L

/**
 * Writes each step of the analytics pipeline (init, received, submitted, skipped, failed) to the
 * app log, with the event it concerns and its properties.
 */
class AnalyticsLogger {
    fun event(name: String, eventName: String? = null, properties: Map<String, Any?> = emptyMap()) {
        L.logD("analytics $name ${eventName ?: "-"} $properties")
    }

    companion object {
        @JvmField val logger = AnalyticsLogger()
    }
}
