/*
 * Wraps another throwable as its cause, with a null message.
 */
package canvas2d;

public final class AssetWrapException extends Exception {
    public AssetWrapException(Throwable cause) {
        super(null, cause);
    }

    public AssetWrapException(Throwable cause, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Bit 1 of mask drops the cause, leaving neither message nor cause.
        this((mask & 1) != 0 ? null : cause);
    }
}
