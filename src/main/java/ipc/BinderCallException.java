package ipc;

/**
 * A binder transaction that the remote side did not handle; code is fixed at construction.
 */
public final class BinderCallException extends RuntimeException {
    public final int code;

    public BinderCallException(int code, String message) {
        super(message);
        this.code = code;
    }
}
