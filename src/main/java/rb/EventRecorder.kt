package rb

/**
 * Records the JS app's analytics events: each goes to the SDK with the installation cohort and
 * the time tracking started. The first-cast event is sent once per installation.
 */
class EventRecorder(
    private val isFirstCastDone: () -> Boolean,
    private val markFirstCastDone: () -> Boolean,
    private val sendEvent: (String, Map<String, Any?>) -> Unit,
    private val installationCohort: String,
    private val trackingStartedAt: Long,
    private val logEvent: (String, String, Map<String, Any?>) -> Unit,
) {
    fun record(name: String, properties: Map<String, Any?>): Boolean {
        if (name.isBlank()) {
            logEvent(name, "invalid_name", properties)
            return false
        }
        if (name == FIRST_CAST_EVENT && isFirstCastDone()) {
            logEvent(name, "already_recorded", properties)
            return false
        }
        sendEvent(name, properties + mapOf("installation_cohort" to installationCohort, "tracking_started_at" to trackingStartedAt))
        if (name == FIRST_CAST_EVENT) markFirstCastDone()
        return true
    }

    /** Cohorts: a fresh installation, or one updated since it was installed. */
    class CohortCalculator {
        fun cohortFor(firstInstallTime: Long, lastUpdateTime: Long): String =
            if (lastUpdateTime > firstInstallTime) "updated" else "new_install"

        /** The event properties the JS app may send; others are dropped. */
        fun cohortKeys(): List<String> = listOf("source", "result", "reason", "device_type", "duration_ms")
    }

    companion object {
        const val FIRST_CAST_EVENT = "first_cast"
        @JvmField val cohortCalculator = CohortCalculator()
    }
}
