/*
 * Declares a single callback that receives a progress value as a long.
 */
package app.codec;

public interface ProgressListener {
    void onProgress(long progress);
}
