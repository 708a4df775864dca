/*
 * Holds log calls made before the logging backend is ready, and replays them through HLog later.
 * Before init, cacheLog keeps at most 30 entries in a queue. init with true switches to an
 * unbounded list, while init with false discards the queue, so later calls are dropped with a
 * warning. flushAndClear writes the queue and then the list through HLog, each message prefixed
 * with its capture time and thread id. It then sets both caches to null, so any cacheLog after a
 * flush is dropped.
 */
package dradelor.sdk.huan.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class EarlyHLogCacheManager {
    private static final String TAG = EarlyHLogCacheManager.class.getSimpleName();
    private static final int MAX_PRE_INIT_LOGS = 30; // 预存日志最大数量
    /**
     * 预初始化阶段缓存日志列表
     */
    private static ConcurrentLinkedQueue<EarlyLogBean> mPreInitLogs = new ConcurrentLinkedQueue<>();
    /**
     * Volatile so a thread calling cacheLog sees the switch made by init; nothing in this class
     * sets it back to false.
     */
    private static volatile boolean mHasInitCalled = false;
    /**
     * 调用init(true)后缓存日志列表
     */
    private static CopyOnWriteArrayList<EarlyLogBean> mEarlyLogs;
    /**
     * Set only by init. Together with a non-null mEarlyLogs, it decides whether calls made after
     * init are stored.
     */
    private static boolean mCacheEarlyLogs = false;
    /**
     * Starts true, so every cacheLog before init echoes to the system log until init replaces it
     * with its own flag.
     */
    private static boolean debug = true;

    public static class EarlyLogBean {
        int level;
        String tag;
        String message;
        String format;
        Object[] args;
        Throwable tr;
        long threadId;
        long timestamp;

        public EarlyLogBean(int level, String tag, String message, String format, Object[] args, Throwable tr, long threadId, long timestamp) {
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.format = format;
            this.args = args;
            this.tr = tr;
            this.threadId = threadId;
            this.timestamp = timestamp;
        }
    }

    /**
     * 缓存日志，两个时机：
     * 1. mHasInitCalled=false时，即调用init()前
     * 2. mHasInitCalled=true且mCacheEarlyLogs=true且mEarlyLogs!=null时，即调用了init(true)后
     */
    public static void cacheLog(int level, String tag, String message, String format, Object[] args, Throwable tr) {
        if (debug) {
            Log.d(TAG, "cacheLog " + level + " " + tag + " " + message + " " + format);
        }
        CopyOnWriteArrayList<EarlyLogBean> earlyLogs;
        // Before init, an entry is stored only while fewer than 30 are held. From the 31st call
        // on, new entries are not stored, only reported with a warning.
        if (!mHasInitCalled) {
            // Copied to a local because init with false or flushAndClear can set the field to null
            // at any time.
            ConcurrentLinkedQueue<EarlyLogBean> preInitLogs = mPreInitLogs;
            if (preInitLogs != null) {
                if (preInitLogs.size() < MAX_PRE_INIT_LOGS) {
                    preInitLogs.offer(new EarlyLogBean(level, tag, message, format, args, tr, Thread.currentThread().getId(), System.currentTimeMillis()));
                } else {
                    Log.w(TAG, "预存已满 " + MAX_PRE_INIT_LOGS + "，丢弃旧日志");
                }
            }
        } else if (mCacheEarlyLogs && (earlyLogs = mEarlyLogs) != null) {
            earlyLogs.add(new EarlyLogBean(level, tag, message, format, args, tr, Thread.currentThread().getId(),
                    System.currentTimeMillis()));
        } else {
            // Reached after init with false or after a flush. The warning shows the message, or
            // the raw format when there is no message.
            if (message != null) {
                Log.w(TAG, String.format("初始化未完成，日志丢弃%s %s", tag, message));
            } else {
                Log.w(TAG, String.format("初始化未完成，日志丢弃%s %s", tag, format));
            }
        }
    }

    /**
     * 回写缓存的日志，并清空缓存
     */
    public static void flushAndClear() {
        if (debug) {
            HLog.d(TAG, "flushAndClear preInitLogs: " + (mPreInitLogs != null ? mPreInitLogs.size() : 0) + ", "
                    + "earlyLogs: "
                    + (mEarlyLogs != null ? mEarlyLogs.size() : 0));
        }
        // A cache counts as needing a flush only if it exists and holds an entry. For example, 5
        // queued and 3 listed gives a total of 8 in the start line.
        boolean flushPreInitLogs = mPreInitLogs != null && !mPreInitLogs.isEmpty();
        boolean flushEarlyLogs = mEarlyLogs != null && !mEarlyLogs.isEmpty();
        if (flushPreInitLogs || flushEarlyLogs) {
            int logCount = 0;
            if (flushPreInitLogs) {
                logCount += mPreInitLogs.size();
            }
            if (flushEarlyLogs) {
                logCount += mEarlyLogs.size();
            }
            HLog.i(TAG, "开始回写暂存日志，总数量：" + logCount);
            // One formatter, one Date and one builder serve every entry; writeLogBean resets the
            // Date and builder for each one.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            Date date = new Date();
            StringBuilder sb = new StringBuilder(128); // 避免在遍历List中new
            // Pre-init entries go out before post-init ones, keeping the order in which they were
            // captured.
            if (flushPreInitLogs) {
                for (EarlyLogBean bean : mPreInitLogs) {
                    writeLogBean(bean, dateFormat, date, sb);
                }
            }
            if (flushEarlyLogs) {
                for (EarlyLogBean bean : mEarlyLogs) {
                    writeLogBean(bean, dateFormat, date, sb);
                }
            }
            HLog.i(TAG, "完成回写暂存日志");
        }
        // Both caches are cleared and set to null even when nothing was written, so later cacheLog
        // calls fall through to the drop branch.
        if (mPreInitLogs != null) {
            mPreInitLogs.clear();
            mPreInitLogs = null;
        }
        if (mEarlyLogs != null) {
            mEarlyLogs.clear();
            mEarlyLogs = null;
        }
    }

    /**
     * Has to run before flushAndClear for post-init caching to work. Calling it again with true
     * keeps an existing list rather than replacing it.
     */
    public static void init(boolean cacheEarlyLogs, boolean debug) {
        EarlyHLogCacheManager.debug = debug;
        mHasInitCalled = true;
        mCacheEarlyLogs = cacheEarlyLogs;
        if (mCacheEarlyLogs) {
            if (mEarlyLogs == null) {
                mEarlyLogs = new CopyOnWriteArrayList<>();
            }
        } else {
            // Without early caching, the pre-init queue is thrown away without being written.
            if (mPreInitLogs != null) {
                mPreInitLogs.clear();
                mPreInitLogs = null;
            }
        }
    }

    // level: 0 verbose, 1 debug, 2 info, 3 warning, 4 error, 5 fatal
    private static void writeLogBean(EarlyLogBean bean, SimpleDateFormat dateFormat, Date date, StringBuilder sb) {
        // The shared builder is emptied and the shared Date is moved to this entry's capture time
        // before the prefix is built.
        sb.setLength(0); // reset
        date.setTime(bean.timestamp);
        // The prefix is [yyyy-MM-dd HH:mm:ss.SSS][threadId] with a trailing space, placed in front
        // of the message or, if there is none, the format string.
        sb.append("[").append(dateFormat.format(date)).append("][").append(bean.threadId).append("] ");
        if (bean.message != null) {
            sb.append(bean.message);
            // The prefixed text is written back into the bean, replacing the original message.
            bean.message = sb.toString();
        } else if (bean.format != null) {
            sb.append(bean.format);
            bean.format = sb.toString();
        }
        // A plain message is logged as is. Without one, a Throwable selects the overloads that
        // take it, and otherwise the format is passed with its arguments. A level outside 0 to 5
        // writes nothing.
        if (bean.message != null) {
            if (bean.level == 0) {
                HLog.v(bean.tag, bean.message);
            } else if (bean.level == 1) {
                HLog.d(bean.tag, bean.message);
            } else if (bean.level == 2) {
                HLog.i(bean.tag, bean.message);
            } else if (bean.level == 3) {
                HLog.w(bean.tag, bean.message);
            } else if (bean.level == 4) {
                HLog.e(bean.tag, bean.message);
            } else if (bean.level == 5) {
                HLog.f(bean.tag, bean.message);
            }
        } else if (bean.tr != null) {
            if (bean.args == null) {
                if (bean.level == 3) {
                    HLog.w(bean.tag, bean.format, bean.tr);
                } else if (bean.level == 4) {
                    HLog.e(bean.tag, bean.format, bean.tr);
                } else if (bean.level == 5) {
                    HLog.f(bean.tag, bean.format, bean.tr);

                }
            } else {
                if (bean.level == 3) {
                    HLog.w(bean.tag, bean.format, bean.tr, bean.args);
                } else if (bean.level == 4) {
                    HLog.e(bean.tag, bean.format, bean.tr, bean.args);
                } else if (bean.level == 5) {
                    HLog.f(bean.tag, bean.format, bean.tr, bean.args);
                }
            }
        } else {
            if (bean.level == 0) {
                HLog.v(bean.tag, bean.format, bean.args);
            } else if (bean.level == 1) {
                HLog.d(bean.tag, bean.format, bean.args);
            } else if (bean.level == 2) {
                HLog.i(bean.tag, bean.format, bean.args);
            } else if (bean.level == 3) {
                HLog.w(bean.tag, bean.format, bean.args);
            } else if (bean.level == 4) {
                HLog.e(bean.tag, bean.format, bean.args);
            } else if (bean.level == 5) {
                HLog.f(bean.tag, bean.format, bean.args);
            }
        }
    }
}
