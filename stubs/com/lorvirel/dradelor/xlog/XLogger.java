// Stand-in for the xlog Java front (paired with the native writer, not here): passes each line to the Xlog stand-in.
package com.lorvirel.dradelor.xlog;

import java.util.Locale;

public final class XLogger {

    private static volatile Xlog imp;

    public static void setLogImp(Xlog xlog) {
        imp = xlog;
    }

    private static void log(int level, String tag, String msg) {
        Xlog x = imp;
        if (x != null) x.write(level, tag, msg);
    }

    private static String format(String fmt, Object... args) {
        return args == null || args.length == 0 ? fmt : String.format(Locale.ENGLISH, fmt, args);
    }

    public static void verbose(String tag, String msg) {
        log(0, tag, msg);
    }

    public static void debug(String tag, String msg) {
        log(1, tag, msg);
    }

    public static void info(String tag, String msg) {
        log(2, tag, msg);
    }

    public static void warn(String tag, String msg) {
        log(3, tag, msg);
    }

    public static void error(String tag, String msg) {
        log(4, tag, msg);
    }

    public static void fatal(String tag, String msg) {
        log(5, tag, msg);
    }

    public static void verboseFormat(String tag, String fmt, Object... args) {
        log(0, tag, format(fmt, args));
    }

    public static void debugFormat(String tag, String fmt, Object... args) {
        log(1, tag, format(fmt, args));
    }

    public static void infoFormat(String tag, String fmt, Object... args) {
        log(2, tag, format(fmt, args));
    }

    /**
     * Lines are written as they come, so there is nothing buffered to flush.
     */
    public static void flush(boolean sync) {
    }
}
