/*
 * Sends DLNA debug and warning messages to the toolkit logger with a "DLNA " prefix. When that
 * logger throws, the message goes through android.util.Log, looked up by reflection under the tag
 * "DlnaLite", and then to stdout as a last resort; this fallback drops the prefix.
 */
package dlna2;

import com.talterio.toolkit.utils.log.L;

import kotlin.jvm.internal.Intrinsics;

public final class DlnaLogger {

    public static final DlnaLogger INSTANCE = new DlnaLogger();
    /**
     * Read by debug, warn and logReflectively, so setting it false silences all output from this
     * class; volatile so a change made on one thread is seen by the others.
     */
    public static volatile boolean enabled = true;

    public final void debug(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        if (enabled) {
            try {
                L.logD("DLNA " + message);
            } catch (Throwable err) {
                // Fall back to android.util.Log or stdout when the toolkit logger fails
                // Mask bit 8 passes a null throwable.
                INSTANCE.logReflectivelyDefault(INSTANCE, "D", "d", message, null, 8, null);
            }
        }
    }

    public final void warn(String message, Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");
        if (enabled) {
            try {
                L.logW("DLNA " + message, throwable);
            } catch (Throwable t) {
                INSTANCE.logReflectively("W", "w", message, throwable);
            }
        }
    }

    // Looks up android.util.Log at runtime so this also works off-device; prints to stdout otherwise
    public final void logReflectively(String level, String method, String message, Throwable throwable) {
        String line;
        if (enabled) {
            boolean logged;
            try {
                Class logClass = Class.forName("android.util.Log");
                if (throwable == null) {
                    // Log.d and Log.w take a tag and message, plus an optional throwable, so the
                    // method is chosen by name and argument count; any failure, such as the class
                    // being absent off-device, leaves logged false.
                    logClass.getMethod(method, String.class, String.class).invoke(null, "DlnaLite", message);
                } else {
                    logClass.getMethod(method, String.class, String.class, Throwable.class).invoke(null, "DlnaLite", message, throwable);
                }
                logged = true;
            } catch (Throwable t) {
                logged = false;
            }

            if (!logged) {
                // Example: level "W" and message "x" print "DlnaLite/W: x", followed by the stack
                // trace when a throwable was given.
                line = "DlnaLite/" + level + ": " + message;
                System.out.println(line);
                if (throwable != null) {
                    throwable.printStackTrace();
                }

            }

        }
    }

    // Default-argument bridge: bit 8 defaults the throwable to null
    public static void logReflectivelyDefault(DlnaLogger logger, String level, String method, String message, Throwable throwable, int mask, Object marker) {
        if ((mask & 8) != 0) {
            throwable = null;
        }
        logger.logReflectively(level, method, message, throwable);
    }

}
