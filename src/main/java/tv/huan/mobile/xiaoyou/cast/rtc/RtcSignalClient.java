/*
 * Talks to a signaling server for one cast RTC session: the upload methods build JSON bodies and
 * send them through postJson, which unwraps a {code,data,message} envelope, while connect opens a
 * long-lived server-sent-events GET whose lines are parsed into events for a SignalListener. Two
 * OkHttp clients share the same connect settings: streamClient has no read timeout for the stream,
 * and client has its own dispatcher and a 15s read timeout for short POSTs. The volatile fields
 * closed, activeCall, retryCount and offset are shared between caller threads and OkHttp callback
 * threads. Stream failures are retried with exponential backoff, and the listener gets onError
 * after five retries.
 */
package tv.huan.mobile.xiaoyou.cast.rtc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cast RTC 信令通道。
 *
 * <p>SSE 下行：{@code GET {baseUrl}/sse/rtc/signal/subscribe?rtcSessionId=&offset=}, {@code token} 头。
 * 上行 POST JSON，{@code token} 头。
 * envelope：{@code {code,data,message}}，{@code code==0} 为成功。
 */
public final class RtcSignalClient {

    /**
     * Called from OkHttp callback threads. onEvent receives each parsed event; onError reports a
     * non-retryable HTTP status, an empty body, or a failure after retries run out.
     */
    public interface SignalListener {
        void onEvent(String event, JSONObject json);

        void onError(String reason);
    }

    private final String baseUrl;
    private final String token;

    /** SSE 用：readTimeout=0（长连接） */
    private final OkHttpClient streamClient;
    /** 短请求用 */
    private final OkHttpClient client;

    private final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * Set by disconnect and cleared by connect; the stream loop and the reconnect path both check
     * it so a stopped session delivers no further events.
     */
    private volatile boolean closed;

    /**
     * Holds the most recent SSE call so disconnect can cancel it from another thread.
     */
    private volatile Call activeCall;

    /**
     * Counts consecutive reconnect attempts; it is reset to zero as soon as any stream line is
     * read.
     */
    private volatile int retryCount;

    /** 已收到的 SSE 事件数，重新订阅时作为 offset */
    private volatile long offset;

    /**
     * Receives each log line as a String; null turns logging off.
     */
    @Nullable
    private volatile Function1 logger;

    public RtcSignalClient(@NonNull String baseUrl, @NonNull String token) {
        this.baseUrl = baseUrl;
        this.token = token;
        // A read timeout of 0 means no read timeout, so an idle event stream stays open; OkHttp's
        // own connection retry is off because scheduleReconnect does the retrying.
        streamClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
        // Derived from streamClient, so it keeps the 15s connect timeout, but gets a separate
        // Dispatcher and a finite read timeout.
        client = streamClient.newBuilder()
                .dispatcher(new Dispatcher())
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public void setLogger(@Nullable Function1 logger) {
        this.logger = logger;
    }

    private void log(String msg) {
        Function1 l = logger;
        if (l != null) l.invoke(msg);
    }

    /**
     * Bodies over 400 characters are cut to their first 400 followed by the full length, e.g. a
     * 1000-character body logs 400 characters and then 1000.
     */
    private String truncateForLog(String body) {
        if (body.length() <= 400) return body;
        return StringsKt.take(body, 400) + "" + body.length() + "";
    }

    // ---- 上行 HTTP ----

    public JSONObject register(@NonNull String deviceId,
                               @NonNull String sceneType,
                               @NonNull String clientName) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("deviceId", deviceId)
                .put("sceneType", sceneType)
                .put("clientName", clientName);
        // Returns the envelope's data object, or an empty object when data is absent.
        return postJson("", body);
    }

