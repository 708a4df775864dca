package melviren;

/**
 * Where the crash library writes its own messages.
 */
public interface Logger {
    void info(String tag, String message, Throwable t);

    void error(String tag, String message);

    void warn(String tag, String message, Throwable t);

    void error(String tag, String message, Throwable t);
}
