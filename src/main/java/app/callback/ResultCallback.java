package app.callback;

/**
 * One-shot result of an asynchronous step; the receiver casts the value to what it expects.
 */
public interface ResultCallback {
    void accept(Object result);
}
