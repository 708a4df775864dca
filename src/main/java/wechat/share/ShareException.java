/*
 * Checked exception that carries a machine-readable error code beside the human-readable message.
 * Both are required to be non-null, and getMessage returns the stored message.
 */
package wechat.share;

import kotlin.jvm.internal.Intrinsics;

public final class ShareException extends Exception {
    public final String code;
    public final String message;
    
    public ShareException(String code, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
        this.message = message;
    }
    
    public final String getCode() {
        return this.code;
    }
    
    public String getMessage() {
        return this.message;
    }
}
