/*
 * Immutable value that holds a share request's id, image file and scene, with equality, hash and
 * string form built from those three fields. The constructor rejects null for all three, so
 * hashCode can call them without null checks.
 */
package wechat.share;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class WechatImageShareRequest {
    public final String requestId;
    public final File source;
    public final ShareScene scene;

    public WechatImageShareRequest(String requestId, File source, ShareScene scene) {
        Intrinsics.checkNotNullParameter(requestId, "requestId");
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(scene, "scene");
        this.requestId = requestId;
        this.source = source;
        this.scene = scene;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final ShareScene getScene() {
        return this.scene;
    }

    public final File getSource() {
        return this.source;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WechatImageShareRequest)) return false;
        WechatImageShareRequest o = (WechatImageShareRequest) other;
        if (!Intrinsics.areEqual(this.requestId, o.requestId)) return false;
        if (!Intrinsics.areEqual(this.source, o.source)) return false;
        return this.scene == o.scene;
    }

    public int hashCode() {
        // Combines id, file and scene in that order with multiplier 31, using the same fields that
        // equals compares, so equal requests give equal hashes.
        return (((this.requestId.hashCode() * 31) + this.source.hashCode()) * 31) + this.scene.hashCode();
    }

    public String toString() {
        return "WechatImageShareRequest(requestId=" + this.requestId + ", source=" + this.source + ", scene=" + this.scene + ")";
    }
}
