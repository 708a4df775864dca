/*
 * Writes log calls straight to android.util.Log, filtered by an on/off switch and a minimum level
 * taken from LogConfig in init. A call passes only when the console is on and its own level is at
 * or above the configured minimum, with 0 for v up to 5 for f. Format variants build the text
 * through LogFormatUtils.getFormatStr. No native library is loaded.
 */
package dradelor.sdk.huan.log;

import android.content.Context;
import android.util.Log;

import dradelor.sdk.huan.log.base.ILogBase;
import dradelor.sdk.huan.log.base.LogConfig;
import dradelor.sdk.huan.log.base.LogFormatUtils;

/**
 * 日志写入系统Console
 */
public class LogImpConsole implements ILogBase {
    // 控制台是否开启
    private boolean conOpen  = true;
    // 最低日志等级：0 verbose, 1 debug, 2 info, 3 warning, 4 error, 5 fatal
    private int level = 0;

    @Override
    public void init(Context context, LogConfig config, boolean debug) {
        if(config!=null) {
            level = config.getLevel();
            conOpen = config.isConOpen();
        }
    }

    @Override
    public String getRemoteSoName() {
        return "";
    }

    @Override
    public String getSoName() {
        return "";
    }

    @Override
    public boolean loadSo() {
        return false;
    }

    /**
     * Takes effect on the next call. No range is checked, so a level above 5 silences every
     * method.
     */
    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void v(String tag, String msg) {
        // Example: with level 3, v, d and i print nothing while w, e and f pass.
        if (conOpen && 0 >= level)
            Log.v(tag, msg);
    }

    @Override
    public void v(String tag, String format, Object... args) {
        if (conOpen && 0 >= level)
            Log.v(tag, LogFormatUtils.getFormatStr(format, args));
    }

    @Override
    public void d(String tag, String msg) {
        if (conOpen && 1 >= level) Log.d(tag, msg);
    }

    @Override
    public void d(String tag, String format, Object... args) {
        if (conOpen && 1 >= level)
            Log.d(tag, LogFormatUtils.getFormatStr(format, args));
    }

    @Override
    public void i(String tag, String msg) {
        if (conOpen && 2 >= level) Log.i(tag, msg);
    }

    @Override
    public void i(String tag, String format, Object... args) {
        if (conOpen && 2 >= level)
            Log.i(tag, LogFormatUtils.getFormatStr(format, args));
    }

    @Override
    public void w(String tag, String msg) {
        if (conOpen && 3 >= level) Log.w(tag, msg);
    }

    @Override
    public void w(String tag, String format, Object... args) {
        // Passing null as the Throwable picks the four-argument overload, so the level check and
        // formatting happen there.
        w(tag, format, null, args);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        if (conOpen && 3 >= level) Log.w(tag, msg, tr);
    }

    @Override
    public void w(String tag, String format, Throwable tr, Object... args) {
        if (conOpen && 3 >= level)
            Log.w(tag, LogFormatUtils.getFormatStr(format, args), tr);
    }

    @Override
    public void e(String tag, String msg) {
        if (conOpen && 4 >= level)
            Log.e(tag, msg);
    }

    @Override
    public void e(String tag, String format, Object... args) {
        // Same routing as w: the null Throwable sends the call to the four-argument overload.
        e(tag, format, null, args);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        if (conOpen && 4 >= level)
            Log.e(tag, msg, tr);
    }

    @Override
    public void e(String tag, String format, Throwable tr, Object... args) {
        if (conOpen && 4 >= level)
            Log.e(tag, LogFormatUtils.getFormatStr(format, args), tr);
    }

    @Override
    public void f(String tag, String msg) {
        // f writes at error priority through Log.e, and passes whenever the console is on and
        // level is 5 or lower.
        if (conOpen && 5 >= level) Log.e(tag, msg);
    }

    @Override
    public void f(String tag, String format, Object... args) {
        f(tag, format, null, args);
    }

    @Override
    public void f(String tag, String msg, Throwable tr) {
        if (conOpen && 5 >= level)
            Log.e(tag, msg, tr);
    }

    @Override
    public void f(String tag, String format, Throwable tr, Object... args) {
        if (conOpen && 5 >= level)
            Log.e(tag, LogFormatUtils.getFormatStr(format, args), tr);
    }

}
