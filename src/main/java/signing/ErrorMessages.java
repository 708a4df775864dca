package signing;

/**
 * Text for the result codes of the native package signature check (TpkSig.verify; 0 is success).
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    public static String getMessage(int code) {
        return code == 0 ? "ok" : "signature check failed (" + code + ")";
    }
}
