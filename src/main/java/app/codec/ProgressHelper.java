/*
 * Offers a static report hook whose body is empty, so it ignores both the listener and the
 * progress value.
 */
package app.codec;

public abstract class ProgressHelper {
    public static void report(ProgressListener listener, long progress) {
    }
}
