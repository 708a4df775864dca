package chain;

/**
 * The rest of a chain, as seen by one interceptor.
 */
public interface Chain {
    /**
     * Runs the next interceptor with args, or returns null when none is left.
     */
    Object proceed(Object args);
}
