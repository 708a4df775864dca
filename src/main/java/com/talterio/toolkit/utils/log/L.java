/*
 * Static logging entry point: init checks a priority level, stores it, and installs an IESLog sink
 * that every static call forwards to. LLog prints through SLog under SLog's own fixed tag and
 * drops the caller's tag, while AndroidLog calls android.util.Log with the caller's tag. Methods
 * without the F suffix are filtered by isLogEnabled against logLevel, and F methods skip that
 * filter in both sinks. sink stays null until an init overload runs, so any earlier log call
 * throws NullPointerException.
 */
package com.talterio.toolkit.utils.log;

import android.util.Log;

/**
 * ToolKit打印的Log由这里发出去<br/>
 */
public class L {

    /**
     * Tag the log* shortcuts pass to the sink; it only reaches logcat through AndroidLog, since
     * LLog ignores tags.
     */
    private static final String TOOLKIT = "ToolKit";

    /**
     * Public and replaceable; every forwarding method below dereferences it without a null check.
     */
    public static IESLog sink;
    /**
     * Starts at Log.ERROR; a direct assignment here skips init's range check and leaves DEBUG and
     * SLog.DEBUG out of step.
     */
    public static int logLevel = Log.ERROR;
    @Deprecated
    public static boolean DEBUG = false;

    public static IESLog getLog() {
        return sink;
    }

    public static void init(int level) {
        // Always installs an LLog sink, so output goes through SLog rather than straight to
        // android.util.Log.
        init(new LLog(level <= Log.DEBUG), level);
    }

    @Deprecated
    public static void init(boolean debug) {
        // true maps to Log.VERBOSE (everything passes) and false maps to Log.ERROR (only
        // error-level calls pass).
        init(debug ? Log.VERBOSE : Log.ERROR);
    }

    public static void init(IESLog log, int level) {
        // The accepted range is Log.VERBOSE (2) through Log.ERROR (6), so Log.ASSERT (7) is
        // rejected.
        if (level < Log.VERBOSE || level > Log.ERROR) {
            throw new IllegalArgumentException("logLevel must be between 2 and 6");
        }

        logLevel = level;
        sink = log;
        // Both flags become true only when level is Log.VERBOSE; SLog.DEBUG also gates SLog's
        // non-F print methods, so an LLog call prints only if that flag and the sink's own level
        // check both pass.
        DEBUG = SLog.DEBUG = isLogEnabled(Log.VERBOSE);
    }

