/*
 * Process-wide set of callbacks fired when update state changes. All changes to the set happen
 * under one lock.
 */
package app.update;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import java.util.Iterator;
import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

public final class ListenerRegistry {

    public static final ListenerRegistry INSTANCE = new ListenerRegistry();

    public static final Object lock = new Object();

    /**
     * A LinkedHashSet ignores duplicate registrations and keeps registration order for
     * notification.
     */
    public static final LinkedHashSet<Function0> listeners = new LinkedHashSet<>();

    /**
     * Copies the set under the lock and invokes the copy outside it. Listeners can therefore add
     * or remove themselves without a concurrent-modification error, and one that throws does not
     * stop the rest.
     */
    public final void notifyListeners() {
        Iterable snapshot;
        synchronized (lock) {
            snapshot = CollectionsKt.toList(listeners);
        }
        Iterator iterator = snapshot.iterator();
        while (iterator.hasNext()) {
            try {
                ((Function0) iterator.next()).invoke();
            } catch (Throwable ignored) {
            }
        }
    }

    public final void addListener(Function0 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    public final void removeListener(Function0 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        synchronized (lock) {
            listeners.remove(listener);
        }
    }
}
