/*
 * Holds one AV transport event as an immutable value: a required subscription id and a transport
 * state that may be null. Equality and hashing cover both fields, so two notifications with the
 * same id and state match as map keys or set members.
 */
package dlna;

import kotlin.jvm.internal.Intrinsics;

public final class AvTransportEventNotification
{
    public final String subscriptionId;
    public final String transportState;

    public AvTransportEventNotification(String subscriptionId, String transportState) {
        // Only the subscription id is null-checked; transportState may be null, and equals and
        // hashCode both handle that.
        Intrinsics.checkNotNullParameter(subscriptionId, "subscriptionId");
        this.subscriptionId = subscriptionId;
        this.transportState = transportState;
    }

    public final String getSubscriptionId() {
        return this.subscriptionId;
    }

    public final String getTransportState() {
        return this.transportState;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AvTransportEventNotification)) {
            return false;
        }
        AvTransportEventNotification avTransportEventNotification = (AvTransportEventNotification) object;
        if (!Intrinsics.areEqual(this.subscriptionId, avTransportEventNotification.subscriptionId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.transportState, avTransportEventNotification.transportState)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.subscriptionId.hashCode() * 31;
        String transportState = this.transportState;
        // A null state adds 0, so the hash is then just subscriptionId.hashCode() * 31.
        return result + (transportState == null ? 0 : transportState.hashCode());
    }

    @Override
    public String toString() {
        return "DlnaAvTransportEventNotification(subscriptionId=" + this.subscriptionId + ", transportState=" + this.transportState + ")";
    }
}
