package app.push;

/**
 * A screen push failure with the code the JS side receives.
 */
public class PushException extends RuntimeException {
    public final int code;

    public PushException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
