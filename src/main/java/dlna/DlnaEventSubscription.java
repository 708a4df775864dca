/*
 * Records an event subscription as an immutable pair of a required subscription id and its timeout
 * in seconds.
 */
package dlna;

import kotlin.jvm.internal.Intrinsics;

public final class DlnaEventSubscription
{

    public final String sid;
    /**
     * Only the id has a getter; the timeout is read through this public field.
     */
    public final int timeoutSeconds;

    public DlnaEventSubscription(String sid, int timeoutSeconds) {
        Intrinsics.checkNotNullParameter(sid, "sid");
        this.sid = sid;
        this.timeoutSeconds = timeoutSeconds;
    }

    public final String getSid() {
        return this.sid;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof DlnaEventSubscription)) {
            return false;
        }
        DlnaEventSubscription dlnaEventSubscription = (DlnaEventSubscription) object;
        if (!Intrinsics.areEqual(this.sid, dlnaEventSubscription.sid)) {
            return false;
        }
        if (this.timeoutSeconds != dlnaEventSubscription.timeoutSeconds) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The timeout is added as is, so an id hashing to h with a 1800-second timeout gives h *
        // 31 + 1800; the same id with a different timeout is unequal and hashes differently.
        return (this.sid.hashCode() * 31) + this.timeoutSeconds;
    }

    @Override
    public String toString() {
        return "DlnaEventSubscription(sid=" + this.sid + ", timeoutSeconds=" + this.timeoutSeconds + ")";
    }
}
