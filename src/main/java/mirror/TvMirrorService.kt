/*
 * Keeps one shared controller for screen push to a TV and fans each session state out to JS. The
 * controller extends MirrorSessionHolder and gets states through changed. Listeners registered per
 * owner receive every state map. Each state that moved also becomes a numbered analytics record,
 * queued until JS acknowledges it. startScreenPush opens a session and parks its callback until a
 * later state settles it, and stop and stopScreenPush close the current session.
 */
package mirror

import android.os.Bundle
import app.media2.getBooleanOrDefault
import app.mirror.ProjectionManager
import com.talterio.toolkit.utils.log.L
import com.tencent.mtt.hippy.common.HippyArray
import com.tencent.mtt.hippy.common.HippyMap
import org.json.JSONObject

/**
 * The TV mirror sessions of TvMirrorModule: the screen push to a TV over the P2P tunnel, with an
 * analytics record for each step of an attempt, kept until JS acknowledges it.
 */
object TvMirrorService {
    /**
     * A single controller instance, so every caller of controller() shares the same session,
     * listeners and analytics queue.
     */
    private val controller = TvMirrorController()

    @JvmStatic
    fun controller(): TvMirrorController = controller
}

class TvMirrorController internal constructor() : MirrorSessionHolder() {
    /**
     * Keyed by owner, so registering again with the same owner replaces its listener, and
     * insertion order sets dispatch order.
     */
    private val stateListeners = LinkedHashMap<Any, (HippyMap) -> Unit>()
    private val analyticsListeners = LinkedHashMap<Any, (HippyMap) -> Unit>()
    private val analytics = ArrayList<HippyMap>()
    private var seq = 0
    private var stretch = false
    private var started: ((HippyMap?, String?) -> Unit)? = null

    fun addStateListener(owner: Any, listener: (HippyMap) -> Unit) {
        stateListeners[owner] = listener
    }

    fun addAnalyticsListener(owner: Any, listener: (HippyMap) -> Unit) {
        analyticsListeners[owner] = listener
    }

    fun removeListeners(owner: Any) {
        stateListeners.remove(owner)
        analyticsListeners.remove(owner)
    }

    override fun changed(state: MirrorState, moved: Boolean) {
        // The listeners are copied first, so a listener may add or remove itself during dispatch.
        stateListeners.values.toList().forEach { it(state.toMap()) }
        if (!moved) return
        // Numbering restarts at each SIGNALING, so an attempt's records run SIGNALING 1,
        // CONNECTING 2, STREAMING 3.
        if (state.state == "SIGNALING") seq = 0
        val record = HippyMap().apply {
            pushString("attemptId", state.sessionId)
            pushInt("seq", ++seq)
            pushString("state", state.state)
            pushString("reason", state.reason)
            pushString("deviceId", state.deviceId)
            pushLong("at", System.currentTimeMillis())
        }
        analytics.add(record)
        analyticsListeners.values.toList().forEach { it(record) }
        // The pending start settles once: STREAMING passes the state map, and any inactive state
        // passes its reason. It is cleared before the call, so later states never reach it.
        val callback = started ?: return
        if (state.state == "STREAMING" || !state.active) {
            started = null
            if (state.state == "STREAMING") callback(state.toMap(), null) else callback(null, state.reason)
        }
    }

    fun state(): HippyMap = current.toMap()

    fun displayState(): HippyMap = HippyMap().apply {
        pushInt("schemaVersion", 1)
        pushString("mode", if (stretch) "stretch" else "fit")
    }

    fun pendingAnalytics(): HippyArray = HippyArray().apply { analytics.forEach { pushMap(it) } }

    /** Drops the records of [attemptId] up to [seq]. */
    fun acknowledgeAnalytics(attemptId: String, seq: Int) {
        // Example: with records 1, 2 and 3 for attempt A, acknowledging (A, 2) keeps only 3, and
        // records of other attempts stay.
        analytics.removeAll { it.getString("attemptId") == attemptId && it.getInt("seq") <= seq }
    }

    fun isScreenPushing(): Boolean = current.active

    /**
     * Pushes the screen to the TV [deviceId] through the tunnel; [callback] gets the state once
     * streaming, or the reason the attempt ended.
     */
    fun startScreenPush(
        deviceId: String,
        deviceIp: String,
        devicePort: Int,
        phoneIp: String,
        signalingUrl: String,
        androidIntent: Bundle,
        callback: (HippyMap?, String?) -> Unit,
    ) {
        // An empty device id is refused before the stretch flag or any session state changes.
        if (deviceId.isEmpty()) throw IllegalArgumentException("SIGNAL_LIMIT")
        L.logD("tv mirror to $deviceId ($deviceIp:$devicePort) from $phoneIp")
        // Without the extra, the previous setting stays; the flag only feeds displayState.
        stretch = androidIntent.getBooleanOrDefault("v_stretch_fill", stretch)
        val profile = JSONObject()
        // Every intent extra is copied into the profile JSON as is.
        for (key in androidIntent.keySet()) profile.put(key, androidIntent.get(key))
        open(MirrorState(deviceId = deviceId), signalingUrl, profile, androidIntent) {
            it.configureNetwork(arrayOf(phoneIp), emptyArray())
        }
        started = callback
    }

    fun updateScreenPushParams(params: Bundle) {
        ProjectionManager.instance.updateParams(params)
        stretch = params.getBooleanOrDefault("v_stretch_fill", stretch)
    }

    fun stopScreenPush(reason: String?): HippyMap = close(reason ?: "USER_STOPPED").toMap()

    fun stop(sessionId: String?, reason: String): HippyMap {
        // A null id stops whatever is current. A non-null id that no longer matches is rejected,
        // so an old request cannot close a newer session.
        if (sessionId != null && sessionId != current.sessionId) throw IllegalStateException("STALE_SESSION")
        return close(MirrorErrors.format(reason)).toMap()
    }
}
