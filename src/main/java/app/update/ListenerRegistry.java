package app.update;

import h9.Result;
import h9.ResultKt;
import h9.Unit;

import i9.CollectionsKt;

import x9.Function0;

import java.util.Iterator;
import java.util.LinkedHashSet;

import y9.Intrinsics;

public final class ListenerRegistry {

    public static final ListenerRegistry INSTANCE = new ListenerRegistry();

    public static final Object lock = new Object();

    public static final LinkedHashSet<Function0> listeners = new LinkedHashSet<>();

    /**
     * The snapshot is taken under the lock and iterated outside it. Listeners can therefore add or
     * remove themselves during notification. A throwing listener is swallowed and the rest still
     * run, in insertion order.
     */
    public final void notifyListeners() {
        Iterable snapshot;
        synchronized (lock) {
            snapshot = CollectionsKt.m0(listeners);
        }
        Iterator iterator = snapshot.iterator();
        while (iterator.hasNext()) {
            try {
                Result.Companion companion = Result.b;
                ((Function0) iterator.next()).c();
                Result.b(Unit.INSTANCE);
            } catch (Throwable th) {
                Result.Companion companion = Result.b;
                Result.b(ResultKt.a(th));
            }
        }
    }

    /**
     * The set keeps a single entry when the same listener is added twice.
     */
    public final void addListener(Function0 listener) {
        Intrinsics.e(listener, "listener");
        synchronized (lock) {
            listeners.add(listener);
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void removeListener(Function0 listener) {
        Intrinsics.e(listener, "listener");
        synchronized (lock) {
            listeners.remove(listener);
            Unit unit = Unit.INSTANCE;
        }
    }
}
