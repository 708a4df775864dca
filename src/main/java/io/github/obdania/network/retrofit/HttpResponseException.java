/*
 * Unchecked exception pairing an HTTP status code with a message; the code is readable directly or
 * through getCode.
 */
package io.github.obdania.network.retrofit;

public class HttpResponseException extends RuntimeException {
    public final int code;

    public HttpResponseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
