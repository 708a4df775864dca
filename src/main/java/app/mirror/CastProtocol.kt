package app.mirror

/** The protocol a stream is cast with; StreamParams reads it by ordinal. */
enum class CastProtocol {
    RUST_CAST,
}
