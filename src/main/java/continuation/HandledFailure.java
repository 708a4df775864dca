/*
 * Wraps a failure cause with a handled flag stored as a volatile int, 1 for handled and 0 for
 * unhandled. An atomic field updater lets the flag move from unhandled to handled at most once
 * across threads.
 */
package continuation;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.DebugStringsKt;

public class HandledFailure {
    // The updater finds the field by this name.
    public static final AtomicIntegerFieldUpdater handledUpdater = AtomicIntegerFieldUpdater.newUpdater(HandledFailure.class, "_handled$volatile");
    public final Throwable cause;
    private volatile int _handled$volatile;

    public HandledFailure(Throwable cause, boolean handled) {
        this.cause = cause;
        _handled$volatile = handled ? 1 : 0;
    }

    public static final AtomicIntegerFieldUpdater getHandledUpdater() {
        return handledUpdater;
    }

    public final boolean isHandled() {
        return getHandledUpdater().get(this) == 1;
    }

    /**
     * Succeeds only for the caller that moves the flag from 0 to 1, and returns false if it was
     * already handled.
     */
    public final boolean tryMarkHandled() {
        return getHandledUpdater().compareAndSet(this, 0, 1);
    }

    public String toString() {
        return DebugStringsKt.getClassSimpleName(this) + "[" + this.cause + "]";
    }

    public HandledFailure(Throwable cause, boolean handled, int mask, DefaultConstructorMarker marker) {
        this(cause, (mask & 2) != 0 ? false : handled);
    }
}
