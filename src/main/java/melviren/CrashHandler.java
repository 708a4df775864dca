package melviren;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The crash handler. install(context) installs it as the default UncaughtExceptionHandler: an uncaught
 * exception is saved to files/crash/crash_<time>.log, the tracked activities are finished, and
 * the exception goes on to the handler that was there before. On a later start drainCrashFiles(consumer) hands
 * back each saved crash file, oldest first.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler instance = new CrashHandler();

    private final Logger logger = new LogcatLogger();
    private volatile File crashDir;
    private Thread.UncaughtExceptionHandler previous;

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Installing again (both start-up stages call this) keeps the first chain.
     */
    public synchronized void install(Context context) {
        crashDir = new File(context.getFilesDir(), "crash");
        if (Thread.getDefaultUncaughtExceptionHandler() == this) return;
        ActivityTracker.getInstance().init((Application) context.getApplicationContext());
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * A file the consumer returns from is removed; one it fails on is logged and left in place for
     * the next start.
     */
    public void drainCrashFiles(Function1<? super File, Unit> consumer) {
        File dir = crashDir;
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.endsWith(".log"));
        if (files == null) return;
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        for (File file : files) {
            try {
                consumer.invoke(file);
                file.delete();
            } catch (Throwable t) {
                logger.warn(TAG, "crash file not handled: " + file.getName(), t);
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            File file = save(thread, throwable);
            logger.error(TAG, "crash saved to " + file, throwable);
        } catch (Throwable t) {
            logger.error(TAG, "crash not saved", t);
        }
        ActivityTracker.getInstance().finishAll();
        if (previous != null) previous.uncaughtException(thread, throwable);
    }

    private File save(Thread thread, Throwable throwable) throws IOException {
        File dir = crashDir;
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        Date now = new Date();
        File file = new File(dir, "crash_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(now) + ".log");
        try (FileWriter w = new FileWriter(file)) {
            w.write("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(now) + "\n");
            w.write("thread: " + thread.getName() + "\n");
            w.write("foreground: " + ActivityTracker.getInstance().isForeground() + "\n");
            w.write("device: " + Build.MANUFACTURER + " " + Build.MODEL + " sdk " + Build.VERSION.SDK_INT + "\n\n");
            w.write(Log.getStackTraceString(throwable));
        }
        return file;
    }
}
