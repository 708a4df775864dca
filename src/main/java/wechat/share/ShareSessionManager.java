/*
 * Tracks at most one in-flight share at a time, keyed by request id and guarded by a single lock.
 * beginShare claims the slot, dropping a pending share older than 15 minutes and reporting that
 * share's grant. attachGrant records a grant URI once for the pending request. Either
 * completeShare or takeAbort ends the share, clearing the slot and returning the grant it held.
 * Time comes from an injected millisecond clock.
 */
package wechat.share;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ShareSessionManager {
    /**
     * Returns the current time in milliseconds as a Number. It is only compared against
     * startedAtMs for the expiry test.
     */
    public final Function0 clock;

    public ShareSessionManager(Function0 clockMs) {
        Intrinsics.checkNotNullParameter(clockMs, "clockMs");
        this.clock = clockMs;
        this.lock = new Object();
    }

    public static final long currentTimeMs() {
        // nanoTime divided by 1,000,000 gives milliseconds that are meaningful only as differences
        // between readings.
        return System.nanoTime() / 1000000L;
    }

    public final Object lock;

    /**
     * The single pending share, or null when idle. This class's methods read and replace it only
     * inside synchronized blocks on lock.
     */
    public PendingShare pending;

    public final ShareAbortResult takeAbort(String requestId) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        synchronized (this.lock) {
            PendingShare current = this.pending;
            // An abort for a different or stale request id leaves the pending share untouched and
            // returns null.
            if (current != null && Intrinsics.areEqual(current.getRequestId(), requestId)) {
                this.pending = null;
                return new ShareAbortResult(current.getGrantUri());
            }
            return null;
        }
    }

    public final ShareBeginResult beginShare(String requestId, ShareScene scene) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        Intrinsics.checkNotNullParameter(scene, "scene");
        synchronized (this.lock) {
            long now = ((Number) this.clock.invoke()).longValue();
            PendingShare current = this.pending;
            String expired = null;
            // A pending share older than 15 minutes is dropped and its grant handed back.
            if (current != null && now - current.getStartedAtMs() >= 900000L) {
                // With the 900000 ms limit, a share started at 1000 is still live at 900999 and
                // expired at 901000, because the test uses >=.
                expired = current.getGrantUri();
                this.pending = null;
            }

            // pending is still non-null here only when the existing share is live. In that case
            // the new request is rejected, and mask 2 leaves the expired grant null.
            if (this.pending != null) {
                return new ShareBeginResult(false, null, 2, null);
            } else {
                // The new share starts without a grant (mask 8 passes null for grantUri). Its
                // start time is the same now value used for the expiry check.
                this.pending = new PendingShare(requestId, scene, now, null, 8, null);
                // expired is non-null only when a stale share was dropped above and that share had
                // a grant.
                return new ShareBeginResult(true, expired);
            }
        }
    }

    public final boolean attachGrant(String requestId, String grantUri) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        Intrinsics.checkNotNullParameter(grantUri, "grantUri");
        synchronized (this.lock) {
            PendingShare current = this.pending;
            if (current == null) {
                return false;
            } else if (!Intrinsics.areEqual(current.getRequestId(), requestId)) {
                return false;
            } else if (StringsKt.isBlank(grantUri)) {
                return false;
            } else if (current.getGrantUri() != null) {
                return false;
            } else {
                // A grant attaches at most once per share. A second attach, a blank URI, or a
                // request id that is not the pending one all return false and change nothing.
                current.setGrantUri(grantUri);
                return true;
            }
        }
    }

    public final ShareCompletion completeShare(String requestId, int errCode) {
        synchronized (this.lock) {
            PendingShare current = this.pending;
            // A null requestId cannot match the pending id, which is always non-null, so such a
            // call returns null.
            if (current != null && Intrinsics.areEqual(requestId, current.getRequestId())) {
                this.pending = null;
                String errStr;
                // errCode maps 0 to success and -2 to cancel; any other value maps to failed with
                // a fixed message. In every branch the pending share has already been cleared and
                // its grant is returned.
                if (errCode != -2) {
                    if (errCode != 0) {
                        errStr = "WeChat share failed";
                        WechatImageShareResponse response = new WechatImageShareResponse(current.getRequestId(), current.getScene(), "failed", errCode, errStr);
                        return new ShareCompletion(response, current.getGrantUri());
                    } else {
                        WechatImageShareResponse response = new WechatImageShareResponse(current.getRequestId(), current.getScene(), "success", errCode, null, 16, null);
                        return new ShareCompletion(response, current.getGrantUri());
                    }
                } else {
                    WechatImageShareResponse response = new WechatImageShareResponse(current.getRequestId(), current.getScene(), "cancel", errCode, null, 16, null);
                    return new ShareCompletion(response, current.getGrantUri());
                }
            }
            return null;
        }
    }

    // Default-argument constructor: bit 1 of the mask selects the monotonic clock.
    public ShareSessionManager(Function0 clockMs, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? (Function0) () -> currentTimeMs() : clockMs);
    }

    /**
     * Snapshot of one pending share. Only grantUri can change, and in this file only attachGrant
     * sets it, while holding the manager's lock.
     */
    public static final class PendingShare {
        public final String requestId;
        public final ShareScene scene;
        public final long startedAtMs;
        public String grantUri;

        public PendingShare(String requestId, ShareScene scene, long startedAtMs, String grantUri) {
            Intrinsics.checkNotNullParameter(requestId, "requestId");
            Intrinsics.checkNotNullParameter(scene, "scene");
            this.requestId = requestId;
            this.scene = scene;
            this.startedAtMs = startedAtMs;
            this.grantUri = grantUri;
        }

        // Default-argument constructor: bit 8 of the mask leaves grantUri null.
        public PendingShare(String requestId, ShareScene scene, long startedAtMs, String grantUri, int mask, DefaultConstructorMarker marker) {
            this(requestId, scene, startedAtMs, (mask & 8) != 0 ? null : grantUri);
        }

        public final String getRequestId() { return this.requestId; }
        public final ShareScene getScene() { return this.scene; }
        public final long getStartedAtMs() { return this.startedAtMs; }
        public final String getGrantUri() { return this.grantUri; }
        public final void setGrantUri(String persisted) { this.grantUri = persisted; }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PendingShare)) {
                return false;
            }

            PendingShare that = (PendingShare) other;
            if (!Intrinsics.areEqual(this.requestId, that.requestId)) {
                return false;
            }
            if (this.scene != that.scene) {
                return false;
            }
            if (this.startedAtMs != that.startedAtMs) {
                return false;
            }
            if (!Intrinsics.areEqual(this.grantUri, that.grantUri)) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            int result = this.requestId.hashCode();
            result = 31 * result + this.scene.hashCode();
            result = 31 * result + Long.hashCode(this.startedAtMs);
            // Fields are combined with the usual 31 multiplier, and a null grantUri adds 0.
            result = (31 * result) + (this.grantUri == null ? 0 : this.grantUri.hashCode());
            return result;
        }

        public String toString() {
            return "Pending(requestId=" + this.requestId + ", scene=" + this.scene + ", startedAtMs=" + this.startedAtMs + ", grantUri=" + this.grantUri + ")";
        }
    }
}
