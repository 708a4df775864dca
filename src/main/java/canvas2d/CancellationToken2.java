/*
 * One-shot cancellation signal: listeners registered with addListener run when close is first
 * called, and throwIfClosed turns a closed token into a CANCELLED AssetException. The lock guards
 * both the listener set and the closed flag. As a result, each listener is either stored before
 * close takes its snapshot or run at once by addListener, so the token runs it exactly once.
 */
package canvas2d;

import kotlin.collections.CollectionsKt;

import java.io.Closeable;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class CancellationToken2 {
    /**
     * Volatile so isClosed and throwIfClosed can read it without taking the lock.
     */
    public volatile boolean closed;
    public final Object lock = new Object();
    /**
     * Insertion-ordered, so close runs listeners in registration order; adding the same function
     * object twice keeps one entry.
     */
    public final LinkedHashSet listeners = new LinkedHashSet();

    /**
     * Removing after close is harmless because close has already cleared the set.
     */
    public static final void addListener$lambda$1(CancellationToken2 token, kotlin.jvm.functions.Function0 listener) {
        synchronized (token.lock) {
            token.listeners.remove(listener);
        }
    }

    // Marks the token closed and runs a snapshot of the listeners outside the lock, ignoring their failures
    public final void close() {
        Iterable snapshot;
        synchronized (this.lock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            snapshot = CollectionsKt.toList(this.listeners);
            // Clearing the set drops the token's references to the listeners, so a later
            // unregister finds nothing.
            this.listeners.clear();
        }
        Iterator it = snapshot.iterator();
        while (it.hasNext()) {
            // A listener that throws is ignored so the remaining ones still run.
            try {
                ((kotlin.jvm.functions.Function0) it.next()).invoke();
            } catch (Throwable error) {
            }
        }
    }

    public final boolean isClosed() {
        return this.closed;
    }

    // Runs the listener at once if already closed; closing the returned handle unregisters it
    public final Closeable addListener(final kotlin.jvm.functions.Function0 listener) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "listener");
        boolean alreadyClosed = false;
        synchronized (this.lock) {
            if (this.closed) {
                alreadyClosed = true;
            } else {
                this.listeners.add(listener);
            }
        }
        if (alreadyClosed) {
            try {
                // Runs on the calling thread, after the lock is released.
                listener.invoke();
            } catch (Throwable error) {
            }
        }
        return new Closeable() {
            @Override
            public final void close() {
                CancellationToken2.addListener$lambda$1(CancellationToken2.this, listener);
            }
        };
    }

    public final void throwIfClosed() throws AssetException {
        if (this.closed) {
            // Mask 3 gives the default message "operation was cancelled" and no cause.
            throw AssetErrors.cancelledError$default(null, null, 3, null);
        }
    }
}
