/*
 * An IOException whose message is also kept as a readable reason field, so callers can branch on
 * the failure code.
 */
package app.update;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class ApkUpdateException extends IOException {
    public final String reason;

    public ApkUpdateException(String reason) {
        super(reason);
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    public final String getReason() {
        return this.reason;
    }
}
