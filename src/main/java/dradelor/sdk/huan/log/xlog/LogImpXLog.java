/*
 * Backs ILog with the native xlog appender. loadSo loads the native library, init opens the
 * appender with directories and limits from LogConfig, and the logging calls then forward to
 * XLogger. init has to run after a successful loadSo and before any logging, since it installs the
 * Xlog instance that XLogger routes to. Variants taking a Throwable or format arguments, except d,
 * i and v, build their text with LogFormatUtils. getLogFilePath maps a date string to an existing
 * .xlog file under logDir.
 */
package dradelor.sdk.huan.log.xlog;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lorvirel.dradelor.xlog.XLogger;
import com.lorvirel.dradelor.xlog.Xlog;

import dradelor.sdk.huan.log.base.ILog;
import dradelor.sdk.huan.log.base.LogConfig;
import dradelor.sdk.huan.log.base.LogFormatUtils;

import java.io.File;
import java.util.Locale;

public class LogImpXLog extends ILog {
    private static final String TAG = LogImpXLog.class.getSimpleName();
    private final String namePrefix = "xlog";
    private static final String LIB_NAME = "extxlog";
    private static final String SO_PKG = "dradelor.so.log.xlog";
    private static final String DEFAULT_SUB_PATH = "/es_xlog";

    @Override
    public boolean loadSo() {
        // Catching Throwable means an UnsatisfiedLinkError from a missing library returns false
        // instead of propagating.
        try {
            System.loadLibrary(LIB_NAME);
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    @Override
    public String getSoName() {
        return LIB_NAME;
    }

    @Override
    public String getRemoteSoName() {
        return SO_PKG;
    }

    @Override
    public void init(Context context, LogConfig config, boolean isApkSoType) {
        Log.d(TAG, "init " + isApkSoType);
        String subPath = config.getSubPath();
        // subPath must be one segment with a leading slash: "/mylogs" is kept, while "mylogs",
        // "/a/b" or null fall back to "/es_xlog". The same subPath is appended to both the cache
        // and file paths.
        if (subPath == null || !subPath.matches("^/[^/]*$")) {
            subPath = DEFAULT_SUB_PATH;
        }
        String cacheDir = String.format(Locale.ENGLISH, "%s%s", config.getCachePath(), subPath);
        logDir = String.format(Locale.ENGLISH, "%s%s", config.getFilePath(), subPath);
        level = config.getLevel();
        Log.d(TAG, "init\ncacheDir " + cacheDir + "\nlogDir " + logDir);
        // The config gives megabytes, so 5 becomes 5242880 bytes; zero or a negative value is
        // passed to Xlog unchanged.
        long maxSize = config.getMaxFileSize();
        if (maxSize > 0) {
            maxSize = maxSize * (1024 * 1024L);
        }
        Xlog.setMaxFileSize(maxSize);
        // Converts days to seconds, so 7 days gives 604800.
        Xlog.setMaxAliveTime(config.getMaxAliveDay() * 24L * 3600L);
        Xlog.setConsoleLogOpen(false);
        // The limits above are set before the appender opens, and XLogger gets its implementation
        // only after that.
        Xlog.appenderOpen(level, 0, cacheDir, logDir, namePrefix, 0, "");
        XLogger.setLogImp(new Xlog());
    }

    @Override
    public void d(String tag, String msg) {
        XLogger.debug(tag, msg);
    }

    @Override
    public void d(String tag, String msgTemplate, Object... objects) {
        XLogger.debugFormat(tag, msgTemplate, objects);
    }

    @Override
    public void e(String tag, String msg) {
        XLogger.error(tag, msg);
    }

    @Override
    public void e(String tag, String msgTemplate, Object... objects) {
        // Routes through the four-argument overload with a null Throwable, so LogFormatUtils
        // formats the arguments rather than XLogger; f and w do the same.
        e(tag, msgTemplate, null, objects);
    }

    @Override
    public void e(String tag, String msg, Throwable throwable) {
        XLogger.error(tag, LogFormatUtils.formatLog(tag, msg, throwable));
    }

    @Override
    public void e(String tag, String msg, Throwable throwable, Object... objects) {
        XLogger.error(tag, LogFormatUtils.formatLog("", msg, throwable, objects));
    }

    @Override
    public void f(String tag, String msg) {
        XLogger.fatal(tag, msg);
    }

    @Override
    public void f(String tag, String msgTemplate, Object... objects) {
        f(tag, msgTemplate, null, objects);
    }

    @Override
    public void f(String tag, String msg, Throwable throwable) {
        XLogger.fatal(tag, LogFormatUtils.formatLog(tag, msg, throwable));
    }

    @Override
    public void f(String tag, String msg, Throwable throwable, Object... objects) {
        XLogger.fatal(tag, LogFormatUtils.formatLog("", msg, throwable, objects));
    }

    @Override
    public void flush() {
        XLogger.flush(true);
    }

    @Override
    public void i(String tag, String msg) {
        XLogger.info(tag, msg);
    }

    @Override
    public void i(String tag, String msgTemplate, Object... objects) {
        XLogger.infoFormat(tag, msgTemplate, objects);
    }

    @Override
    public void v(String tag, String msg) {
        XLogger.verbose(tag, msg);
    }

    @Override
    public void v(String tag, String msgTemplate, Object... objects) {
        XLogger.verboseFormat(tag, msgTemplate, objects);
    }

    @Override
    public void w(String tag, String msg) {
        XLogger.warn(tag, msg);
    }

    @Override
    public void w(String tag, String msgTemplate, Object... objects) {
        w(tag, msgTemplate, null, objects);
    }

    @Override
    public void w(String tag, String msg, Throwable throwable) {
        XLogger.warn(tag, LogFormatUtils.formatLog(tag, msg, throwable));
    }

    @Override
    public void w(String tag, String msg, Throwable throwable, Object... objects) {
        XLogger.warn(tag, LogFormatUtils.formatLog("", msg, throwable, objects));
    }

    @Override
    public void setLevel(int level) {
        // Keeps the base class level and the native appender's level in step.
        super.setLevel(level);
        Xlog.setLogLevel(level);
    }

    @Override
    public String getLogFilePath(String dates) {
        // Returns null for an empty string, for a date that does not parse to a positive time, or
        // when the file is absent. Otherwise it returns logDir/xlog_<date>.xlog.
        if (TextUtils.isEmpty(dates)) {
            return null;
        }
        long timestamp = LogFormatUtils.getDateTime(dates);
        if (timestamp > 0) {
            String dateStr = LogFormatUtils.getXLogFileNameByTime(timestamp);
            String logPath = logDir + File.separator + namePrefix + "_" + dateStr + ".xlog";
            if (LogFormatUtils.isFile(logPath)) {
                return logPath;
            }
        }
        return null;
    }
}
