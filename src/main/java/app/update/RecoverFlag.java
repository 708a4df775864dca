/*
 * One-shot latch: arm sets it, and fireIfArmed runs the callback once, then clears it.
 */
package app.update;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class RecoverFlag {
    public boolean armed;

    public final void fireIfArmed(Function0 recover) {
        Intrinsics.checkNotNullParameter(recover, "recover");
        if (this.armed) {
            // Cleared before invoking, so a re-entrant call does not run recover twice.
            this.armed = false;
            recover.invoke();
        }
    }

    public final void arm() {
        this.armed = true;
    }
}
