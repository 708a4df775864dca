package com.talterio.toolkit.utils.log;

import android.util.Log;

import java.nio.charset.Charset;

/**
 * log工具类，基于android.util.Log<br/>
 * 改进项如下：<br/>
 * 1. 优化 androidstudio ctrl+Click logcat的可点击性<br/>
 * 2. split过大日志<br/>
 */
public class SLog {

    public static boolean SHOW_LINE = false;
    /**
     * Number of matching frames to skip before reporting a location. With 0, the first frame
     * outside java.lang, dalvik.system and this package is used.
     */
    public static int CLASS_DEEP;
    public static boolean DEBUG = false;
    //Split日志
    public static int AUTO_SPLIT_THRESHOLD = 1300;
    /**
     * Per-line byte budget, header included. 1300 chars times at most 3 UTF-8 bytes each is 3900,
     * which stays under 4000.
     */
    public static int AUTO_SPLIT_BYTES = 4000;
    private static final String TAG = "ToolKit";

    public static String prefixCaller(String msg) {
        return callerInfo().append(msg).toString();
    }

    public static StringBuilder callerInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("[T]:").append(Thread.currentThread().getName());
        // caller location, e.g. (MainActivity.java:32)
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        int x = CLASS_DEEP;
        // Skips the frames of getStackTrace itself and of this logging package. If no frame
        // qualifies, no location is appended.
        for (StackTraceElement st : sts) if (!st.getClassName().startsWith("java.lang")
                && !st.getClassName().startsWith("dalvik.system")
                && !st.getClassName().startsWith("com.talterio.toolkit.utils.log")) {
            if (x > 0) {
                x--;
            } else {
                sb.append(" (").append(st.getFileName()).append(":").append(st.getLineNumber()).append(")");
                break;
            }
        }
        return sb.append(" ");
    }

    public static void printLine(final int level, String msg) {
        // A null message prints as "null" instead of throwing.
        msg = msg == null ? "null" : msg;

        if (msg.length() < AUTO_SPLIT_THRESHOLD) {
            Log.println(level, TAG,
                    new StringBuilder("-> ").append(SHOW_LINE ? prefixCaller(msg) : msg).toString());
            return;
        }

        printChunks(level, new StringBuilder("-> "), msg);
    }

    ////////////////////////////////////// Split Print //////////////////////////////////////

    /**
     * 按字节split<br/>
     *
     * @param level   优先级
     * @param header  prefix
     * @param address 实际的内容
     */
    public static void printChunks(
            final int level, StringBuilder header, final String address) {
        final Charset cs = Charset.forName("UTF-8");
        final byte[] ba = address.getBytes(cs);
        final int s = ba.length;

        // The caller is computed once and repeated on every chunk.
        if (SHOW_LINE) header.append(callerInfo());

        final int headerLen = header.toString().getBytes(cs).length;
        // Example: a 40-byte header leaves 3960 bytes. The floor of 4 keeps room for any single
        // UTF-8 sequence.
        int maxChunkSize = (AUTO_SPLIT_BYTES - headerLen > 4 ? AUTO_SPLIT_BYTES - headerLen : 4);

        // Char length, used to reset the header to its prefix before each chunk.
        final int len = header.length();

        int chunkEndPos;
        for (int i = 0; i < s; i = chunkEndPos) {
            chunkEndPos = Math.min(i + maxChunkSize, s);
            /*
                In the UTF-8 encoding, a byte of the form 10xxxxxx is a continuation byte,
                so the first step is to remove any continuation bytes from the end of the chunk,
                i.e. any byte matching the pattern 0x80 0x90 ...
             */
            if (chunkEndPos < s) {
                //最后一个字节，否则超界
                while (chunkEndPos > i && (ba[chunkEndPos] & 0b1100_0000) == 0b1000_0000) {
                    // Reading ba[chunkEndPos] is in bounds because chunkEndPos < s was checked.
                    --chunkEndPos;
                }
                // chunkEndPos points to the start of a multibyte sequence,
                // i.e. a byte matching the pattern 11xxxxxx.
                if (chunkEndPos == i) {
                    // Guarantees the loop advances by at least one byte.
                    chunkEndPos = i + 1;
                }
            }
            header.setLength(len);
            // Boundaries fall on lead bytes, so each chunk decodes whole characters.
            String chunk = new String(ba, i, chunkEndPos - i, cs);
            header.append(chunk);
            Log.println(level, TAG, header.toString());
        }
    }

    ////////////////////////////////////// EOF Split //////////////////////////////////////

    public static void logDF(String msg) {
        printLine(Log.DEBUG, msg);
    }

    public static void logD(String msg) {
        // The unforced variants print only when DEBUG is set. The F variants always print.
        if (DEBUG) printLine(Log.DEBUG, msg);
    }

    public static void logIF(String msg) {
        printLine(Log.INFO, msg);
    }

    public static void logI(String msg) {
        if (DEBUG) printLine(Log.INFO, msg);
    }

    public static void logWF(String msg) {
        printLine(Log.WARN, msg);
    }

    public static void logW(String msg) {
        if (DEBUG) printLine(Log.WARN, msg);
    }

    public static void logEF(String msg) {
        printLine(Log.ERROR, msg);
    }

    public static void logE(String msg) {
        if (DEBUG) printLine(Log.ERROR, msg);
    }
}
