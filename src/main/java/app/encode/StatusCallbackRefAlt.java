/*
 * Forwards each string to the receiving SessionListener's onStatus, like StatusCallbackRef, but
 * typed as Function1<String, Unit> so no cast is needed.
 */
package app.encode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class StatusCallbackRefAlt extends FunctionReferenceImpl implements Function1<String, Unit> {
    public StatusCallbackRefAlt(Object receiver) {
        super(1, receiver, PrilaNexSession.SessionListener.class, "onStatus", "onStatus(Ljava/lang/String;)V", 0);
    }

    @Override
    public Unit invoke(String str) {
        onStatus(str);
        return Unit.INSTANCE;
    }

    /**
     * A null string fails the not-null check before it reaches the listener.
     */
    public final void onStatus(String p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        ((PrilaNexSession.SessionListener) this.receiver).onStatus(p0);
    }
}
