package dradelor.sdk.huan.log.base;

import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting shared by the log writers.
 */
public final class LogFormatUtils {

    /**
     * Formats with String.format; a format that does not match its arguments is returned as is.
     */
    public static String getFormatStr(String format, Object... args) {
        if (format == null || args == null || args.length == 0) return format;
        try {
            return String.format(Locale.ENGLISH, format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }

    /**
     * "[tag] msg", or just msg for an empty tag.
     */
    public static String formatLog(String tag, String msg) {
        return tag == null || tag.isEmpty() ? String.valueOf(msg) : "[" + tag + "] " + msg;
    }

    public static String formatLog(String tag, String msg, Object... args) {
        return formatLog(tag, getFormatStr(msg, args));
    }

    /**
     * The stack trace follows the message on the next line.
     */
    public static String formatLog(String tag, String msg, Throwable tr) {
        String text = formatLog(tag, msg);
        return tr == null ? text : text + "\n" + Log.getStackTraceString(tr);
    }

    public static String formatLog(String tag, String msg, Throwable tr, Object... args) {
        return formatLog(tag, getFormatStr(msg, args), tr);
    }

    /**
     * Start of the given "yyyy-MM-dd" day in local time, in ms; -1 when the date does not parse.
     */
    public static long getDateTime(String date) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date);
            return d == null ? -1 : d.getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    public static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * The date part of an xlog file name ("yyyyMMdd") for a time in ms.
     */
    public static String getXLogFileNameByTime(long time) {
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date(time));
    }
}
