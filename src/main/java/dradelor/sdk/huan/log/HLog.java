/*
 * Static logging front end: each v/d/i/w/e/f call prints to a console logger and, once
 * initialization has completed, also writes to a file logger chosen from the merged config (a
 * Logan-based or an XLog-based implementation). Before that point, calls go to an early-log cache
 * instead of the file logger. initLog merges caller, cached network and default settings on a
 * single background thread, loads the native library statically or through a host-supplied loader,
 * and only then sets initCompleted, which gates every file-related operation. After init, the same
 * thread fetches network config for the next start and asks the server for a salvage task. send
 * finds the log files for given dates, snapshots today's file, uploads each through UpLoadHelper,
 * reports progress to a SendListener and, for a salvage task, reports the outcome to the server.
 */
package dradelor.sdk.huan.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lorvirel.dradelor.logan.LogDefaultHighPerformance;

import dradelor.sdk.huan.log.base.ILog;
import dradelor.sdk.huan.log.base.ILogBase;
import dradelor.sdk.huan.log.base.LogConfig;
import dradelor.sdk.huan.log.base.LogErrorCode;
import dradelor.sdk.huan.log.base.LogFormatUtils;
import dradelor.sdk.huan.log.bean.FindFileResultBean;
import dradelor.sdk.huan.log.bean.NetResultBean;
import dradelor.sdk.huan.log.bean.UploadResultBean;
import dradelor.sdk.huan.log.logan.LogImpLogan;
import dradelor.sdk.huan.log.upload.DeviceInfoHelper;
import dradelor.sdk.huan.log.upload.UpLoadHelper;
import dradelor.sdk.huan.log.xlog.LogImpXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fileutils.FileCopier;

/**
 * All state is static, so one logging setup serves the whole process; calls made before init are
 * either cached or ignored rather than failing.
 */
public class HLog implements LogErrorCode {
    private static final String TAG = "HLog";
    public static final int LOG_TYPE_X_LOG = 0; //腾讯xLog
    public static final int LOG_TYPE_LOG_AN = 1;//定制的logan

    /**
     * Stays -1 until InitRunnable reads the merged config's type; getLogTypeString maps only 0 and
     * 1 and returns an empty string for anything else.
     */
    private static int mLogType = -1; //配置的日志类型

    /**
     * Assigned once by InitRunnable before the native library is loaded and null until then, which
     * is why every forwarding call checks it.
     */
    private static ILog logImp;
    /**
     * Created eagerly, so console output works before and after init; its level is the one
     * getLogLevel reports.
     */
    private static final ILogBase consoleImp = new LogImpConsole();
    /**
     * Set on the first initLog call before any background work starts, so every later call only
     * fires the repeat callbacks, whatever the first call's outcome.
     */
    private static boolean hadInit = false;
    /**
     * Volatile because it is written on the init thread or the host loader's callback thread and
     * read by logging calls on any thread; it becomes true only inside innerInitLog.
     */
    private static volatile boolean initCompleted = false;

    /**
     * Read by the background init and network tasks at the moment they fire, so it must be set
     * before initLog to receive the merge and library-load events.
     */
    private static InitListener initListener;
    /**
     * Copied from initLog's debugLog flag; it is also handed to the early-log cache and enables
     * prepareSend's copy notice.
     */
    private static boolean hDebug = false;
    /**
     * 遇到多任务时，使用这个线程
     */
    private static ExecutorService mSingleThreadExecutor;

