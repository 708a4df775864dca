/*
 * Extends progress callbacks with task lifecycle events (start, pause, resume and stop) plus error
 * and warning messages.
 */
package app.codec;

public interface TaskListener extends ProgressListener {
    void onError(String message);

    void onPause();

    void onResume();

    void onStart();

    void onStop();

    void onWarning(String message);
}
