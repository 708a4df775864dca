/*
 * Immutable value returned when a pending share is aborted, carrying the grant URI that share
 * held, which may be null. Equality, hash and text form depend on that URI alone.
 */
package wechat.share;

import kotlin.jvm.internal.Intrinsics;

public final class ShareAbortResult {
    public final String grantUri;

    public ShareAbortResult(String grantUri) {
        this.grantUri = grantUri;
    }

    public final String getGrantUri() {
        return this.grantUri;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShareAbortResult)) {
            return false;
        }

        ShareAbortResult that = (ShareAbortResult) other;
        if (!Intrinsics.areEqual(this.grantUri, that.grantUri)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        String uri = this.grantUri;
        // A null URI hashes to 0, so every result without a grant has the same hash.
        return uri == null ? 0 : uri.hashCode();
    }

    public String toString() {
        return "WechatImageShareAbortResult(grantUri=" + this.grantUri + ")";
    }
}
