/*
 * Immutable holder for the outcome of a resumed continuation, together with the cancellation
 * callbacks and cause attached to it. copy builds a variant with some fields changed.
 * callCancelHandlers hands the stored handler and onCancellation callback to a
 * CancellableContinuationImpl, which invokes them with a cancellation cause. Equality, hashing and
 * toString cover all five fields.
 */
package continuation;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CancelHandler;
import kotlinx.coroutines.CancellableContinuationImpl;

public final class CompletedContinuation {
    public final Object result;
    public final CancelHandler cancelHandler;
    public final Function3 onCancellation;
    public final Object idempotentResume;
    public final Throwable cancelCause;

    public CompletedContinuation(Object result, CancelHandler cancelHandler, Function3 onCancellation, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = onCancellation;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }

    /**
     * Default-argument bridge for copy: each set bit in mask keeps the instance's current field
     * instead of the argument, bit 1 for result through bit 16 for cancelCause. For example, mask
     * 6 keeps cancelHandler and onCancellation and takes the other three from the arguments.
     */
    public static CompletedContinuation copy$default(CompletedContinuation instance, Object result, CancelHandler cancelHandler, Function3 onCancellation, Object idempotentResume, Throwable cancelCause, int mask, Object marker) {
        return instance.copy((mask & 1) != 0 ? instance.result : result, (mask & 2) != 0 ? instance.cancelHandler : cancelHandler, (mask & 4) != 0 ? instance.onCancellation : onCancellation, (mask & 8) != 0 ? instance.idempotentResume : idempotentResume, (mask & 16) != 0 ? instance.cancelCause : cancelCause);
    }

    public final CompletedContinuation copy(Object result, CancelHandler cancelHandler, Function3 onCancellation, Object idempotentResume, Throwable cancelCause) {
        return new CompletedContinuation(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    public final boolean hasCancelCause() {
        return this.cancelCause != null;
    }

    /**
     * Each callback is forwarded only if present, the handler before onCancellation. The handler
     * receives only the cause, while onCancellation also receives the stored result.
     */
    public final void callCancelHandlers(CancellableContinuationImpl resumeScope, Throwable cause) {
        CancelHandler handler = this.cancelHandler;
        if (handler != null) {
            resumeScope.callCancelHandler(handler, cause);
        }

        Function3 onCancel = this.onCancellation;
        if (onCancel != null) {
            resumeScope.callOnCancellation(onCancel, cause, this.result);
        }
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompletedContinuation)) {
            return false;
        }
        CompletedContinuation other = (CompletedContinuation) o;
        if (!Intrinsics.areEqual(this.result, other.result)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cancelHandler, other.cancelHandler)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.onCancellation, other.onCancellation)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.idempotentResume, other.idempotentResume)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cancelCause, other.cancelCause)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        Object result = this.result;
        // Each field's hash, 0 for null, is added to the running value, which is then multiplied
        // by 31. The last field, cancelCause, is added without a further multiply.
        int h = (result == null ? 0 : result.hashCode()) * 31;
        CancelHandler handler = this.cancelHandler;
        int h1 = (h + (handler == null ? 0 : handler.hashCode())) * 31;
        Function3 onCancel = this.onCancellation;
        int h2 = (h1 + (onCancel == null ? 0 : onCancel.hashCode())) * 31;
        Object resume = this.idempotentResume;
        int h3 = (h2 + (resume == null ? 0 : resume.hashCode())) * 31;
        Throwable cause = this.cancelCause;
        return h3 + (cause != null ? cause.hashCode() : 0);
    }

    public String toString() {
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ")";
    }

    /**
     * Mask bits 2, 4, 8 and 16 null out cancelHandler, onCancellation, idempotentResume and
     * cancelCause respectively. result is always taken as passed, so mask 30 yields a continuation
     * carrying only result.
     */
    public CompletedContinuation(Object result, CancelHandler cancelHandler, Function3 onCancellation, Object idempotentResume, Throwable cancelCause, int mask, DefaultConstructorMarker marker) {
        this(result,
            (mask & 2) != 0 ? null : cancelHandler,
            (mask & 4) != 0 ? null : onCancellation,
            (mask & 8) != 0 ? null : idempotentResume,
            (mask & 16) != 0 ? null : cancelCause);
    }
}
