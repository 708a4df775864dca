package app.update;

import x9.Function0;

import y9.Intrinsics;

public final class RecoverFlag {
    public boolean armed;

    /**
     * This is one-shot. The flag is cleared before recover runs, so recover runs at most once per
     * arm(), even if it throws.
     */
    public final void fireIfArmed(Function0 recover) {
        Intrinsics.e(recover, "recover");
        if (this.armed) {
            this.armed = false;
            recover.c();
        }
    }

    public final void arm() {
        this.armed = true;
    }
}
