package tv.huan.mobile.xiaoyou.cast.rtc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fa.c0_2;
import fa.f0_2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import t9.b_2;

import ta.b0_2;
import ta.d0_2;
import ta.e0_2;
import ta.e_2;
import ta.f_2;
import ta.p_2;
import ta.x_2;
import ta.z_2;

import x9.l_2;

/**
 * Cast RTC 信令通道。
 *
 * <p>SSE 下行：{@code GET {baseUrl}/sse/rtc/signal/subscribe?rtcSessionId=&offset=}, {@code token} 头。
 * 上行 POST JSON，{@code token} 头。
 * envelope：{@code {code,data,message}}，{@code code==0} 为成功。
 */
public final class RtcSignalClient {

    public interface SignalListener {
        void onEvent(String event, JSONObject json);

        void onError(String reason);
    }

    private final String baseUrl;
    private final String token;

    /** SSE 用：readTimeout=0（长连接） */
    private final z_2 streamClient;
    /** 短请求用 */
    private final z_2 client;

    private final x_2 jsonMediaType = x_2.e.a("application/json; charset=utf-8");

    private volatile boolean closed;

    private volatile e_2 activeCall;

    private volatile int retryCount;

    /** 已收到的 SSE 事件数，重新订阅时作为 offset */
    private volatile long offset;

    @Nullable
    private volatile l_2 logger;

    public RtcSignalClient(@NonNull String baseUrl, @NonNull String token) {
        this.baseUrl = baseUrl;
        this.token = token;
        streamClient = new z_2.a_2()
                .e(15, TimeUnit.SECONDS)
                .S(0, TimeUnit.MILLISECONDS)
                .T(false)
                .c();
        client = streamClient.y()
                .g(new p_2())
                .S(15, TimeUnit.SECONDS)
                .c();
    }

    public void setLogger(@Nullable l_2 logger) {
        this.logger = logger;
    }

    private void log(String msg) {
        l_2 l = logger;
        if (l != null) l.b(msg);
    }

    private String truncateForLog(String body) {
        if (body.length() <= 400) return body;
        return f0_2.X0(body, 400) + "" + body.length() + "";
    }

    // ---- 上行 HTTP ----

    public JSONObject register(@NonNull String deviceId,
                               @NonNull String sceneType,
                               @NonNull String clientName) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("deviceId", deviceId)
                .put("sceneType", sceneType)
                .put("clientName", clientName);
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
        closed = false;
        retryCount = 0;
        connectSse(rtcSessionId, listener);
    }

    public void disconnect() {
        closed = true;
        e_2 call = activeCall;
        if (call != null) {
            call.cancel();
        }
        activeCall = null;
    }

    private void connectSse(@NonNull String rtcSessionId, @NonNull SignalListener listener) {
        if (closed) return;

        log("SSE → GET /sse/rtc/signal/subscribe offset=" + offset);
        String url = baseUrl + "/sse/rtc/signal/subscribe?rtcSessionId=" + rtcSessionId
                + "&offset=" + offset;
        b0_2 req = new b0_2.a_2()
                .j(url)
                .c("token", token)
                .c("Accept", "text/event-stream")
                // SSE 长连接不压缩
                .c("Accept-Encoding", "identity")
                .c("Cache-Control", "no-cache")
                .b()
                .a();

        e_2 call = streamClient.a(req);
        activeCall = call;
        if (closed) {
            call.cancel();
            return;
        }

        call.q(new f_2() {
            @Override
            public void a(@NonNull e_2 call,
                          @NonNull IOException e) {
                if (closed || call.T()) return;
                String msg = e.getMessage();
                scheduleReconnect(rtcSessionId, listener, msg != null ? msg : "sse connect failure");
            }

            @Override
            public void b(@NonNull e_2 call,
                          @NonNull d0_2 response) {
                Throwable failure = null;
                try {
                    if (!response.O()) {
                        log("" + response.j());
                        if (closed) return;
                        if (response.j() >= 500 || response.j() == 429) {
                            scheduleReconnect(rtcSessionId, listener, "" + response.j());
                        } else {
                            listener.onError("" + response.j());
                        }
                        return;
                    }
                    log("");
                    e0_2 body = response.a();
                    ib.f_2 source = body != null ? body.T() : null;
                    if (source == null) {
                        if (!closed) listener.onError("sse empty body");
                        return;
                    }

                    try {
                        StringBuilder data = new StringBuilder();
                        String eventName = "";
                        String line;
                        while (!call.T() && !closed && (line = source.N()) != null) {
                            if (retryCount != 0) retryCount = 0;
                            // 空行结束一个事件
                            if (line.length() == 0) {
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
                                eventName = c0_2.Q0(line.substring(6)).toString();
                                continue;
                            }
                            if (line.startsWith("data:")) {
                                if (data.length() > 0) data.append('\n');
                                data.append(c0_2.Q0(line.substring(5)).toString());
                            }
                        }
                        if (closed || call.T()) return;
                        scheduleReconnect(rtcSessionId, listener, "sse closed by server");
                    } catch (IOException e) {
                        if (closed || call.T()) return;
                        String msg = e.getMessage();
                        scheduleReconnect(rtcSessionId, listener, msg != null ? msg : "sse stream error");
                    }
                } catch (Throwable t) {
                    failure = t;
                    throw t;
                } finally {
                    b_2.a(response, failure);
                }
            }
        });
    }

    private void handleEvent(@NonNull String eventName,
                             @NonNull String payload,
                             @NonNull SignalListener listener) {
        offset += 1L;
        log("SSE ← event=" + (eventName.isEmpty() ? "" : eventName) + " " + truncateForLog(payload));
        final JSONObject json;
        try {
            json = new JSONObject(payload);
        } catch (Exception e) {
            return;
        }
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
        long delay = ca.e_2.f(1000L << (retryCount - 1), 15000L);
        log(""
                + retryCount + "(" + delay + "" + reason);
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            return;
        }
        connectSse(rtcSessionId, listener);
    }

    // ---- HTTP helper ----

    private JSONObject postJson(@NonNull String path, @NonNull JSONObject body)
            throws IOException, JSONException {
        String bodyStr = body.toString();
        log("HTTP → POST " + path + " " + truncateForLog(bodyStr));
        b0_2 req = new b0_2.a_2()
                .j(baseUrl + path)
                .c("token", token)
                .f(ta.c0_2.a.c(body.toString(), jsonMediaType))
                .a();

        e_2 call = client.a(req
        );
        try {
            d0_2 response = call.execute();
            JSONObject data;
            Throwable failure = null;
            try {
                e0_2 responseBody = response.a();
                String text = responseBody != null ? responseBody.U() : null;
                if (text == null) text = "";
                log("HTTP ← " + response.j() + " " + path + " " + truncateForLog(text));
                if (!response.O()) {
                    throw new IOException("HTTP " + response.j() + " " + path);
                }
                JSONObject envelope = new JSONObject(text);
                int code = envelope.optInt("code", -1);
                if (code != 0) {
                    throw new IOException("" + code + " " + envelope.optString("message") + " " + path);
                }
                data = envelope.optJSONObject("data");
                if (data == null) {
                    data = new JSONObject();
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                b_2.a(response, failure);
            }
            return data;
        } catch (IOException e) {
            log("HTTP ✗ " + path + " " + e.getMessage());
            throw e;
        }
    }
}
