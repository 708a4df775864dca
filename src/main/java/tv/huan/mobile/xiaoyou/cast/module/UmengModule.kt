/*
 * Forwards analytics events from a Hippy script layer to the Umeng SDK, using one background
 * worker thread for all SDK work. `startInit` must run first, once the user has agreed to the
 * privacy policy. It queues a one-time setup that stores the first start time and install cohort
 * in shared preferences and then builds the shared recorder. `trackEvent` keeps only the allowed
 * property keys and queues recording on the same worker, so recording runs after any setup queued
 * before it. The promise resolves with the recorder's result, or false for a bad payload, missing
 * consent, an absent recorder, a full queue or an exception.
 */
package tv.huan.mobile.xiaoyou.cast.module

import android.content.Context
import android.content.SharedPreferences
import app.media2.appContext
import com.tencent.mtt.hippy.HippyEngineContext
import com.tencent.mtt.hippy.annotation.HippyMethod
import com.tencent.mtt.hippy.annotation.HippyNativeModule
import com.tencent.mtt.hippy.common.HippyMap
import com.tencent.mtt.hippy.modules.Promise
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase
import com.umeng.analytics.MobclickAgent
import rb.AnalyticsLogger
import rb.EventRecorder
import tv.huan.mobile.xiaoyou.cast.App
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@HippyNativeModule(name = "UmengModule")
class UmengModule(context: HippyEngineContext) : HippyNativeModuleBase(context) {
    /**
     * The worker and recorder live here, so every module instance shares one queue and one
     * recorder.
     */
    companion object {
        private const val PREFERENCES_NAME = "umeng_cast_analytics"
        private const val STARTED_AT_KEY = "tracking_started_at"
        private const val COHORT_KEY = "installation_cohort"

        /**
         * One thread keeps setup and recording in submission order. Once 128 tasks are waiting,
         * `execute` throws `RejectedExecutionException`.
         */
        private val worker = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(128)) {
            Thread(it, "UmengEvents")
        }
        /**
         * Stays null until setup completes. It is written on the worker and read from other
         * threads, hence volatile.
         */
        @Volatile private var recorder: EventRecorder? = null

        @Synchronized
        fun startInit(context: Context) {
            if (recorder != null) return
            // A context whose application is not `App` counts as not agreed.
            if ((context.applicationContext as? App)?.isAgreedPolicy() != true) {
                AnalyticsLogger.logger.event("init_skipped", properties = mapOf("reason" to "privacy_not_agreed"))
                return
            }
            // The time is taken on the caller thread, so it reflects when `startInit` was called,
            // not when the worker ran.
            val startedAt = System.currentTimeMillis()
            // `runCatching` catches the rejection thrown when the queue is full.
            runCatching { worker.execute { initializeTracking(context, startedAt) } }
                .onFailure {
                    AnalyticsLogger.logger.event(
                        "init_failed",
                        properties = mapOf("reason" to "queue_rejected", "error_type" to it.javaClass.simpleName),
                    )
                }
        }

        private fun initializeTracking(context: Context, startedAt: Long) {
            runCatching {
                val appContext = context.applicationContext
                val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                // First run: remember when tracking started and which install cohort this device belongs to
                if (!preferences.contains(STARTED_AT_KEY)) {
                    val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                    val cohort = EventRecorder.cohortCalculator.cohortFor(packageInfo.firstInstallTime, packageInfo.lastUpdateTime)
                    // `commit` writes synchronously and returns false on failure. In that case
                    // `recorder` stays null, so later `trackEvent` calls resolve false with
                    // `recorder_unavailable`.
                    if (!preferences.edit().putLong(STARTED_AT_KEY, startedAt).putString(COHORT_KEY, cohort).commit()) {
                        AnalyticsLogger.logger.event("init_failed", properties = mapOf("reason" to "storage_write_failed"))
                        return
                    }
                }
                // The lambdas capture `preferences`, so the first-cast flag is read and written at
                // record time.
                recorder = EventRecorder(
                    isFirstCastDone = { isFirstCastDone(preferences) },
                    markFirstCastDone = { markFirstCastDone(preferences) },
                    sendEvent = { name, properties -> sendSdkEvent(appContext, name, properties) },
                    installationCohort = preferences.getString(COHORT_KEY, "unknown")
                        ?: "unknown",
                    trackingStartedAt = preferences.getLong(STARTED_AT_KEY, startedAt),
                    logEvent = ::logSkippedEvent,
                )
                AnalyticsLogger.logger.event(
                    "initialized",
                    properties = mapOf(
                        "first_cast_done" to preferences.getBoolean("first_cast_done", false),
                        "build_type" to "release",
                        "channel" to "general",
                    ),
                )
            }.onFailure {
                // Any exception here, such as a failed package lookup, leaves `recorder` null.
                AnalyticsLogger.logger.event(
                    "init_failed",
                    properties = mapOf("reason" to "initialize_exception", "error_type" to it.javaClass.simpleName),
                )
            }
        }

