/*
 * Each writer is set up by init from a LogConfig and a debug flag, declares native-library hooks
 * (getSoName, getRemoteSoName, loadSo), keeps a numeric level, and offers one method family per
 * level.
 */
package dradelor.sdk.huan.log.base;

import android.content.Context;

/**
 * One log writer of HLog. Levels: 0 verbose, 1 debug, 2 info, 3 warning, 4 error, 5 fatal.
 */
public interface ILogBase {
    void init(Context context, LogConfig config, boolean debug);

    String getRemoteSoName();

    String getSoName();

    boolean loadSo();

    void setLevel(int level);

    int getLevel();

    /**
     * Each level has a plain-message form and a format-and-arguments form; w, e and f also take a
     * Throwable in both forms.
     */
    void v(String tag, String msg);

    void v(String tag, String format, Object... args);

    void d(String tag, String msg);

    void d(String tag, String format, Object... args);

    void i(String tag, String msg);

    void i(String tag, String format, Object... args);

    void w(String tag, String msg);

    void w(String tag, String format, Object... args);

    void w(String tag, String msg, Throwable tr);

    void w(String tag, String format, Throwable tr, Object... args);

    void e(String tag, String msg);

    void e(String tag, String format, Object... args);

    void e(String tag, String msg, Throwable tr);

    void e(String tag, String format, Throwable tr, Object... args);

    void f(String tag, String msg);

    void f(String tag, String format, Object... args);

    void f(String tag, String msg, Throwable tr);

    void f(String tag, String format, Throwable tr, Object... args);
}
