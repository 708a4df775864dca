/*
 * Unchecked exception that carries an integer code with its message, readable through getCode.
 */
package app.media2;

public final class ErrorCodeException extends RuntimeException {
    public final int code;

    public ErrorCodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
