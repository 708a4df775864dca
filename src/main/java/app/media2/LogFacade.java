/*
 * Sends every log call both to a local L.LLog and to the HLog file logger, which the constructor
 * initialises with the application context, so instances need the app to be set up first. Static
 * uploadLog throttles requests and hands them to a lazily created single-thread executor. There,
 * sendLogs flushes HLog, asks it to send the current day's logs, and blocks on a bolts
 * TaskCompletionSource until one of the listener callbacks resolves it or a minute passes.
 */
package app.media2;

import android.os.SystemClock;
import android.util.Log;

import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;

import bolts.Task;
import bolts.TaskCompletionSource;

import dradelor.sdk.huan.log.HLog;
import dradelor.sdk.huan.log.base.LogConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LogFacade implements L.IESLog {

    /**
     * Created on the first accepted uploadLog call, inside the class lock; being single-threaded,
     * queued uploads run strictly one after another.
     */
    public static ExecutorService executor;
    public final L.IESLog logger;

    public LogFacade() {
        logger = new L.LLog(true);

        HLog.initLog(Utils.getApp(), new LogConfig.Builder()
                        .setType(0)
                        .setConOpen(false)
                        .setSubPath(File.separator + "HLOG")
                        .setLevel(0)
                        .setCacheEarlyLogs(true)
                        .build(),
                false);
    }

    /**
     * uptimeMillis of the last accepted upload request, starting at 0.
     */
    public static volatile long lastUploadTime;

    public static synchronized void uploadLog(String pageId, String sourceId) {
        long current = SystemClock.uptimeMillis();
        // Requests are dropped, not queued, within 1000 ms of the last accepted one: after an
        // accepted call at 4200, a call at 5000 (difference 800) returns here and one at 5201
        // proceeds. Dropped calls don't move the window.
        if (current - lastUploadTime <= 1000) {
            L.logW("uploadLog block. < 1s");
            return;
        }

        lastUploadTime = current;

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Any Throwable from sendLogs, including the rethrown send error, is logged here instead
        // of reaching the executor thread; the status string it returns is discarded.
        executor.execute(() -> {
            try {
                sendLogs(pageId, sourceId);
            } catch (Throwable e) {
                L.logWF("uploadLog", e);
            }
        });
    }

    /**
     * Blocks its thread for up to one minute while holding the class lock, which uploadLog also
     * takes, so uploadLog callers on other threads wait until it returns.
     */
    public static synchronized Object sendLogs(String pageId, String sourceId)
            throws Exception {
        Map<String, Object> params = new HashMap<>(2);
        params.put("pageId", pageId);
        params.put("sourceId", sourceId);

        TaskCompletionSource callback = new TaskCompletionSource();

        HLog.flush();
        // Only the current day is requested, as one yyyy-MM-dd string formatted in the device's
        // default locale.
        HLog.send(new String[]{new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date())},
                new SendListenerAdapter() {
                    @Override
                    public void onSendCancel() {
                        super.onSendCancel();
                        // Cancel resolves the task with a normal result, so the caller gets the
                        // text "no log" rather than an exception.
                        callback.setResult("no log");
                    }

                    @Override
                    public void onSendComplete() {
                        super.onSendComplete();
                        callback.setResult("upload complete");
                    }

                    @Override
                    public void onSendFail(int i, String s) {
                        super.onSendFail(i, s);
                        // Code and message travel in ErrorCodeException, which sendLogs rethrows
                        // once the wait ends.
                        callback.setError(new ErrorCodeException(i, s));
                    }
                },
                params
        );

        // wait at most one minute for the upload to finish
        Task future = callback.getTask();
        // false means the wait timed out; the task is then not faulted, so the method returns the
        // timeout text instead of a result.
        boolean result = future.waitForCompletion(1, TimeUnit.MINUTES);
        if (future.isFaulted()) {
            throw future.getError();
        }

        return !result ? "uploadLog timeout" : future.getResult();
    }

    /**
     * Each level writes to both sinks; the F variants reach the same HLog level as the plain ones,
     * so HLog records them identically.
     */
    @Override
    public void d(String tag, String message) {
        logger.d(tag, message);
        HLog.d(tag, message);
    }

    @Override
    public void dF(String tag, String message) {
        logger.dF(tag, message);
        HLog.d(tag, message);
    }

    @Override
    public void e(String tag, String message) {
        logger.e(tag, message);
        HLog.e(tag, message);
    }

    @Override
    public void eF(String tag, String message) {
        logger.eF(tag, message);
        HLog.e(tag, message);
    }

    @Override
    public void i(String tag, String message) {
        logger.i(tag, message);
        HLog.i(tag, message);
    }

    @Override
    public void iF(String tag, String message) {
        logger.iF(tag, message);
        HLog.i(tag, message);
    }

    @Override
    public void v(String tag, String message) {
        logger.v(tag, message);
        HLog.v(tag, message);
    }

    @Override
    public void vF(String tag, String message) {
        logger.vF(tag, message);
        HLog.v(tag, message);
    }

    @Override
    public void w(String tag, String message) {
        logger.w(tag, message);
        HLog.w(tag, message);
    }

    @Override
    public void wF(String tag, String message) {
        logger.wF(tag, message);
        HLog.w(tag, message);
    }

    @Override
    public void e(String tag, String msg, Throwable throwable) {
        logger.e(tag, msg, throwable);

        // The HLog calls here take no Throwable, so the stack trace is appended to the message
        // text after a newline.
        HLog.e(tag, msg + "\n" + Log.getStackTraceString(throwable));
    }

    @Override
    public void eF(String tag, String msg, Throwable throwable) {
        logger.eF(tag, msg, throwable);

        HLog.e(tag, msg + "\n" + Log.getStackTraceString(throwable));
    }

    @Override
    public void w(String tag, String msg, Throwable throwable) {
        logger.w(tag, msg, throwable);

        HLog.w(tag, msg + "\n" + Log.getStackTraceString(throwable));
    }

    @Override
    public void wF(String tag, String msg, Throwable throwable) {
        logger.wF(tag, msg, throwable);

        HLog.w(tag, msg + "\n" + Log.getStackTraceString(throwable));
    }

    /**
     * Base listener whose unused callbacks do nothing; the overrides in sendLogs call super, so
     * the fail, complete and cancel logs below still run.
     */
    public abstract static class SendListenerAdapter implements HLog.SendListener {
        @Override
        public void onDetectSuccess(boolean needUpload, String[] dates) {

        }

        @Override
        public void onDetectError(int code, String msg) {

        }

        @Override
        public void onSendStart(ArrayList arrayList) {

        }

        @Override
        public void onSendFail(int i, String s) {
            L.logWF("upload fail " + i + ", " + s);
        }

        @Override
        public void onSendComplete() {
            L.logD("upload complete");
        }

        @Override
        public void onSendCancel() {
            L.logD("upload cancel");
        }

        @Override
        public void onCancelSuccess() {

        }

        @Override
        public void onCancelFail(int i, String s) {

        }

        @Override
        public void onItemFail(int i, int i1, String s) {

        }

        @Override
        public void onItemSuccess(int i) {

        }

        @Override
        public void onItemSendStart(int i, String s) {

        }

        @Override
        public void onItemProgress(int i, long l, long l1) {

        }

        @Override
        public void onItemPostSuccess(int i) {

        }

        @Override
        public void onItemPostFail(int i) {

        }
    }
}
