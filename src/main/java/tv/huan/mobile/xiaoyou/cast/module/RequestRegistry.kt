package tv.huan.mobile.xiaoyou.cast.module

import app.filetransfer.CancelSignal

/**
 * One active request per requestId for a module. FileTransferModule acquires an [Entry] holding
 * the request's [CancelSignal]; AlbumModule asks [stateOf] for a [RequestToken]. Only the holder
 * of the current entry or token settles the request, and nothing is settled once destroyed.
 */
class RequestRegistry {
    enum class State { REGISTERED, BUSY, DESTROYED }
    enum class RequestStatus { REGISTERED, BUSY, DESTROYED }

    class Entry(val signal: CancelSignal)
    class RequestToken
    class Acquired(val state: State, val entry: Entry?)
    class RequestState(val status: RequestStatus, val token: RequestToken?)

    private val lock = Any()
    private val active = HashMap<String, Any>()
    @Volatile private var destroyed = false

    @get:JvmName("destroyedState")
    val isDestroyed: Boolean get() = destroyed

    fun isDestroyed(): Boolean = destroyed

    fun acquire(requestId: String, signal: CancelSignal): Acquired = synchronized(lock) {
        when {
            destroyed -> Acquired(State.DESTROYED, null)
            active.containsKey(requestId) -> Acquired(State.BUSY, null)
            else -> Entry(signal).let { active[requestId] = it; Acquired(State.REGISTERED, it) }
        }
    }

    fun stateOf(requestId: String): RequestState = synchronized(lock) {
        when {
            destroyed -> RequestState(RequestStatus.DESTROYED, null)
            active.containsKey(requestId) -> RequestState(RequestStatus.BUSY, null)
            else -> RequestToken().let { active[requestId] = it; RequestState(RequestStatus.REGISTERED, it) }
        }
    }

    fun isCurrent(requestId: String, token: RequestToken): Boolean =
        synchronized(lock) { !destroyed && active[requestId] === token }

    /** Runs [block], which settles a promise, unless the engine is gone. */
    fun dispatch(block: () -> Unit) {
        synchronized(lock) { if (destroyed) return }
        block()
    }

    fun cancel(requestId: String) {
        val entry = synchronized(lock) { active[requestId] as? Entry }
        entry?.signal?.cancel()
    }

    /** Frees the request; [onSuccess] gets the result if it was still current, else [onSuppressedSuccess]. */
    fun <T> finish(requestId: String, entry: Entry, result: T, onSuccess: (T) -> Unit, onSuppressedSuccess: (T) -> Unit) {
        if (take(requestId, entry)) onSuccess(result) else onSuppressedSuccess(result)
    }

    /** Frees the request and runs [block] if it was still current. */
    fun release(requestId: String, entry: Entry, block: () -> Unit) {
        if (take(requestId, entry)) block()
    }

    fun complete(requestId: String, token: RequestToken, block: () -> Unit) {
        if (take(requestId, token)) block()
    }

    fun destroy() {
        val entries = synchronized(lock) {
            destroyed = true
            active.values.toList().also { active.clear() }
        }
        entries.forEach { (it as? Entry)?.signal?.cancel() }
    }

    private fun take(requestId: String, holder: Any): Boolean = synchronized(lock) {
        val current = active[requestId] === holder
        if (current) active.remove(requestId)
        current && !destroyed
    }
}
