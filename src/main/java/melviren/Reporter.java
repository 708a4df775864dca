/*
 * A callback that reports an event by its name and a description.
 */
package melviren;

public interface Reporter {
    void report(String eventName, String description);
}
