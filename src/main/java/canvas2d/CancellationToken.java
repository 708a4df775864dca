package canvas2d;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.io.Closeable;
import java.util.LinkedHashSet;

/**
 * Cancellation signal of one request (an export, a preview load). Once cancelled it stays
 * cancelled; each registered listener runs at most once.
 */
public final class CancellationToken {
    public volatile boolean cancelled;
    public final Object lock = new Object();
    public final LinkedHashSet<Function0> listeners = new LinkedHashSet<>();

    public final void cancel() {
        Iterable<Function0> snapshot;
        synchronized (this.lock) {
            if (this.cancelled) return;
            this.cancelled = true;
            snapshot = CollectionsKt.toList(this.listeners);
            this.listeners.clear();
        }
        // Listeners run outside the lock; a failing one does not stop the rest.
        for (Function0 listener : snapshot) {
            try {
                listener.invoke();
            } catch (Throwable ignored) {
            }
        }
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final void throwIfCancelled() throws AssetException {
        if (this.cancelled) {
            throw AssetErrors.cancelledError$default(null, null, 3, null);
        }
    }

    /**
     * Runs the listener on cancel, or at once when already cancelled. Closing the handle (any
     * number of times) unregisters it.
     */
    public final Closeable register(final Function0 listener) {
        boolean alreadyCancelled;
        synchronized (this.lock) {
            alreadyCancelled = this.cancelled;
            if (!alreadyCancelled) this.listeners.add(listener);
        }
        if (alreadyCancelled) {
            try {
                listener.invoke();
            } catch (Throwable ignored) {
            }
        }
        return () -> {
            synchronized (this.lock) {
                this.listeners.remove(listener);
            }
        };
    }

    /**
     * Runs the block under the token's lock, so a cancel cannot come between the check and the
     * block: a cancelled token throws CANCELLED and the block does not run.
     */
    public final Object runUnlessCancelled(Function0 block) throws AssetException {
        synchronized (this.lock) {
            throwIfCancelled();
            return block.invoke();
        }
    }
}
