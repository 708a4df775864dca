/*
 * Cancellation, listener registration and commits all lock on one private object: register()
 * either adds a listener or, once cancelled, runs it in the caller, and run() checks and executes
 * its block under that lock, so cancel() waits for it.
 */
package app.filetransfer;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * The token FileTransferModule makes for each download. cancel() marks it cancelled once and runs
 * the registered listeners outside the lock; a commit running through run() finishes first.
 */
public final class CancelSignal implements CancellationToken {
    private final Object lock = new Object();
    private final LinkedHashSet<Function0<?>> listeners = new LinkedHashSet<>();
    /**
     * Volatile so isCancelled and throwIfCancelled, which read without the lock, see the write
     * made by cancel().
     */
    private volatile boolean cancelled;

    public void cancel() {
        List<Function0<?>> snapshot;
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            // Copying and clearing under the lock means each listener runs at most once, and none
            // can be added afterwards.
            snapshot = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Function0<?> listener : snapshot) {
            listener.invoke();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void throwIfCancelled() throws DownloadException {
        if (cancelled) {
            throw RequestValidation.cancelled$default(null, null, 3, null);
        }
    }

    @Override
    public Closeable register(Function0<?> listener) {
        synchronized (lock) {
            if (!cancelled) {
                listeners.add(listener);
                return () -> {
                    synchronized (lock) {
                        listeners.remove(listener);
                    }
                };
            }
        }
        // Reached only when the token is already cancelled, so the returned handle has nothing to
        // remove.
        listener.invoke();
        return () -> { };
    }

    @Override
    public Object run(Function0<?> block) throws DownloadException {
        synchronized (lock) {
            throwIfCancelled();
            return block.invoke();
        }
    }
}
