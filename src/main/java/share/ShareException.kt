package share

/** A share that can't be taken, by reason: UNSUPPORTED, UNREADABLE, CONFLICT, EMPTY_FILE, NO_SPACE, TOO_MANY, CANCELLED. */
class ShareException(val code: String) : Exception(code)