    /**
     * Every level method follows this pattern: before init the message is cached with a level code
     * (v=0, d=1, i=2, w=3, e=4, f=5) and printed to the console; after init it goes to the file
     * logger, if one exists, and then to the console.
     */
    public static void d(String tag, String msg) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(1, tag, msg, null, null, null);
            consoleImp.d(tag, msg);
            return;
        }

        if (logImp != null) {
            logImp.d(tag, msg);
        }

        consoleImp.d(tag, msg);
    }

    /**
     * Runs once at the end of innerInitLog. Any .copy file left behind when an upload did not
     * succeed is removed regardless of age; other entries are removed when last modified more than
     * maxAliveDay days ago. With maxAliveDay 7 the limit is 7 × 86,400,000 = 604,800,000 ms, so a
     * file touched 8 days ago is deleted and one touched 6 days ago stays. Only entries directly
     * inside the log directory are examined.
     */
    private static void deleteCopyAndTimeOutFiles(long maxAliveDay) {
        Log.d(TAG, "deleteCopyAndTimeOutFiles 线程：" + Thread.currentThread().getName());
        if (logImp == null) {
            return;
        }
        String rootPath = logImp.getLogDir();
        File dir = new File(rootPath);
        if (!dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file != null) {
                if (file.getName().endsWith(".copy")) {
                    file.delete();
                    continue;
                }

                long interval = System.currentTimeMillis() - file.lastModified();
                // The product is computed in long arithmetic; with maxAliveDay 0 any file whose
                // modification time lies in the past qualifies.
                if (interval > 86400000L * maxAliveDay) {
                    //修改时间超过最大保留天数
                    file.delete();
                }
            }
        }
    }

    /**
     * Only paths ending in .copy are deleted, so the list returned by getSendFilesPath can be
     * passed back whole without touching the real log files it also contains.
     */
    public static void deleteCopyFiles(ArrayList<String> sendFiles) {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，deleteCopyFiles");
            return;
        }

        if (sendFiles == null || sendFiles.isEmpty()) {
            return;
        }

        for (String path : sendFiles) {
            if (!TextUtils.isEmpty(path)) {
                if (path.endsWith(".copy")) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Checks for a server-side salvage task without a listener; with autoUpload true, any dates
     * found are sent straight away.
     */
    public static void detectSalvageTask(boolean autoUpload) {
        detectSalvageTask(autoUpload, null);
    }

    /**
     * 检测是否有需要补传的任务。
     * 可独立使用此接口 返回结果
     * 通过{@link SendListener#onDetectSuccess(boolean, String[])}返回
     * 或通过{@link SendListener#onDetectError(int, String)}返回错误
     * <p>
     * 作为send方法的前置 也是使用此方法结果
     *
     * @param listener 回调
     */
    public static void detectSalvageTask(boolean autoUpload, SendListener listener) {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，detectSalvageTask");
            return;
        }

        // The check runs on the shared single thread, so it queues behind init, the config fetch
        // and pending sends, and all listener callbacks arrive on that thread.
        mSingleThreadExecutor.submit(() -> {
            NetResultBean resultBean = UpLoadHelper.getSalvageConfig();
            String json = null;
            // When the request fails and there is no listener, json stays null and the empty-data
            // branch below also has no listener, so nothing is reported.
            if (resultBean.success) {
                json = resultBean.resJson;
            } else if (listener != null) {
                listener.onDetectError(-101, resultBean.resCode + " ：" + resultBean.errorMsg);
                return;
            }

            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    boolean update = jsonObject.optBoolean("upload");
                    // A missing taskStatus becomes -1, which matches neither accepted status, so
                    // such a task reports needUpload false.
                    int taskStatus = jsonObject.optInt("taskStatus", -1);
                    // A missing id becomes 0, and because it is passed to send as a non-null Long,
                    // the send still runs as a salvage upload.
                    long taskId = jsonObject.optLong("id");
                    //状态为0取dates，为4取failDates
                    if (update && (taskStatus == 0 || (4 == taskStatus))) {
                        String[] dates = null;
                        JSONArray jsonArray;
                        // Status 4 is also the status innerSend reports to the server after some
                        // dates fail, together with those failed dates.
                        if (taskStatus == 0) {
                            jsonArray = jsonObject.optJSONArray("dates");
                        } else {
                            jsonArray = jsonObject.optJSONArray("failDates");
                        }

                        // An upload task with no dates still reports needUpload true, but passes
                        // null dates and sends nothing.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            dates = new String[jsonArray.length()];
                            for (int i = 0; i < dates.length; i++) {
                                dates[i] = jsonArray.optString(i);
                            }
                            if (listener != null) listener.onDetectSuccess(true, dates);
                            // The listener hears onDetectSuccess first, then the send callbacks;
                            // because this runs off the main thread, send uploads inline on the
                            // executor thread instead of queueing another task.
                            if (autoUpload) {
                                HLog.send(dates, listener, null, taskId);
                            }
                        } else {
                            if (listener != null) listener.onDetectSuccess(true, null);
                        }
                    } else {
                        if (listener != null) listener.onDetectSuccess(false, null);
                    }
                } catch (JSONException e) {
                    HLog.e(TAG, "回捞任务接口数据解析失败：" + e.getMessage());
                    if (listener != null) {
                        listener.onDetectError(-103, "json解析出错：" + e.getMessage());
                    }
                }
            } else {
                //接口 没有考虑结果为空的情况 做个拦截
                if (listener != null) {
                    listener.onDetectError(-102, "接口数据为空");
                }
            }
        });
    }

    /**
     * Results of detectSalvageTask; onDetectError carries -101 when the request failed, -102 for
     * an empty response body and -103 for JSON that cannot be parsed.
     */
    public interface TaskDetectListener {
        /**
         * @param needUpload true 有需要补传的文件
         * @param dates      需要补传的日期
         */
        void onDetectSuccess(boolean needUpload, String[] dates);

        void onDetectError(int code, String msg);
    }

    /**
     * Extends the detect callbacks so one object can follow an autoUpload salvage from detection
     * through sending. For a salvage run with failures, onSendFail can arrive twice: once for the
     * failed uploads and again if reporting to the server also fails.
     */
    public interface SendListener extends TaskDetectListener {
        /**
         * @param sendFiles 要发送的文件绝对路径
         */
        void onSendStart(ArrayList<String> sendFiles);

        //onSendStart->0-onItemSendStart->[onProgress]->onItemSuccess|onItemFail [onPostSuccess|onPostFail]-...->onSendComplete|onSendFail
        void onItemSendStart(int index, String path);

        //多次调用，返回进度
        void onItemProgress(int index, long curr, long total);

        void onItemSuccess(int index);

        void onItemFail(int index, int errCode, String errMsg);

        void onItemPostSuccess(int index);

        void onItemPostFail(int index);

        void onSendComplete();

        void onSendCancel();

        void onSendFail(int code, String msg);

        void onCancelSuccess();

        void onCancelFail(int code, String msg);
    }

    /**
     * Used in both directions: the host implements it to receive onSoNeedLoad with the library
     * names and a callback listener, and InitRunnable implements that callback so the host can
     * report completion, failure or a repeat. initLog also calls onSoLoadRepeat on the host's
     * listener when init has already started.
     */
    public interface LoadSoListener {
        /**
         * @param remoteSoName 远程so的名字
         * @param soName       so的名字
         */
        void onSoNeedLoad(String remoteSoName, String soName, LoadSoListener loadSoListener);

        void onSoLoadComplete();

        void onSoLoadFail(int errCode, String errMsg);

        void onSoLoadRepeat();
    }

    /**
     * Builds two outputs in one pass: ids receives the failed dates joined by commas, and the
     * returned text lists each date with a reason chosen from its errCode followed by the error
     * text. For failures (A, -101, "x") and (B, -103, "y"), ids becomes "A,B" and the text names A
     * with the upload-link reason and x, then B with the file-info reason and y, separated by a
     * full-width comma. Any code other than -101, -102 or -103 gets the unknown-error reason.
     */
    private static StringBuilder getStringBuilder(ArrayList<UploadResultBean> failResults, StringBuilder ids) {
        StringBuilder errMsg = new StringBuilder("执行失败日期：");
        int size = failResults.size();
        for (int i = 0; i < size; i++) {
            UploadResultBean resultBean = failResults.get(i);
            ids.append(resultBean.date);
            if (i < size - 1) {
                ids.append(",");
            }
            errMsg.append(resultBean.date);
            switch (resultBean.errCode) {
                case -101:
                    errMsg.append("（获取上传链接失败：");
                    break;
                case -102:
                    errMsg.append("（文件上传过程失败：");
                    break;
                case -103:
                    errMsg.append("（提交文件信息失败：");
                    break;
                default:
                    errMsg.append("（未知错误：");
                    break;
            }
            errMsg.append(resultBean.errMsg);
            errMsg.append("）");
            if (i < size - 1) {
                errMsg.append("，");
            }
        }
        return errMsg;
    }

    public static void i(String tag, String msg) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(2, tag, msg, null, null, null);
            consoleImp.i(tag, msg);
            return;
        }
        if (logImp != null) {
            logImp.i(tag, msg);
        }
        consoleImp.i(tag, msg);
    }

    /**
     * Runs on the init thread. A null config becomes a default build and checkPrams validates it
     * against the context. Unless network config is skipped, the network values cached by an
     * earlier run's fetchNetConfigAsync are merged in, and fillDefaultValue runs last for anything
     * still unset. This order is why a newly fetched network config takes effect only on the next
     * start.
     */
    private static LogConfig initConfig(Context context, LogConfig config) {
        //如果传过来null，设置默认值
        if (config == null) {
            config = new LogConfig.Builder().build();
        }

        //检查配置
        config.checkPrams(context);
        if (!config.isJumpNetWorkConfig()) {
            //从缓存填充网络值
            SharedPreferences cacheSp = context.getSharedPreferences("huan_log_config", Context.MODE_PRIVATE);
            String oldNetConfigJson = cacheSp.getString("net_config_json", null);
            Log.d(TAG, "initConfig config1 read cache " + config);

            LogConfig.fillNetWorkValue(config, oldNetConfigJson);
        }

        Log.d(TAG, "initConfig config2 " + config);

        //如果有未配置的值，自动填写默认值
        LogConfig.fillDefaultValue(config);
        Log.d(TAG, "initConfig config3 " + config);

        return config;
    }

    /**
     * Runs synchronously on the caller's thread before the background init, so the device context,
     * the early-log cache and the upload base URL are ready for logging calls made while init is
     * pending. With a null config only the context is set, and the early cache is not initialized
     * here.
     */
    private static void initHelper(Context context, LogConfig config) {
        DeviceInfoHelper.setContext(context);
        if (config != null) {
            EarlyHLogCacheManager.init(config.isCacheEarlyLogs(), hDebug);
            DeviceInfoHelper.setHadAgreePrivate(config.isAgreePrivate());
            String host = config.getBaseUrl();
            if (!TextUtils.isEmpty(host)) {
                UpLoadHelper.setBaseUrl(host);
            }
        }
    }

    /**
     * 初始化配置 异步进行
     * 拉去网络配置、动态so加载
     * 网络配置、动态so加载不是必须(有默认值、或配置了静态so)
     * 网络配置生效有延迟(下次初始化时生效)
     * 动态so必须加载完成才能正常使用(没加载完，等待加载完)
     *
     * @param context  上下文
     * @param config   配置 可为null
     * @param debugLog 是否开启日志
     */
    public static void initLog(Context context, LogConfig config, boolean debugLog) {
        initLog(context, config, debugLog, null);
    }

    /**
     * Only the first call proceeds: it creates the executor and queues the InitRunnable, then
     * returns at once, and logging stays in cache mode until initCompleted becomes true.
     */
    public static void initLog(Context context, LogConfig config, boolean debugLog, LoadSoListener sendListener) {
        Log.d(TAG, "initLog hadInit " + hadInit + "\nconfig：" + config);
        // A repeated call notifies both the host's loader listener and the init listener.
        if (hadInit) {
            if (sendListener != null) {
                sendListener.onSoLoadRepeat();
            }
            if (initListener != null) {
                initListener.onInitRepeat();
            }
            return;
        }
        hadInit = true;
        hDebug = debugLog;

        initHelper(context, config);
        initSingleThread();
        mSingleThreadExecutor.submit(new InitRunnable(context, config, debugLog, sendListener));
    }

    /**
     * Only initLog calls this, and hadInit lets that happen only once.
     */
    private static void initSingleThread() {
        if (mSingleThreadExecutor == null) {
            mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Completes init once the native library is available; it runs on the executor thread for a
     * bundled library, or on whatever thread the host calls onSoLoadComplete from. Both backends
     * are initialized before initCompleted is set, so no call reaches a logImp that is not yet
     * initialized; onInitComplete and the cleanup of old files follow.
     */
    private static void innerInitLog(Context context, LogConfig logConfig, boolean debugLog) {
        logImp.init(context, logConfig, debugLog);
        consoleImp.init(context, logConfig, debugLog);
        // From here on logging calls bypass the early cache, and the cache is flushed right after.
        initCompleted = true;

        EarlyHLogCacheManager.flushAndClear();
        if (initListener != null) {
            initListener.onInitComplete();
        }

        deleteCopyAndTimeOutFiles(logConfig.getMaxAliveDay());
        // The network fetch is queued last because its task calls detectSalvageTask, which returns
        // early unless initCompleted is already true.
        Log.d(TAG, "初始化完成");
        if (debugLog) {
            // Goes through HLog.d, so with init complete it reaches both the file logger and the
            // console.
            d(TAG, "logConfig-->" + logConfig);
        }
        //一定放在最后
        fetchNetConfigAsync(context, logConfig);
    }

    /**
     * 异步获取网络最新配置，缓存到SharedPreferences，在下次初始化时生效
     */
    private static void fetchNetConfigAsync(Context context, LogConfig logConfig) {
        // Skipping network config also skips the salvage check that the task below would have run.
        if (logConfig.isJumpNetWorkConfig()) {
            //跳过网络配置
            return;
        }
        // Queued on the single thread, so it runs after the current task finishes; even when
        // innerInitLog ran on a loader callback thread, the work still lands on the executor.
        mSingleThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                NetResultBean resultBean = UpLoadHelper.getGlobalConfig();
                // A success with an empty body leaves the cached config unchanged; a failure is
                // reported through onGetNetConfigError, and the salvage check runs either way.
                if (resultBean.success) {
                    String resJson = resultBean.resJson;
                    if (resJson != null && !resJson.isEmpty()) {
                        SharedPreferences cacheSp = context.getSharedPreferences("huan_log_config", Context.MODE_PRIVATE);
                        cacheSp.edit().putString("net_config_json", resJson).apply();
                        Log.d(TAG, "fetchNetConfigAsync: 网络配置已缓存，将在下次初始化时生效");
                    }
                } else {
                    if (initListener != null) {
                        initListener.onGetNetConfigError(resultBean.resCode, resultBean.errorMsg);
                    }
                }
                // The server may also hold a salvage task for this device: its dates are uploaded.
                detectSalvageTask(true);
            }
        });
    }

    /**
     * Ignored before init, so a level set early has no effect; after init, the file logger and the
     * console receive the same level.
     */
    public static void setLogLevel(int level) {
        if (!initCompleted) {
            Log.w(TAG, String.format("初始化未完成，setLogLevel %d", level));
            return;
        }

        if (logImp != null) {
            logImp.setLevel(level);
        }
        consoleImp.setLevel(level);
    }

    /**
     * Reads only the console logger's level, so it answers even before init.
     */
    public static int getLogLevel() {
        return consoleImp.getLevel();
    }

    /**
     * 给多线程使用
     */
    public static void submitTask(Runnable runnable) {
        // Tasks submitted before init are dropped, not queued. Accepted tasks share the one thread
        // with init, the config fetch, salvage checks and main-thread sends, so a long task delays
        // all of them.
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，submitTask");
            return;
        }
        mSingleThreadExecutor.submit(runnable);
    }

    public static void v(String tag, String msg) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(0, tag, msg, null, null, null);
            consoleImp.v(tag, msg);
            return;
        }

        if (logImp != null) {
            logImp.v(tag, msg);
        }

        consoleImp.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(3, tag, msg, null, null, null);
            consoleImp.w(tag, msg);
            return;
        }

        if (logImp != null) {
            logImp.w(tag, msg);
        }

        consoleImp.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(4, tag, msg, null, null, null);
            consoleImp.e(tag, msg);
            return;
        }

        if (logImp != null) {
            logImp.e(tag, msg);
        }

        consoleImp.e(tag, msg);
    }

    public static void f(String tag, String msg) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(5, tag, msg, null, null, null);
            consoleImp.f(tag, msg);
            return;
        }

        if (logImp != null) {
            logImp.f(tag, msg);
        }

        consoleImp.f(tag, msg);
    }

    /**
     * Format variants cache the format string and its arguments unformatted, with msg left null.
     */
    public static void v(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(0, tag, null, format, args, null);
            consoleImp.v(tag, format, args);
            return;
        }

        if (logImp != null) {
            logImp.v(tag, format, args);
        }

        consoleImp.v(tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(1, tag, null, format, args, null);
            consoleImp.d(tag, format, args);
            return;
        }

        if (logImp != null) {
            logImp.d(tag, format, args);
        }

        consoleImp.d(tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(2, tag, null, format, args, null);
            consoleImp.i(tag, format, args);
            return;
        }

        if (logImp != null) {
            logImp.i(tag, format, args);
        }
        consoleImp.i(tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(3, tag, null, format, args, null);
            consoleImp.w(tag, format, args);
            return;
        }
        if (logImp != null) {
            logImp.w(tag, format, args);
        }
        consoleImp.w(tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(4, tag, null, format, args, null);
            consoleImp.e(tag, format, args);
            return;
        }

        if (logImp != null) {
            logImp.e(tag, format, args);
        }
        consoleImp.e(tag, format, args);
    }

    public static void f(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(5, tag, null, format, args, null);
            consoleImp.f(tag, format, args);
            return;
        }

        if (logImp != null) {
            logImp.f(tag, format, args);
        }
        consoleImp.f(tag, format, args);
    }

    /**
     * Throwable variants store msg in the cache's format slot with null args and keep the
     * throwable.
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(3, tag, null, msg, null, tr);
            consoleImp.w(tag, msg, tr);
            return;
        }

        if (logImp != null) {
            logImp.w(tag, msg, tr);
        }

        consoleImp.w(tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(4, tag, null, msg, null, tr);
            consoleImp.e(tag, msg, tr);
            return;
        }

        if (logImp != null) {
            logImp.e(tag, msg, tr);
        }

        consoleImp.e(tag, msg, tr);
    }

    public static void f(String tag, String msg, Throwable tr) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(5, tag, null, msg, null, tr);
            consoleImp.f(tag, msg, tr);
            return;
        }

        if (logImp != null) {
            logImp.f(tag, msg, tr);
        }

        consoleImp.f(tag, msg, tr);
    }

    /**
     * Here msg acts as a format string: the cache receives it together with both the args and the
     * throwable.
     */
    public static void w(String tag, String msg, Throwable tr, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(3, tag, null, msg, args, tr);
            consoleImp.w(tag, msg, tr, args);
            return;
        }

        if (logImp != null) {
            logImp.w(tag, msg, tr, args);
        }

        consoleImp.w(tag, msg, tr, args);
    }

    public static void e(String tag, String msg, Throwable tr, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(4, tag, null, msg, args, tr);
            consoleImp.e(tag, msg, tr, args);
            return;
        }

        if (logImp != null) {
            logImp.e(tag, msg, tr, args);
        }

        consoleImp.e(tag, msg, tr, args);
    }

    public static void f(String tag, String msg, Throwable tr, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(5, tag, null, msg, args, tr);
            consoleImp.f(tag, msg, tr, args);
            return;
        }

        if (logImp != null) {
            logImp.f(tag, msg, tr, args);
        }

        consoleImp.f(tag, msg, tr, args);
    }

    /**
     * Resolves each non-empty date to a file path through logImp. Found dates go to findDates and
     * their paths to filePaths at the same index, which innerSend relies on to map an upload index
     * back to its date; dates without a file go to emptyDates. filePaths stays null when nothing
     * is found, and null is returned before init, without a backend, or for a null or empty array.
     */
    public static FindFileResultBean findFileByDate(String[] dates) {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，findFileByDate");
            return null;
        }

        if (logImp == null || dates == null || dates.length < 1) {
            return null;
        }

        FindFileResultBean result = new FindFileResultBean();
        ArrayList<String> files = null;
        String trunks = String.valueOf(LogDefaultHighPerformance.currentDayTime());
        for (String date : dates) {
            if (!TextUtils.isEmpty(date)) {
                long tempChunks = LogFormatUtils.getDateTime(date);
                boolean isTodayLog = String.valueOf(tempChunks).equals(trunks);
                // Today's file is flushed first so buffered entries reach disk before the copy;
                // the marker line is written straight to the backend, not through HLog, so it does
                // not appear on the console.
                if (tempChunks > 0 && isTodayLog) {
                    //当天日志 执行一次刷盘
                    logImp.d(TAG, "prepareSend刷新前 " + date);
                    logImp.flush();
                }

                String path = logImp.getLogFilePath(date);
                if (!TextUtils.isEmpty(path)) {
                    result.findDates.add(date);
                    if (files == null) files = new ArrayList<>();
                    // Today's file is uploaded from a .copy snapshot rather than the file the
                    // backend keeps writing to; if copying fails, prepareSend hands back the
                    // original path.
                    if (isTodayLog) {
                        //当天日志，执行复制
                        path = prepareSend(path);
                    }
                    files.add(path);
                } else {
                    result.emptyDates.add(date);
                }
            }
        }
        result.filePaths = files;
        return result;
    }

    public static void flush() {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，flush");
            return;
        }
        if (logImp != null) {
            logImp.flush();//刷新
        }
    }

    /**
     * Returns null before init but an empty list when there is no backend; the list includes every
     * entry in the log directory, .copy snapshots included.
     */
    public static ArrayList<String> getAllLogFiles() {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，getAllLogFiles");
            return null;
        }
        ArrayList<String> files = new ArrayList<>();
        if (logImp == null) {
            return files;
        }

        String rootPath = logImp.getLogDir();
        if (rootPath != null) {
            File dir = new File(rootPath);
            if (dir.isDirectory()) {
                File[] fileList = dir.listFiles();
                if (fileList != null) {
                    for (File file : fileList) {
                        if (file != null && file.exists()) {
                            files.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        }

        return files;
    }

    public static String getUserId() {
        return DeviceInfoHelper.getUserId();
    }

    public static void setUserId(String userId) {
        DeviceInfoHelper.setUserId(userId);
    }

    /**
     * Returns null before init; afterwards it returns "logan", "xLog", or an empty string for any
     * other configured type.
     */
    public static String getLogTypeString() {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，getLogTypeString");
            return null;
        }

        String logType = "";
        if (mLogType == LOG_TYPE_LOG_AN) {
            logType = "logan";
        } else if (mLogType == LOG_TYPE_X_LOG) {
            logType = "xLog";
        }
        return logType;
    }

    public static String getVersion() {
        return "0.1.1";
    }

    /**
     * 准备 发送指定日期的日志，返回发送路径
     * 调用完成后，调用deleteCopyFiles删除复制文件
     */
    public static ArrayList<String> getSendFilesPath(String[] address) {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，getSendFilesPath");
            return null;
        }
        FindFileResultBean resultBean = findFileByDate(address);
        return resultBean != null ? resultBean.filePaths : null;
    }

    public static void send(String[] address, SendListener sendListener) {
        send(address, sendListener, null);
    }

    /**
     * 配置了多个文件地址，发送会遍历发送。遇到错误会跳过继续发送
     * 最后一个文件发送结束，会统一回调
     */
    public static void send(String[] address, SendListener sendListener, Map<String, Object> exMap) {
        send(address, sendListener, exMap, null);
    }

    /**
     * The snapshot is removed after a successful upload, by deleteCopyFiles, or at the next init.
     */
    private static String prepareSend(String path) {
        if (hDebug) {
            Log.d(TAG, "prepareSend 命中copy");
        }

        String desPath = path + ".copy";
        boolean result = FileCopier.copyFile(new File(path), new File(desPath));
        return result ? desPath : path;
    }

    /**
     * 发送指定日期的日志。
     * taskId不为空时为补传流程，发送结束后通知服务器任务状态
     */
    public static void send(String[] dates, SendListener sendListener, Map<String, Object> exMap, Long taskId) {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，send");
            return;
        }

        // Main-thread calls are moved to the single executor so network uploads stay off the
        // Android main thread; any other thread runs the whole upload inline and blocks until it
        // ends.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d(TAG, "主线程调用send");
            mSingleThreadExecutor.submit(() -> innerSend(dates, sendListener, exMap, taskId));
        } else {
            Log.d(TAG, "子线程调用send " + Thread.currentThread().getName());
            innerSend(dates, sendListener, exMap, taskId);
        }
    }

    /**
     * Finds files for the dates, uploads them one by one, then picks the final callback. With
     * taskId null this is the plain path ending in onSendComplete or onSendFail(-101). A non-null
     * taskId marks a salvage run: the server is told status 5 when no file was found, 1 when every
     * upload succeeded, and 4 with the failed dates otherwise.
     */
    private static void innerSend(String[] dates, SendListener sendListener, Map<String, Object> exMap, Long taskId) {
        FindFileResultBean resultBean = findFileByDate(dates);
        ArrayList<String> sendFiles = resultBean != null ? resultBean.filePaths : null;

        // With no files, the listener gets onSendCancel; for a salvage task, status 5 is then
        // reported, and onCancelSuccess or onCancelFail reflects whether that report succeeded.
        if (sendFiles == null || sendFiles.isEmpty()) {
            if (sendListener != null) sendListener.onSendCancel();
            if (taskId != null) {
                //没有找到文件
                NetResultBean netResultBean = UpLoadHelper.notifyTaskComplete(taskId,
                        5, "", "未找到指定日期日志");
                if (netResultBean.success) {
                    if (sendListener != null) sendListener.onCancelSuccess();
                } else {
                    if (sendListener != null) {
                        sendListener.onCancelFail(netResultBean.resCode, netResultBean.errorMsg);
                    }
                }
            }
            return;
        }

        if (sendListener != null) {
            sendListener.onSendStart(sendFiles);
        }
        int needUploadCount = sendFiles.size();
        //执行结果
        ArrayList<UploadResultBean> successResults = new ArrayList<>();
        ArrayList<UploadResultBean> failResults = new ArrayList<>();
        //有效发送的文件对应的日期 用于最后商户补传返回接口 能知道那些日志没上传
        ArrayList<String> sendDate = resultBean.findDates;
        for (int i = 0; i < needUploadCount; i++) {
            //一定要final，否则内部用到的时候，是变化的
            String finalPath = sendFiles.get(i);
            Log.d(TAG, "send path " + finalPath);
            // A fresh result object per file, filled in by whichever failure or post callback
            // fires.
            UploadResultBean itemResult = new UploadResultBean();
            int finalI = i;
            // failResults is read as soon as this loop ends, so only callbacks that have fired by
            // the time uploadFile returns count toward the final outcome.
            UpLoadHelper.uploadFile(finalPath, new UpLoadHelper.UploadFileListener() {
                @Override
                public void onStart() {
                    if (sendListener != null) {
                        sendListener.onItemSendStart(finalI, finalPath);
                    }
                }

                @Override
                public void onProgress(long curr, long total) {
                    if (sendListener != null) {
                        sendListener.onItemProgress(finalI, curr, total);
                    }
                }

                @Override
                public void onSuccess() {
                    if (sendListener != null) {
                        sendListener.onItemSuccess(finalI);
                    }
                    // Only a successful upload deletes its snapshot; a .copy left behind after a
                    // failure is removed at the next init.
                    if (finalPath.endsWith(".copy")) {
                        Log.d(TAG, "删除临时文件 " + finalPath);
                        File file = new File(finalPath);
                        file.delete();
                    }
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    if (sendListener != null) {
                        sendListener.onItemFail(finalI, errCode, errMsg);
                    }
                    itemResult.isSuccess = false;
                    itemResult.date = sendDate.get(finalI);
                    itemResult.errCode = errCode;
                    itemResult.errMsg = errMsg;
                    failResults.add(itemResult);
                }

                @Override
                public void onPostSuccess() {
                    if (sendListener != null) {
                        sendListener.onItemPostSuccess(finalI);
                    }
                    itemResult.isSuccess = true;
                    itemResult.date = sendDate.get(finalI);
                    successResults.add(itemResult);
                }

                @Override
                public void onPostFail(int errCode, String errMsg) {
                    if (sendListener != null) {
                        sendListener.onItemPostFail(finalI);
                    }
                    itemResult.isSuccess = false;
                    itemResult.date = sendDate.get(finalI);
                    // Post failures are recorded as -103 so getStringBuilder shows the file-info
                    // reason, while the server's own code goes into the text; errCode 7 with
                    // "busy" becomes "7 ：busy".
                    itemResult.errCode = -103;
                    itemResult.errMsg = errCode + " ：" + errMsg;
                    failResults.add(itemResult);
                }
            }, exMap);
        }

        // On the plain path, for example, 3 files with 1 failure give onSendFail(-101) with a
        // message stating a total of 3 and 1 failed.
        boolean hadError = !failResults.isEmpty();
        if (taskId == null) {
            //直接调用给商户的接口
            if (!hadError) {
                if (sendListener != null) sendListener.onSendComplete();
            } else {
                if (sendListener != null) {
                    sendListener.onSendFail(-101,
                            String.format(Locale.ENGLISH, "总个数：%d, 失败个数：%d", needUploadCount, failResults.size()));
                }
            }
        } else {
            //补传
            if (!hadError) {
                // logsUrl is sent empty. unFundLogList stays empty when every requested date had a
                // file; otherwise it holds a not-found prefix followed by the missing dates joined
                // by full-width commas, so missing A and C are listed as A，C.
                String logsUrl = "";
                String unFundLogList = "";
                //检测是否有缺失的文件
                ArrayList<String> noFoundFiles = resultBean.emptyDates;
                if (noFoundFiles.isEmpty()) {
                    Log.d(TAG, "文件上传全部完成 通知任务完成" + taskId);
                } else {
                    StringBuilder unfundInfo = new StringBuilder("未找到日期：");
                    int noFoundCount = noFoundFiles.size();
                    for (int i = 0; i < noFoundCount; i++) {
                        unfundInfo.append(noFoundFiles.get(i));
                        if (i < noFoundCount - 1) {
                            unfundInfo.append("，");
                        }
                    }
                    unFundLogList = unfundInfo.toString();
                }
                // Status 1 is reported even when some dates had no file, provided every found file
                // uploaded.
                NetResultBean netResultBean = UpLoadHelper.notifyTaskComplete(taskId, 1, logsUrl, unFundLogList);
                if(netResultBean.success) {
                    if (sendListener != null) sendListener.onSendComplete();
                } else {
                    if (sendListener != null) {
                        sendListener.onSendFail(-102, netResultBean.resCode + " ：" + netResultBean.errorMsg);
                    }
                }
            } else {
                //发送错误 返回给商户
                if (sendListener != null) {
                    // The listener hears onSendFail(-101) before the server is notified, and a
                    // failed notification adds a second onSendFail(-102).
                    sendListener.onSendFail(-101,
                            String.format(Locale.ENGLISH, "总个数：%d, 失败个数：%d", needUploadCount, failResults.size()));
                }

                StringBuilder ids = new StringBuilder();
                //通知服务器
                StringBuilder logInfo = getStringBuilder(failResults, ids);
                // The comma-joined failed dates go in the same argument position that carries
                // logsUrl in the success report.
                NetResultBean netResultBean = UpLoadHelper.notifyTaskComplete(taskId, 4, ids.toString(), logInfo.toString());
                if(!netResultBean.success) {
                    if (sendListener != null) {
                        sendListener.onSendFail(-102, netResultBean.resCode + " ：" + netResultBean.errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Set this before initLog; background callbacks read the field when they fire, so a listener
     * set later misses earlier events.
     */
    public static void setInitListener(InitListener initListener) {
        HLog.initListener = initListener;
    }

    /**
     * True only after the native library has loaded and both backends have been initialized; after
     * a failed library load it stays false, because initLog will not run the init again.
     */
    public static boolean hadInitComplete() {
        return initCompleted;
    }

    /**
     * Background part of initLog, run once on the single executor thread. It merges the config,
     * picks the backend from the merged type (any value other than 1 selects XLog), then loads the
     * native library. Init always completes through innerInitLog, either directly after a bundled
     * load or from the callback handed to the host loader.
     */
    public static class InitRunnable implements Runnable {
        private final Context context;
        private final LogConfig config;
        private final boolean debug;
        private final LoadSoListener listener;

        public InitRunnable(Context context, LogConfig config, boolean debugLog, LoadSoListener sendListener) {
            this.context = context;
            this.config = config;
            this.debug = debugLog;
            this.listener = sendListener;
        }

        @Override
        public void run() {
            Log.d(TAG, "开始执行 InitRunnable");
            if (initListener != null) {
                initListener.onMergeConfigStart();
            }
            LogConfig logConfig = initConfig(context, config);
            if (initListener != null) {
                initListener.onMergeConfigFinish(logConfig);
            }

            mLogType = logConfig.getType();
            if (mLogType == LOG_TYPE_LOG_AN) {
                logImp = new LogImpLogan();
            } else {
                logImp = new LogImpXLog();
            }
            Log.d(TAG, logImp + " 创建完成");
            // A host loader listener selects the remote-library path; without one, the backend
            // loads its bundled library itself.
            if (listener != null) {
                if (initListener != null) {
                    initListener.onSoLoadStart(true);
                }
                //动态so加载完成后才完成初始化，so没加载完 HLog.send 不会执行
                listener.onSoNeedLoad(logImp.getRemoteSoName(), logImp.getSoName(), new LoadSoListener() {
                    @Override
                    public void onSoNeedLoad(String remoteSoName, String soName, LoadSoListener sendListener1) {
                        // A chained load request is handed to LoadSoNotifier together with this
                        // callback and the new listener.
                        LoadSoNotifier.chainLoadSo(this, remoteSoName, soName, sendListener1);
                    }

                    @Override
                    public void onSoLoadComplete() {
                        if (initListener != null) {
                            initListener.onSoLoadFinish(true);
                        }
                        Log.d(TAG, "动态so加载完成");
                        innerInitLog(context, logConfig, debug);
                    }

                    @Override
                    public void onSoLoadFail(int errCode, String errMsg) {
                        if (initListener != null) {
                            initListener.onSoLoadFail(true, errCode, errMsg);
                        }
                        Log.d(TAG, "动态so加载失败 " + errMsg);
                    }

                    @Override
                    public void onSoLoadRepeat() {
                        LoadSoNotifier.notifyLoadSoSucceeded(this);
                    }
                });
            } else {
                if (initListener != null) {
                    initListener.onSoLoadStart(false);
                }
                Log.d(TAG, "静态so");
                // The bundled library's load result decides whether init completes on this
                // executor thread or stops with error -104.
                if (logImp.loadSo()) {
                    if (initListener != null) {
                        initListener.onSoLoadFinish(false);
                    }

                    innerInitLog(context, logConfig, debug);
                } else {
                    if (initListener != null) {
                        initListener.onSoLoadFail(false, -104, "静态so加载失败");
                    }
                    Log.d(TAG, "静态so加载失败");
                }
            }
        }
    }

    /**
     * 初始化回调
     * 只关心日志库初始化回调
     */
    public interface InitListener {
        /**
         * isRemoteSo is true when initLog received a LoadSoListener and false on the
         * bundled-library path; a bundled failure reaches onSoLoadFail with -104.
         */
        void onSoLoadStart(boolean isRemoteSo);

        void onSoLoadFinish(boolean isRemoteSo);

        void onSoLoadFail(boolean isRemoteSo, int errCode, String errMsg);

        /**
         * 初始化完成 可正常使用
         */
        void onInitComplete();

        /**
         * 合并配置开始
         */
        void onMergeConfigStart();

        /**
         * 合并配置完成
         */
        void onMergeConfigFinish(LogConfig logConfig);

        /**
         * 初始化重复
         */
        void onInitRepeat();

        /**
         * 获取网络配置失败
         */
        void onGetNetConfigError(int resCode, String errMsg);
    }
}
