/*
 * One-shot state holder. From ACTIVE it moves either straight to SETTLED, or to CANCELLED and then
 * SETTLED, and each step is a compare-and-set, so only one competing thread wins it.
 * HttpClientUtils.settleTerminal loops over these calls.
 */
package app.media;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

public final class TerminalState {
    public final AtomicReference<TerminalStatus> state =
            new AtomicReference<>(TerminalStatus.ACTIVE);

    public final TerminalStatus getState() {
        TerminalStatus current = state.get();
        Intrinsics.checkNotNullExpressionValue(current, "get(...)");
        return current;
    }

    public final boolean tryCancel() {
        return state.compareAndSet(TerminalStatus.ACTIVE, TerminalStatus.CANCELLED);
    }

    public final boolean trySettle() {
        return state.compareAndSet(TerminalStatus.ACTIVE, TerminalStatus.SETTLED);
    }

    /**
     * Succeeds only after tryCancel has already succeeded.
     */
    public final boolean trySettleAfterCancel() {
        return state.compareAndSet(TerminalStatus.CANCELLED, TerminalStatus.SETTLED);
    }
}
