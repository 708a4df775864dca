/*
 * Immutable pairing of the response reported for a finished share with the grant URI that share
 * held. The response must be non-null, while the URI may be null. Equality and hashing cover both
 * fields.
 */
package wechat.share;

import kotlin.jvm.internal.Intrinsics;

public final class ShareCompletion {
    public final String grantUri;
    public final WechatImageShareResponse response;

    public ShareCompletion(WechatImageShareResponse response, String grantUri) {
        Intrinsics.checkNotNullParameter(response, "response");
        this.response = response;
        this.grantUri = grantUri;
    }
    public final String getGrantUri() { return this.grantUri; }
    public final WechatImageShareResponse getResponse() { return this.response; }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShareCompletion)) {
            return false;
        }

        ShareCompletion that = (ShareCompletion) other;
        if (!Intrinsics.areEqual(this.response, that.response)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.grantUri, that.grantUri)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // response is non-null because of the constructor check, so only grantUri needs the null
        // branch.
        int result = this.response.hashCode();
        result = (31 * result) + (this.grantUri == null ? 0 : this.grantUri.hashCode());
        return result;
    }

    public String toString() {
        return "WechatImageShareCompletion(response=" + this.response + ", grantUri=" + this.grantUri + ")";
    }
}
