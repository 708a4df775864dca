package app.prilanex

/** Progress and end of a direct cast. */
interface CastListener {
    fun onLogMessage(message: String)

    fun onFatalError(message: String, throwable: Throwable?)

    fun onStopped(reason: String)
}
