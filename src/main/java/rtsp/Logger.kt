package rtsp

/**
 * The rtsp library's logger. Library code logs through [getInstance]; the app plugs its own
 * logger in with [register]. Until then nothing is printed.
 */
interface Logger {
    fun w(tag: String, msg: String)
    fun i(tag: String, msg: String)
    fun v(tag: String, msg: String)
    fun e(tag: String, msg: String, throwable: Throwable)
    fun e(tag: String, msg: String)

    companion object {
        @Volatile
        private var delegate: Logger? = null

        private val forwarder = object : Logger {
            override fun w(tag: String, msg: String) { delegate?.w(tag, msg) }
            override fun i(tag: String, msg: String) { delegate?.i(tag, msg) }
            override fun v(tag: String, msg: String) { delegate?.v(tag, msg) }
            override fun e(tag: String, msg: String, throwable: Throwable) { delegate?.e(tag, msg, throwable) }
            override fun e(tag: String, msg: String) { delegate?.e(tag, msg) }
        }

        @JvmStatic
        fun register(logger: Logger) {
            delegate = logger
        }

        @JvmStatic
        fun getInstance(): Logger = forwarder
    }
}
