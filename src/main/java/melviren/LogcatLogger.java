/*
 * Implements Logger by passing each call straight to android.util.Log at the matching priority:
 * info, warn, or error, with or without a throwable.
 */
package melviren;

import android.util.Log;

public class LogcatLogger implements Logger {
    @Override
    public void info(String tag, String message, Throwable t) {
        Log.i(tag, message, t);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void warn(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    @Override
    public void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
