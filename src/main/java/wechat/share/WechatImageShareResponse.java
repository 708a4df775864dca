/*
 * Immutable value that describes the result of a share request: the request id and scene it
 * answers, a result string, a numeric error code and an optional message. requestId, scene and
 * result must be non-null. message alone may be null, and equals, hashCode and toString all allow
 * for that. The extra constructor fills in defaults for omitted arguments according to a bit mask.
 */
package wechat.share;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WechatImageShareResponse {
    public final int errCode;
    public final String message;
    public final String requestId;
    public final String result;
    public final ShareScene scene;

    public WechatImageShareResponse(String requestId, ShareScene scene, String result, int errCode, String message) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        Intrinsics.checkNotNullParameter(scene, "scene");
        Intrinsics.checkNotNullParameter(result, "result");
        this.requestId = requestId;
        this.scene = scene;
        this.result = result;
        this.errCode = errCode;
        this.message = message;
    }

    public final int getErrCode() {
        return this.errCode;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final String getResult() {
        return this.result;
    }

    public final ShareScene getScene() {
        return this.scene;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WechatImageShareResponse)) return false;
        WechatImageShareResponse o = (WechatImageShareResponse) other;
        if (!Intrinsics.areEqual(this.requestId, o.requestId)) return false;
        if (this.scene != o.scene) return false;
        if (!Intrinsics.areEqual(this.result, o.result)) return false;
        if (this.errCode != o.errCode) return false;
        // message is compared with a null-aware check, so two responses with null messages are
        // equal if every other field matches.
        return Intrinsics.areEqual(this.message, o.message);
    }

    public int hashCode() {
        // errCode is added as a raw int, so error codes 0 and 1 change the hash by 31 before
        // message is added.
        int hash = ((((((this.requestId.hashCode() * 31) + this.scene.hashCode()) * 31) + this.result.hashCode()) * 31) + this.errCode) * 31;
        String str = this.message;
        // A null message adds 0, so a null message hashes the same as a message whose own hash is
        // 0.
        return hash + (str == null ? 0 : str.hashCode());
    }

    public String toString() {
        return "WechatImageShareResponse(requestId=" + this.requestId + ", scene=" + this.scene + ", result=" + this.result + ", errCode=" + this.errCode + ", message=" + this.message + ")";
    }

    // Default-argument constructor: bit 0x10 of the mask leaves the message null.
    public WechatImageShareResponse(String requestId, ShareScene scene, String result, int errCode, String message, int mask, DefaultConstructorMarker marker) {
        // For example, mask 0x10 makes message null whatever was passed, mask 0 keeps the given
        // message, and other bits have no effect here.
        this(requestId, scene, result, errCode, (mask & 0x10) != 0 ? null : message);
    }
}
