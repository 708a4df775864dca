/*
 * Carries a short code string alongside a message and an optional cause, so callers can tell
 * download failures apart by code rather than by parsing message text.
 */
package app.filetransfer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DownloadException extends Exception {

    public final String code;

    public final String message;

    public DownloadException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.message = message;
    }

    public final String getCode() {
        return this.code;
    }

    /**
     * Returns the field set at construction, which holds the same message also passed to the
     * superclass.
     */
    @Override
    public String getMessage() {
        return this.message;
    }

    public DownloadException(String code, String message) {
        this(code, message, null);
    }

    /**
     * Bit 4 of the mask replaces cause with null. Every caller here passes 4 with null.
     */
    public DownloadException(String code, String message, Throwable cause, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(code, message, (mask & 4) != 0 ? null : cause);
    }
}
