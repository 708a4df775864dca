package ipc;

/**
 * A binder call to the mirror service that the remote did not handle or that failed; code is the
 * service's error code (-1 when the call was not handled).
 */
public class BinderCallException extends RuntimeException {
    public final int code;

    public BinderCallException(int code, String message) {
        super(message);
        this.code = code;
    }
}
