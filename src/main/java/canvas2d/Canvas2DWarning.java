/*
 * Immutable warning pairing a code string with a message and an optional node id. Equality,
 * hashing and the string form cover all three fields, so identical warnings collapse into one
 * entry when stored in a set.
 */
package canvas2d;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Canvas2DWarning {
    @NotNull
    public final String code;
    @Nullable
    public final String nodeId;
    @NotNull
    public final String message;

    /**
     * A null nodeId is accepted as given, while a null code or message is rejected before any
     * field is set.
     */
    public Canvas2DWarning(@NotNull String code, @Nullable String nodeId, @NotNull String message) {
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
        this.nodeId = nodeId;
        this.message = message;
    }

    @NotNull
    public final String getCode() {
        return this.code;
    }

    @Nullable
    public final String getNodeId() {
        return this.nodeId;
    }

    @NotNull
    public final String getMessage() {
        return this.message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Canvas2DWarning)) {
            return false;
        }
        Canvas2DWarning other = (Canvas2DWarning) o;
        if (!Intrinsics.areEqual(this.code, other.code)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nodeId, other.nodeId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, other.message)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.code.hashCode() * 31;
        String nodeId = this.nodeId;
        // A null nodeId adds 0 to the hash. For example, code "x" with no node and message "m"
        // hashes to ("x".hashCode()*31 + 0)*31 + "m".hashCode().
        return (result + (nodeId == null ? 0 : nodeId.hashCode())) * 31 + this.message.hashCode();
    }

    @Override
    public String toString() {
        return "Canvas2DWarning(code=" + this.code + ", nodeId=" + this.nodeId + ", message=" + this.message + ")";
    }
}
