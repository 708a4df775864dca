// Stand-in for the native xlog writer (libextxlog, not here): appends each line given to <logDir>/<prefix>_<yyyyMMdd>.xlog.
package com.lorvirel.dradelor.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog {

    private static final String LEVELS = "VDIWEF";

    private static volatile int level;
    private static volatile String logDir;
    private static volatile String prefix;

    /**
     * Ignored here, so day files never split by size, unlike the native writer.
     */
    public static void setMaxFileSize(long size) {
    }

    public static void setMaxAliveTime(long seconds) {
    }

    /**
     * Ignored here; the native writer echoes lines to the console when open.
     */
    public static void setConsoleLogOpen(boolean open) {
    }

    /**
     * Opens the appender: lines at or above level go to day files under logDir.
     */
    public static void appenderOpen(int level, int mode, String cacheDir, String logDir,
            String prefix, int cacheDays, String pubKey) {
        Xlog.level = level;
        Xlog.logDir = logDir;
        Xlog.prefix = prefix;
        new File(logDir).mkdirs();
    }

    public static void setLogLevel(int level) {
        Xlog.level = level;
    }

    synchronized void write(int lvl, String tag, String msg) {
        if (logDir == null || lvl < level) return;
        Date now = new Date();
        File file = new File(logDir, prefix + "_"
                + new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(now) + ".xlog");
        try (FileWriter w = new FileWriter(file, true)) {
            w.write("[" + LEVELS.charAt(Math.max(0, Math.min(lvl, 5))) + "]["
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(now)
                    + "][" + Thread.currentThread().getName() + "][" + tag + "] " + msg + "\n");
        } catch (IOException ignored) {
        }
    }
}
