/*
 * Checked exception carrying an error code, a non-null message, optional details and an optional
 * cause; getMessage returns the stored message field rather than the one kept by Exception.
 */
package canvas2d;

public final class AssetException extends Exception {
    public final String details;
    public final String errorCode;

    /**
     * Code and message are checked non-null; details and cause may be null.
     */
    public AssetException(String code, String message, String details, Throwable cause) {
        super(message, cause);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(code, "code");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        this.errorCode = code;
        this.message = message;
        this.details = details;
    }

    public AssetException(String code, String message, String details) {
        this(code, message, details, null);
    }

    public final String getDetails() {
        return this.details;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public final String message;

    public AssetException(String code, String message, String details, Throwable cause, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Bit 4 of mask forces details to null and bit 8 forces cause to null; mask 12, as
        // RegionMath.toIntBounds uses, drops both.
        this(code, message, (mask & 4) != 0 ? null : details, (mask & 8) != 0 ? null : cause);
    }
}
