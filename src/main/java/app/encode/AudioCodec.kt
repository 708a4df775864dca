package app.encode

/**
 * The audio codec a cast asks for. [value] is the name the JS side and the saved settings use.
 */
enum class AudioCodec(val value: String) {
    AAC("aac"),
    PCM("pcm");

    /** The saved-settings name; the same text as [value]. */
    val key: String get() = value

    /** The codec actually used: the narrow real-time link forces PCM to AAC. */
    fun resolve(): AudioCodec = AAC

    /** The name sent to the TV. */
    fun getName(): String = name

    companion object {
        /** An unknown or null name gives AAC. */
        @JvmStatic
        fun fromValue(value: String?): AudioCodec = values().firstOrNull { it.value.equals(value, true) } ?: AAC

        @JvmStatic
        fun fromKey(key: String?): AudioCodec = fromValue(key)
    }
}
