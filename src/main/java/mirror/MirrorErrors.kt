package mirror

import java.util.Collections

/** Error codes of the mirror sessions, and the ids of the sessions still running. */
object MirrorErrors {
    private val CODE = Regex("[A-Z][A-Z0-9_]{0,63}")
    private val sessions = Sessions()

    /**
     * A message that is already a code (e.g. "SIGNAL_LIMIT") is the code; anything else, null
     * included, is NATIVE_ERROR.
     */
    @JvmStatic
    fun format(message: String?): String =
        if (message != null && CODE.matches(message)) message else "NATIVE_ERROR"

    @JvmStatic
    fun sessions(): Sessions = sessions

    class Sessions internal constructor() {
        private val ids = Collections.synchronizedSet(HashSet<String>())

        fun isActive(sessionId: String): Boolean = sessionId in ids

        internal fun add(sessionId: String) = ids.add(sessionId)

        internal fun remove(sessionId: String) = ids.remove(sessionId)
    }
}
