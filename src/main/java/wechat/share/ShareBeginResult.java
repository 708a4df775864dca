/*
 * Immutable outcome of starting a share: whether the new share was accepted, and the grant URI of
 * an expired pending share that was dropped to make room, if there was one. Equality and hashing
 * use both fields.
 */
package wechat.share;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ShareBeginResult {
    public final boolean accepted;
    public final String expiredGrantUri;
    
    public ShareBeginResult(boolean accepted, String expiredGrantUri) {
        this.accepted = accepted;
        this.expiredGrantUri = expiredGrantUri;
    }

    // Default-argument constructor: bit 2 of the mask leaves expiredGrantUri null.
    public ShareBeginResult(boolean accepted, String expiredGrantUri, int mask, DefaultConstructorMarker marker) {
        // ShareSessionManager.beginShare calls this with mask 2 when it rejects a share, so a
        // rejection carries no expired grant.
        this(accepted, (mask & 2) != 0 ? null : expiredGrantUri);
    }
    
    public final boolean isAccepted() {
        return this.accepted;
    }
    
    public final String getExpiredGrantUri() {
        return this.expiredGrantUri;
    }
    
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShareBeginResult)) {
            return false;
        }
        
        ShareBeginResult that = (ShareBeginResult) other;
        if (this.accepted != that.accepted) return false;
        if (!Intrinsics.areEqual(this.expiredGrantUri, that.expiredGrantUri)) return false;
        
        return true;
    }
    
    public int hashCode() {
        int result = Boolean.hashCode(this.accepted);
        // Combines the fields with the usual 31 multiplier, and a null URI adds 0. For example,
        // (true, null) gives 1231 * 31 + 0 = 38161.
        result = 31 * result + (this.expiredGrantUri == null ? 0 : this.expiredGrantUri.hashCode());
        return result;
    }
    
    public String toString() {
        return "WechatImageShareBeginResult(accepted=" + this.accepted + ", expiredGrantUri=" + this.expiredGrantUri + ")";
    }
}
