/*
 * A callback that takes a single string message.
 */
package melviren;

public interface MessageSink {
    void accept(String msg);
}