    public JSONObject sendSignal(@NonNull String rtcSessionId,
                                 @NonNull String signalType,
                                 @NonNull String sdp) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("", rtcSessionId)
                .put("signalType", signalType)
                .put("", sdp);
        return postJson("", body);
    }

    public JSONObject sendIceCandidate(@NonNull String rtcSessionId,
                                       @NonNull String candidate,
                                       @Nullable String sdpMid,
                                       int sdpMLineIndex) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("", rtcSessionId)
                .put("signalType", "ice_candidate")
                .put("candidate", candidate)
                .put("", sdpMid != null ? sdpMid : "0")
                .put("sdpMLineIndex", sdpMLineIndex);
        return postJson("", body);
    }

    public JSONObject hangup(@NonNull String rtcSessionId,
                             @NonNull String reason) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("", rtcSessionId)
                .put("reason", reason);
        return postJson("", body);
    }

    // ---- 建立连接 / SSE 订阅 ----

    public void connect(@NonNull String rtcSessionId, @NonNull SignalListener listener) {
        // Clearing closed lets the same instance reconnect after disconnect; offset is not reset,
        // so a new connect subscribes from the previous event count.
        closed = false;
        retryCount = 0;
        connectSse(rtcSessionId, listener);
    }

    public void disconnect() {
        // closed is set before cancelling so the cancelled call's callbacks return without
        // reconnecting or reporting.
        closed = true;
        Call call = activeCall;
        if (call != null) {
            call.cancel();
        }
        activeCall = null;
    }

    private void connectSse(@NonNull String rtcSessionId, @NonNull SignalListener listener) {
        if (closed) return;

        log("SSE → GET /sse/rtc/signal/subscribe offset=" + offset);
        // rtcSessionId and offset are appended to the query as-is, without URL encoding.
        String url = baseUrl + "/sse/rtc/signal/subscribe?rtcSessionId=" + rtcSessionId
                + "&offset=" + offset;
        Request req = new Request.Builder()
                .url(url)
                .header("token", token)
                .header("Accept", "text/event-stream")
                // SSE 长连接不压缩
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache")
                .get()
                .build();

        Call call = streamClient.newCall(req);
        // Published before enqueue so disconnect can cancel it; closed is re-checked in case
        // disconnect ran between the first check and this assignment.
        activeCall = call;
        if (closed) {
            call.cancel();
            return;
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call,
                          @NonNull IOException e) {
                // Cancelling a call also ends in onFailure, so cancelled or closed calls are
                // ignored here.
                if (closed || call.isCanceled()) return;
                String msg = e.getMessage();
                scheduleReconnect(rtcSessionId, listener, msg != null ? msg : "sse connect failure");
            }

            @Override
            public void onResponse(@NonNull Call call,
                          @NonNull Response response) {
                Throwable failure = null;
                try {
                    if (!response.isSuccessful()) {
                        log("" + response.code());
                        if (closed) return;
                        // Server errors (5xx) and 429 are retried; any other non-success status is
                        // reported once through onError with no retry.
                        if (response.code() >= 500 || response.code() == 429) {
                            scheduleReconnect(rtcSessionId, listener, "" + response.code());
                        } else {
                            listener.onError("" + response.code());
                        }
                        return;
                    }
                    log("");
                    ResponseBody body = response.body();
                    BufferedSource source = body != null ? body.source() : null;
                    if (source == null) {
                        if (!closed) listener.onError("sse empty body");
                        return;
                    }

                    try {
                        StringBuilder data = new StringBuilder();
                        String eventName = "";
                        String line;
                        // Ends on end of stream (readUtf8Line returns null), on cancellation, or
                        // once closed is set.
                        while (!call.isCanceled() && !closed && (line = source.readUtf8Line()) != null) {
                            if (retryCount != 0) retryCount = 0;
                            // 空行结束一个事件
                            if (line.length() == 0) {
                                // A blank line dispatches only if data lines were collected; an
                                // event: line followed by a blank line just resets the name.
                                if (data.length() > 0) {
                                    handleEvent(eventName, data.toString(), listener);
                                }
                                data.setLength(0);
                                eventName = "";
                                continue;
                            }
                            // ':' 开头为注释行
                            if (line.startsWith(":")) {
                                continue;
                            }
                            if (line.startsWith("event:")) {
                                eventName = StringsKt.trim((CharSequence) line.substring(6)).toString();
                                continue;
                            }
                            if (line.startsWith("data:")) {
                                // Several data lines in one event are joined with newlines, each
                                // value trimmed.
                                if (data.length() > 0) data.append('\n');
                                data.append(StringsKt.trim((CharSequence) line.substring(5)).toString());
                            }
                        }
                        // A stream that ends normally while still open is treated as a failure and
                        // retried.
                        if (closed || call.isCanceled()) return;
                        scheduleReconnect(rtcSessionId, listener, "sse closed by server");
                    } catch (IOException e) {
                        if (closed || call.isCanceled()) return;
                        String msg = e.getMessage();
                        scheduleReconnect(rtcSessionId, listener, msg != null ? msg : "sse stream error");
                    }
                } catch (Throwable t) {
                    // Recording the exception lets closeFinally attach any close error to it
                    // instead of hiding it.
                    failure = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(response, failure);
                }
            }
        });
    }

    private void handleEvent(@NonNull String eventName,
                             @NonNull String payload,
                             @NonNull SignalListener listener) {
        // offset rises before parsing, so a payload that is not valid JSON still advances the
        // resubscribe offset while being dropped without notice.
        offset += 1L;
        log("SSE ← event=" + (eventName.isEmpty() ? "" : eventName) + " " + truncateForLog(payload));
        final JSONObject json;
        try {
            json = new JSONObject(payload);
        } catch (Exception e) {
            return;
        }
        // The event: field wins; without one, the payload's "type" value names the event.
        String event = eventName.isEmpty() ? json.optString("type") : eventName;
        listener.onEvent(event, json);
    }

    /**
     * 指数退避：1s / 2s / 4s / 8s / 15s（15s 封顶），最多尝试 5 次。
     */
    private void scheduleReconnect(@NonNull String rtcSessionId,
                                   @NonNull SignalListener listener,
                                   @NonNull String reason) {
        if (closed) return;
        retryCount++;
        if (retryCount > 5) {
            listener.onError(reason);
            return;
        }
        // Doubles per attempt and caps at 15s: retry 1 waits 1000ms, retry 4 waits 8000ms, retry 5
        // computes 16000 and waits 15000ms; retry 6 calls onError instead.
        long delay = RangesKt.coerceAtMost(1000L << (retryCount - 1), 15000L);
        log(""
                + retryCount + "(" + delay + "" + reason);
        try {
            // Blocks the calling thread, which is the OkHttp callback thread of the failed call,
            // and then subscribes again from that thread.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // An interrupt drops the reconnect without calling onError.
            return;
        }
        connectSse(rtcSessionId, listener);
    }

    // ---- HTTP helper ----

    private JSONObject postJson(@NonNull String path, @NonNull JSONObject body)
            throws IOException, JSONException {
        String bodyStr = body.toString();
        log("HTTP → POST " + path + " " + truncateForLog(bodyStr));
        Request req = new Request.Builder()
                .url(baseUrl + path)
                .header("token", token)
                .post(RequestBody.create(body.toString(), jsonMediaType))
                .build();

        Call call = client.newCall(req
        );
        try {
            // Synchronous call; the whole exchange runs on the caller's thread, so callers must
            // not be on a thread that cannot block.
            Response response = call.execute();
            JSONObject data;
            Throwable failure = null;
            try {
                ResponseBody responseBody = response.body();
                // string() reads the entire body into memory; a missing body is treated as empty
                // text.
                String text = responseBody != null ? responseBody.string() : null;
                if (text == null) text = "";
                log("HTTP ← " + response.code() + " " + path + " " + truncateForLog(text));
                if (!response.isSuccessful()) {
                    // Non-2xx statuses fail before the body is parsed as JSON.
                    throw new IOException("HTTP " + response.code() + " " + path);
                }
                JSONObject envelope = new JSONObject(text);
                // A missing code defaults to -1, so an envelope without code counts as failure.
                int code = envelope.optInt("code", -1);
                if (code != 0) {
                    throw new IOException("" + code + " " + envelope.optString("message") + " " + path);
                }
                // optJSONObject returns null when data is absent or not an object, which becomes
                // an empty object.
                data = envelope.optJSONObject("data");
                if (data == null) {
                    data = new JSONObject();
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(response, failure);
            }
            return data;
        } catch (IOException e) {
            // Only IOExceptions are logged here; a JSONException from a body that is not JSON
            // propagates without this log line.
            log("HTTP ✗ " + path + " " + e.getMessage());
            throw e;
        }
    }
}
