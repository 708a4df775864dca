package exception;

/**
 * A failed API call: the HTTP status (or a negative local code) and its message.
 */
public class ApiException extends RuntimeException {
    public final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
