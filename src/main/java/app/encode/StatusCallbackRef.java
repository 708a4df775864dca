/*
 * Adapts a SessionListener to a one-argument Kotlin function: each string passed to invoke is
 * forwarded to the listener's onStatus, so encoder and audio code can report status.
 */
package app.encode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function reference to SessionListener.onStatus(String).
 */
public final class StatusCallbackRef extends FunctionReferenceImpl implements Function1 {
    public StatusCallbackRef(Object receiver) {
        super(1, receiver, PrilaNexSession.SessionListener.class, "onStatus", "onStatus(Ljava/lang/String;)V", 0);
    }

    /**
     * Casts the argument to String, so a value of another type fails here with a
     * ClassCastException.
     */
    @Override
    public Object invoke(Object str) {
        onStatus((String) str);
        return Unit.INSTANCE;
    }

    public final void onStatus(String p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((PrilaNexSession.SessionListener) this.receiver).onStatus(p0);
    }
}
