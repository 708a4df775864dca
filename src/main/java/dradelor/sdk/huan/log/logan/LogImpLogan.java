/*
 * Routes the SDK's log calls into the Logan file-logging library. init reads the cache path, log
 * directory, level and encryption and retention settings from LogConfig, then starts LoganFacade
 * with them. Each level method has a fixed priority: v=0, d=1, i=2, w=3, e=4, f=5. It checks that
 * priority against the inherited level, formats the message with LogFormatUtils, and sends it with
 * the same priority. init must run before any logging, and getLogFilePath needs the logDir that
 * init sets.
 */
package dradelor.sdk.huan.log.logan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lorvirel.dradelor.logan.LoganConfig;
import com.lorvirel.dradelor.logan.LoganFacade;

import dradelor.sdk.huan.log.base.ILog;
import dradelor.sdk.huan.log.base.LogConfig;
import dradelor.sdk.huan.log.base.LogFormatUtils;

import java.io.File;

/**
 * Logan 写入文件
 */
public class LogImpLogan extends ILog {

    /**
     * Tag for this class's own logcat lines, kept apart from the messages written through Logan.
     */
    private static final String TAG = LogImpLogan.class.getSimpleName();

    /**
     * Fallback subdirectory, used when the configured sub path is not a single "/name" segment.
     */
    private static final String DEFAULT_SUB_PATH = "/logan_file";

    /**
     * Native library name that loadSo loads and getSoName reports.
     */
    private static final String LIB_NAME = "extlogan";

    /**
     * Set by init from the config's cache path and handed to Logan as its working directory.
     */
    private String cacheDir;

    /**
     * Package name that getRemoteSoName reports for the native library.
     */
    private static final String SO_PKG = "dradelor.so.log.logan";

    /**
     * Reads cacheDir and logDir, so it is only called at the end of init, after both are assigned.
     */
    private void initLogan(LogConfig config, boolean debug) {
        Log.d(TAG, "initLogan" + "\ncacheDir " + cacheDir + "\nlogDir " + logDir);
        LoganConfig loganConfig = new LoganConfig.Builder()
                .setDirectory(cacheDir)
                .setUserId(logDir)
                .setEncryptKey(config.getKey().getBytes())
                .setEncryptIv(config.getIv().getBytes())
                .setRetentionDays(config.getMaxAliveDay())
                .setMaxFileSize(config.getMaxFileSize())
                .setMaxTotalSize(config.getMinSpaceSize())
                .build();
        // Logan is initialised before the debug flag and writer callback are set on it.
        LoganFacade.init(loganConfig);
        //开启log
        LoganFacade.setDebug(debug);
        //输出回调
        LoganFacade.setWriter((cmd, code) -> {
            // The callback only echoes Logan's command and status code to logcat.
            Log.d(TAG, "clogan > cmd : " + cmd + " | code : " + code);
        });
    }

    @Override
    public void d(String tag, String showContent) {
        // Debug has priority 1, so it is written only when the configured level is 0 or 1; with
        // level 2 this call does nothing.
        if (1 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent), 1);
        }
    }

    @Override
    public void d(String tag, String showContent, Object... args) {
        if (1 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent, args), 1);
        }
    }

    @Override
    public void e(String tag, String showContent) {
        if (4 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent), 4);
        }
    }

    @Override
    public void e(String tag, String showContent, Object... args) {
        // Passes a null throwable so the four-argument overload does the level check and
        // formatting.
        e(tag, showContent, null, args);
    }

    @Override
    public void e(String tag, String showContent, Throwable t) {
        if (4 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent, t), 4);
        }
    }

    @Override
    public void e(String tag, String showContent, Throwable t, Object... args) {
        if (4 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent, t, args), 4);
        }
    }

    @Override
    public void f(String tag, String showContent) {
        // Priority 5 is the highest, so fatal messages pass any level up to 5.
        if (5 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent), 5);
        }
    }

    @Override
    public void f(String tag, String showContent, Object... args) {
        f(tag, showContent, null, args);
    }

    @Override
    public void f(String tag, String showContent, Throwable t) {
        if (5 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent, t), 5);
        }
    }

    @Override
    public void f(String tag, String showContent, Throwable t, Object... args) {
        if (5 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent, t, args), 5);
        }
    }

    @Override
    public void i(String tag, String showContent) {
        if (2 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent), 2);
        }
    }

    @Override
    public void i(String tag, String showContent, Object... args) {
        if (2 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent, args), 2);
        }
    }

    @Override
    public void init(Context context, LogConfig config, boolean debugMode) {
        Log.d(TAG, "init debug " + debugMode);
        String subPath = config.getSubPath();
        // The regex keeps exactly one leading slash followed by no other slash: "/mylogs" and "/"
        // are kept, while "mylogs" and "/a/b" become "/logan_file".
        if (subPath == null || !subPath.matches("^/[^/]*$")) {
            subPath = DEFAULT_SUB_PATH;
        }
        cacheDir = config.getCachePath();
        // For example, a file path "/data/app" with the default sub path gives
        // "/data/app/logan_file".
        logDir = config.getFilePath() + subPath;
        level = config.getLevel();
        // Runs last because initLogan reads cacheDir and logDir.
        initLogan(config, debugMode);
    }

    @Override
    public boolean loadSo() {
        // Throwable is caught so that an UnsatisfiedLinkError from a missing library returns false
        // instead of crashing.
        try {
            System.loadLibrary(LIB_NAME);
            return true;
        } catch (Throwable e) {
            // ignore
            return false;
        }
    }

    @Override
    public void v(String tag, String showContent) {
        // Verbose has priority 0, so it is written only when the level is 0 or lower.
        if (0 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent), 0);
        }
    }

    @Override
    public void v(String tag, String showContent, Object... args) {
        if (0 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent, args), 0);
        }
    }

    @Override
    public void w(String tag, String showContent) {
        if (3 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent), 3);
        }
    }

    @Override
    public void w(String tag, String showContent, Object... args) {
        w(tag, showContent, null, args);
    }

    @Override
    public void w(String tag, String showContent, Throwable t) {
        if (3 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent, t), 3);
        }
    }

    @Override
    public void w(String tag, String showContent, Throwable t, Object... args) {
        if (3 >= level) {
            LoganFacade.sendLog(LogFormatUtils.formatLog(tag, showContent, t, args), 3);
        }
    }

    @Override
    public String getLogFilePath(String dateStr) {
        // Returns null before init has set logDir, or when no date is given.
        if (TextUtils.isEmpty(logDir)
                || TextUtils.isEmpty(dateStr)) return null;
        // A parsed time of zero or less is treated as "no file".
        long time = LogFormatUtils.getDateTime(dateStr);
        if (time > 0) {
            // Log files are named by the numeric time under logDir, for example logDir + "/" +
            // time.
            String logPath = logDir + File.separator + time;
            boolean file = LogFormatUtils.isFile(logPath);
            if (file) {
                return logPath;
            }
        }
        return null;
    }

    @Override
    public void flush() {
        // No level check; the call goes straight to Logan.
        LoganFacade.flush();
    }

    @Override
    public String getRemoteSoName() {
        return SO_PKG;
    }

    @Override
    public String getSoName() {
        return LIB_NAME;
    }
}
