package chain;

/**
 * One link of a chain: handles the args itself, or hands them on with chain.proceed.
 */
public interface Interceptor {
    Object load(Chain chain, Object args);
}
