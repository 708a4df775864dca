package device

/** A TV that commands are sent to. */
class CommandTarget {
    var host: String? = null
    var port: Int = 0
    var name: String? = null
}