    @Deprecated
    public static void init(IESLog log, boolean debug) {
        init(log, debug ? Log.VERBOSE : Log.ERROR);
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static boolean isLogEnabled(int level) {
        // Lower numbers are more verbose: with logLevel at Log.WARN (5), isLogEnabled(Log.ERROR)
        // is true and isLogEnabled(Log.INFO) (4) is false.
        return logLevel <= level;
    }

    // ************************************************ CUSTOM ************************************************

    public static void vF(String tag, String msg) {
        // F variants forward to the sink unchanged; each sink shown prints them without consulting
        // logLevel.
        sink.vF(tag, msg);
    }

    public static void dF(String tag, String msg) {
        sink.dF(tag, msg);
    }

    public static void iF(String tag, String msg) {
        sink.iF(tag, msg);
    }

    public static void wF(String tag, String msg) {
        sink.wF(tag, msg);
    }

    public static void eF(String tag, String msg) {
        sink.eF(tag, msg);
    }

    public static void v(String tag, String msg) {
        // No filtering happens here; the installed sink applies isLogEnabled itself.
        sink.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        sink.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        sink.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        sink.w(tag, msg);
    }

    public static void wF(String tag, String msg, Throwable tr) {
        sink.wF(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        sink.e(tag, msg);
    }

    public static void eF(String tag, String msg, Throwable tr) {
        sink.eF(tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        sink.w(tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        sink.e(tag, msg, tr);
    }

    // ************************************************ SLOG LOG ************************************************

    public static void logDF(String msg) {
        // These shortcuts use the same sink as the tagged methods but always pass the TOOLKIT tag.
        sink.dF(TOOLKIT, msg);
    }

    public static void logD(String msg) {
        sink.d(TOOLKIT, msg);
    }

    public static void logIF(String msg) {
        sink.iF(TOOLKIT, msg);
    }

    public static void logI(String msg) {
        sink.i(TOOLKIT, msg);
    }

    public static void logWF(String msg) {
        sink.wF(TOOLKIT, msg);
    }

    public static void logWF(String msg, Throwable tr) {
        sink.wF(TOOLKIT, msg, tr);
    }

    public static void logW(String msg) {
        sink.w(TOOLKIT, msg);
    }

    public static void logW(String msg, Throwable tr) {
        sink.w(TOOLKIT, msg, tr);
    }

    public static void logEF(String msg) {
        sink.eF(TOOLKIT, msg);
    }

    public static void logEF(String msg, Throwable tr) {
        sink.eF(TOOLKIT, msg, tr);
    }

    public static void logE(String msg) {
        sink.e(TOOLKIT, msg);
    }

    public static void logE(String msg, Throwable tr) {
        sink.e(TOOLKIT, msg, tr);
    }

    // ************************************************ SLOG ************************************************
    public static final class LLog implements IESLog {

        /**
         * The showLine argument is not stored, so caller-location output depends only on
         * SLog.SHOW_LINE.
         */
        public LLog(boolean showLine) {
        }

        @Override
        public void v(String tag, String msg) {
            if (isLogEnabled(Log.VERBOSE)) {
                // Verbose messages are printed through SLog at Log.DEBUG priority, the same as d.
                SLog.logD(msg);
            }
        }

        @Override
        public void d(String tag, String msg) {
            if (isLogEnabled(Log.DEBUG)) {
                SLog.logD(msg);
            }
        }

        @Override
        public void i(String tag, String msg) {
            if (isLogEnabled(Log.INFO)) {
                SLog.logI(msg);
            }
        }

        @Override
        public void w(String tag, String msg) {
            if (isLogEnabled(Log.WARN)) {
                SLog.logW(msg);
            }
        }

        @Override
        public void e(String tag, String msg) {
            if (isLogEnabled(Log.ERROR)) {
                SLog.logE(msg);
            }
        }

        @Override
        public void vF(String tag, String msg) {
            // The tag is dropped, and SLog.logDF prints at debug priority with no level or DEBUG
            // check.
            SLog.logDF(msg);
        }

        @Override
        public void dF(String tag, String msg) {
            SLog.logDF(msg);
        }

        @Override
        public void iF(String tag, String msg) {
            SLog.logIF(msg);
        }

        @Override
        public void wF(String tag, String msg) {
            SLog.logWF(msg);
        }

        @Override
        public void eF(String tag, String msg) {
            SLog.logEF(msg);
        }

        @Override
        public void w(String tag, String msg, Throwable tr) {
            if (isLogEnabled(Log.WARN)) {
                // The stack trace is joined to the message after a newline, so long traces reach
                // SLog.printLine's split path once the text is at least 1300 characters.
                SLog.logW(msg + "\n" + Log.getStackTraceString(tr));
            }
        }

        @Override
        public void e(String tag, String msg, Throwable tr) {
            if (isLogEnabled(Log.ERROR)) {
                SLog.logE(msg + "\n" + Log.getStackTraceString(tr));
            }
        }

        @Override
        public void wF(String tag, String msg, Throwable tr) {
            SLog.logWF(msg + "\n" + Log.getStackTraceString(tr));
        }

        @Override
        public void eF(String tag, String msg, Throwable tr) {
            SLog.logEF(msg + "\n" + Log.getStackTraceString(tr));
        }
    }

    // ************************************************ ANDROID ************************************************

    public static final class AndroidLog implements IESLog {

        @Override
        public void vF(String tag, String msg) {
            // The caller's tag is used as given, and the message is printed at every logLevel.
            Log.v(tag, msg);
        }

        @Override
        public void dF(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void iF(String tag, String msg) {
            Log.i(tag, msg);
        }

        @Override
        public void wF(String tag, String msg) {
            Log.w(tag, msg);
        }

        @Override
        public void eF(String tag, String msg) {
            Log.e(tag, msg);
        }

        @Override
        public void wF(String tag, String msg, Throwable tr) {
            Log.w(tag, msg, tr);
        }

        @Override
        public void eF(String tag, String msg, Throwable tr) {
            Log.e(tag, msg, tr);
        }

        @Override
        public void v(String tag, String msg) {
            // Only calls whose priority is at or above logLevel reach android.util.Log.
            if (isLogEnabled(Log.VERBOSE)) {
                Log.v(tag, msg);
            }
        }

        @Override
        public void d(String tag, String msg) {
            if (isLogEnabled(Log.DEBUG)) {
                Log.d(tag, msg);
            }
        }

        @Override
        public void i(String tag, String msg) {
            if (isLogEnabled(Log.INFO)) {
                Log.i(tag, msg);
            }
        }

        @Override
        public void w(String tag, String msg) {
            if (isLogEnabled(Log.WARN)) {
                Log.w(tag, msg);
            }
        }

        @Override
        public void e(String tag, String msg) {
            if (isLogEnabled(Log.ERROR)) {
                Log.e(tag, msg);
            }
        }

        @Override
        public void w(String tag, String msg, Throwable tr) {
            if (isLogEnabled(Log.WARN)) {
                // The Throwable is handed to android.util.Log, which formats it, rather than being
                // joined to the message by hand.
                Log.w(tag, msg, tr);
            }
        }

        @Override
        public void e(String tag, String msg, Throwable tr) {
            if (isLogEnabled(Log.ERROR)) {
                Log.e(tag, msg, tr);
            }
        }
    }

    // ************************************************ INTERFACE ************************************************

    public interface IESLog {

        /**
         * In both sinks shown, the F methods print regardless of logLevel.
         */
        void vF(String tag, String msg);
        void dF(String tag, String msg);
        void iF(String tag, String msg);
        void wF(String tag, String msg);
        void eF(String tag, String msg);
        void wF(String tag, String msg, Throwable tr);
        void eF(String tag, String msg, Throwable tr);

        /**
         * Both sinks drop these calls when isLogEnabled is false for the method's own priority.
         */
        void v(String tag, String msg);
        void d(String tag, String msg);
        void i(String tag, String msg);
        void w(String tag, String msg);
        void e(String tag, String msg);
        void w(String tag, String msg, Throwable tr);
        void e(String tag, String msg, Throwable tr);
    }
}
