/*
 * Wraps an OkHttp Call as a zero-argument Kotlin function. OkHttpFetcher registers one with a
 * cancellation token, so invoking it cancels the call in flight.
 */
package app.media;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import okhttp3.Call;

/** Bound reference to {@link Call#cancel()}, used as a cancellation callback. */
public final class CancelCall extends FunctionReferenceImpl
        implements Function0 {
    public CancelCall(Object call) { super(0, call, Call.class, "cancel", "cancel()V", 0); }

    @Override
    public Object invoke() {
        cancelCall();
        return Unit.INSTANCE;
    }

    /**
     * The receiver is cast when this runs, so a non-Call receiver given to the constructor fails
     * here with ClassCastException.
     */
    public final void cancelCall() { ((Call) this.receiver).cancel(); }
}