        private fun isFirstCastDone(preferences: SharedPreferences): Boolean = preferences.getBoolean("first_cast_done", false)

        private fun markFirstCastDone(preferences: SharedPreferences): Boolean = preferences.edit().putBoolean("first_cast_done", true).commit()

        private fun sendSdkEvent(context: Context, name: String, properties: Map<String, Any?>) {
            // Map plus replaces an existing key, so a caller's `build_type` of "debug" becomes
            // "release".
            val eventProperties = properties + ("build_type" to "release")
            runCatching { MobclickAgent.onEventObject(context, name, eventProperties) }
                .onSuccess { AnalyticsLogger.logger.event("sdk_submitted", name, eventProperties + ("channel" to "general")) }
                .onFailure { AnalyticsLogger.logger.event("sdk_failed", name, mapOf("reason" to "sdk_exception", "error_type" to it.javaClass.simpleName)) }
                .getOrThrow()
        }

        /**
         * Passed to the recorder as its callback for events it declines to send.
         */
        private fun logSkippedEvent(name: String, reason: String, properties: Map<String, Any?>) {
            AnalyticsLogger.logger.event("skipped", name, properties + ("reason" to reason))
        }
    }

    @HippyMethod(name = "getCapabilities")
    fun getCapabilities(promise: Promise) {
        promise.resolve(HippyMap().apply { pushInt("schemaVersion", 1) })
    }

    @HippyMethod(name = "trackEvent")
    fun trackEvent(params: HippyMap?, promise: Promise) {
        // Declared outside the `try` so the `catch` can log the event name.
        var name: String? = null
        try {
            name = params?.get("eventName") as? String
            val submittedProperties = params?.get("properties") as? HippyMap
            val event = name
            val properties = submittedProperties
            if (event != null && properties != null) {
                // Keep only the supported property keys that carry a value
                val safeProperties = EventRecorder.cohortCalculator.cohortKeys()
                    .associateWith { properties[it] }
                    .filterValues { it != null }
                AnalyticsLogger.logger.event("received", event)
                // The task queues behind any pending setup, so it sees the recorder that setup
                // builds.
                worker.execute {
                    val recorded = runCatching {
                        val currentRecorder = recorder
                        // Consent is checked again at record time, through the global application
                        // context.
                        if ((appContext() as? App)?.isAgreedPolicy() == true) {
                            if (currentRecorder != null) {
                                currentRecorder.record(event, safeProperties)
                            } else {
                                AnalyticsLogger.logger.event("skipped", event, mapOf("reason" to "recorder_unavailable"))
                                false
                            }
                        } else {
                            AnalyticsLogger.logger.event("skipped", event, mapOf("reason" to "privacy_not_agreed"))
                            false
                        }
                    }.onFailure {
                        AnalyticsLogger.logger.event(
                            "record_failed",
                            event,
                            mapOf("reason" to "record_exception", "error_type" to it.javaClass.simpleName),
                        )
                    }.getOrDefault(false)
                    // The promise is resolved on the worker thread. `getOrDefault` turns any
                    // exception into false.
                    promise.resolve(recorded)
                }
            } else {
                AnalyticsLogger.logger.event("skipped", name, mapOf("reason" to "invalid_payload"))
                promise.resolve(false)
            }
        } catch (e: Exception) {
            AnalyticsLogger.logger.event(
                "skipped",
                name,
                mapOf(
                    "reason" to if (e is RejectedExecutionException) "queue_full" else "bridge_exception",
                    "error_type" to e.javaClass.simpleName,
                ),
            )
            promise.resolve(false)
        }
    }
}
