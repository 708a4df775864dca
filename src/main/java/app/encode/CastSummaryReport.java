/*
 * Collects statistics for one cast session and turns them into a JSON summary. The sender side
 * feeds in data through updateSenderStats, recordSentBytes and recordEncodeTime, and the TV side
 * feeds in data through health-report strings read by parseHealthReport. Errors are kept as
 * categorized entries. Averaged metrics are stored as running sums with sample counts, and are
 * divided only when buildReport runs, against the wall-clock time captured at construction.
 * logSummary writes that report to the Android log. The error list is guarded by its own monitor,
 * several sender counters are volatile, and the sums are plain fields with no locking shown.
 */
package app.encode;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CastSummaryReport {
    public final String sessionId;
    public final String phoneNetwork;
    public final String tvNetwork;
    public final String videoEncoderInfo;
    public final boolean audioEnabled;
    public final long startTimeMs;

    /**
     * Starts as "normal" or "disabled" and is overwritten by onAudioError, so the report shows
     * only the most recent audio error.
     */
    public volatile String audioStatus;
    public volatile long encodedFrames;

    public volatile long senderQueueFullDrops;
    public volatile long senderStaleDrops;
    public volatile long totalSentBytes;
    public volatile long audioSentBytes;
    public volatile long sentFrames;
    /**
     * Each sum below pairs with a sample counter; buildReport divides the two and reports 0 when
     * the counter is still 0.
     */
    public double encodeTimeSum;
    /**
     * These three totals hold the latest cumulative values from the TV and are overwritten on each
     * report, not added up.
     */
    public long videoBytesTotal;
    public long syncDropTotal;
    public long decoderDropTotal;
    public double recvKbpsSum;
    public double renderFpsSum;
    public double decodeTimeSum;
    public double lossPercentSum;
    public double e2eSum;
    public double rttSum;
    public long encodeSamples;
    public double avDeltaSum;
    public long recvKbpsSamples;
    public long renderFpsSamples;
    public long decodeTimeSamples;
    public long lossSamples;
    public long e2eSamples;
    public long avDeltaSamples;
    public long rttSamples;
    public String tvDecoder;

    /**
     * Each entry has the stage, a message cut to 200 characters and the milliseconds since session
     * start; all access goes through synchronized (errors).
     */
    public final List<JSONObject> errors = new ArrayList<>();

    public CastSummaryReport(String sessionId, String phoneNetwork, String tvNetwork, String videoEncoderInfo, boolean audioEnabled) {
        this.sessionId = sessionId;
        this.phoneNetwork = phoneNetwork;
        this.tvNetwork = tvNetwork;
        this.videoEncoderInfo = videoEncoderInfo;
        this.audioEnabled = audioEnabled;
        // Every duration, every rate in buildReport and every error timestamp is measured from
        // this instant.
        this.startTimeMs = System.currentTimeMillis();
        this.tvDecoder = "unknown";
        this.audioStatus = audioEnabled ? "normal" : "disabled";
    }

    /**
     * Values that are not positive for encodedFrames, totalVideoBytes and sentFrames are ignored,
     * so the earlier value stays; both drop counters are always overwritten.
     */
    public void updateSenderStats(long encodedFrames,
                           long senderQueueFullDrops,
                           long senderStaleDrops,
                           long totalVideoBytes,
                           long sentFrames) {
        if (encodedFrames > 0) this.encodedFrames = encodedFrames;
        this.senderQueueFullDrops = senderQueueFullDrops;
        this.senderStaleDrops = senderStaleDrops;
        // Rebuilds the combined total from the caller's video total plus the audio bytes recorded
        // so far, e.g. 900000 + 100000 = 1000000. buildReport later subtracts audioSentBytes to
        // get the video share back.
        if (totalVideoBytes > 0) this.totalSentBytes = totalVideoBytes + audioSentBytes;
        if (sentFrames > 0) this.sentFrames = sentFrames;
    }

    /**
     * Only audio is counted here; video bytes reach the report only through updateSenderStats.
     */
    public void recordSentBytes(int bytes, boolean isVideo) {
        if (!isVideo) {
            this.totalSentBytes += bytes;
            this.audioSentBytes += bytes; // 记录音频带宽
        }
    }

    public void recordEncodeTime(double ms) {
        // Negative durations are discarded so they cannot pull the average down.
        if (ms >= 0) {
            encodeTimeSum += ms;
            encodeSamples++;
        }
    }

    public void parseHealthReport(String msg) {
        try {
            // The "HEALTH_REPORT|" prefix is optional; the rest is read as pipe-separated
            // key=value fields.
            String payload = msg.startsWith("HEALTH_REPORT|") ? msg.substring("HEALTH_REPORT|".length()) : msg;
            Map<String, String> map = new LinkedHashMap<>();
            // The -1 limit keeps trailing empty fields. A field without exactly one '=' is stored
            // under the empty key, which no lookup reads. On duplicate keys the last value wins.
            for (String part : payload.split("\\|", -1)) {
                String[] kv = part.split("=", -1);
                if (kv.length == 2) {
                    map.put(kv[0], kv[1]);
                } else {
                    map.put("", "");
                }
            }
            // Averaged metrics add to their sum and count only when the value parses. For example,
            // "recvKbps=2000|renderFps=30" adds 2000 and 30 and one sample to each.
            String recv = map.get("recvKbps");
            if (recv != null) {
                Double v = parseDoubleOrNull(recv);
                if (v != null) { recvKbpsSum += v; recvKbpsSamples++; }
            }
            String renderFps = map.get("renderFps");
            if (renderFps != null) {
                Double v = parseDoubleOrNull(renderFps);
                if (v != null) { renderFpsSum += v; renderFpsSamples++; }
            }
            String decodeTimeMs = map.get("decodeTimeMs");
            if (decodeTimeMs != null) {
                Double v = parseDoubleOrNull(decodeTimeMs);
                if (v != null) { decodeTimeSum += v; decodeTimeSamples++; }
            }
            String lossPercent = map.get("lossPercent");
            if (lossPercent != null) {
                Double v = parseDoubleOrNull(lossPercent);
                if (v != null) { lossPercentSum += v; lossSamples++; }
            }
            // Totals replace the stored value, so a smaller later value would lower the total.
            String videoDrop = map.get("videoDropTotal");
            if (videoDrop != null) {
                Long v = parseLongOrNull(videoDrop);
                if (v != null) decoderDropTotal = v;
            }
            String videoSyncDrop = map.get("videoSyncDropTotal");
            if (videoSyncDrop != null) {
                Long v = parseLongOrNull(videoSyncDrop);
                if (v != null) syncDropTotal = v;
            }
            String videoBytes = map.get("videoBytesTotal");
            if (videoBytes != null) {
                Long v = parseLongOrNull(videoBytes);
                if (v != null) videoBytesTotal = v;
            }

            String e2eMs = map.get("e2eMs");
            if (e2eMs != null) {
                Double v = parseDoubleOrNull(e2eMs);
                if (v != null) { e2eSum += v; e2eSamples++; }
            }
            String rttMs = map.get("rttMs");
            if (rttMs != null) {
                Double v = parseDoubleOrNull(rttMs);
                if (v != null) { rttSum += v; rttSamples++; }
            }
            String avDeltaUs = map.get("avDeltaUs");
            if (avDeltaUs != null) {
                Double v = parseDoubleOrNull(avDeltaUs);
                // Values at or below -9e18 are skipped. Others count by absolute value, so
                // positive and negative offsets of the same size weigh the same.
                if (v != null && v > -9e18) {
                    avDeltaSum += Math.abs(v); avDeltaSamples++;
                }
            }
            String videoCodec = map.get("videoCodec");
            if (videoCodec != null) {
                // A blank codec keeps the previous name, which starts as "unknown".
                if (!videoCodec.isBlank()) {
                    tvDecoder = videoCodec;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null instead of throwing, so one malformed field skips only that metric.
     */
    private static Double parseDoubleOrNull(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long parseLongOrNull(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void onTvError(String message) { addError("TV", message); }

    /**
     * Sets audioStatus before recording the error, so the device section shows the failure.
     */
    public void onAudioError(String message) {
        this.audioStatus = "error: " + message;
        addError("Audio", message);
    }

    public void onVideoError(String message) { addError("Video", message); }

    public void onNetworkError(String message) { addError("Network", message); }

    public void logSummary() {
        String report = buildReport();
        Log.i("CastSummaryReport", "=== 镜像直投简报 (Summary Report) ===");
        // The JSON is indented, so it is logged one line per call.
        for (String line : report.split("\n", -1)) {
            Log.i("CastSummaryReport", line);
        }
        Log.i("CastSummaryReport", "========================================");
    }

    public String buildReport() {
        long nowMs = System.currentTimeMillis();
        // Averages cover the session up to this call; when it runs in the same millisecond as
        // construction, the rates fall back to 0.
        double durationSec = (nowMs - startTimeMs) / 1000.0;

        // 1. 发送端
        double sentFpsAvg = durationSec > 0 ? (double) sentFrames / durationSec : 0.0;
        double encodeMsAvg = encodeSamples > 0 ? encodeTimeSum / encodeSamples : 0.0;
        // Bytes are converted to kilobits per second, e.g. 1000000 bytes over 10 s gives 1000000 ×
        // 8 / 1000 / 10 = 800 Kbps.
        double sentKbpsAvg = durationSec > 0 ? totalSentBytes * 8.0 / 1000.0 / durationSec : 0.0;
        double rttAvg = rttSamples > 0 ? rttSum / rttSamples : 0.0;

        // 2. 接收端
        double recvKbpsAvg = recvKbpsSamples > 0 ? recvKbpsSum / recvKbpsSamples : 0.0;
        double renderFpsAvg = renderFpsSamples > 0 ? renderFpsSum / renderFpsSamples : 0.0;
        double decodeMsAvg = decodeTimeSamples > 0 ? decodeTimeSum / decodeTimeSamples : 0.0;
        double lossPercentAvg = lossSamples > 0 ? lossPercentSum / lossSamples : 0.0;

        // avDelta values come in microseconds; a sum of 50000 over 2 samples gives 25000 µs, shown
        // as 25 ms.
        double bufDelayAvgMs = avDeltaSamples > 0 ? (avDeltaSum / avDeltaSamples) / 1000.0 : 0.0;
        double e2eAvg = e2eSamples > 0 ? e2eSum / e2eSamples : 0.0;

        try {
            JSONObject report = new JSONObject();
            report.put("会话ID (session_id)", sessionId);
            report.put("投屏时长 (duration)", String.format("%.2f", durationSec) + " 秒(s)");

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("手机网络 (phone_network)", phoneNetwork);
            deviceInfo.put("电视网络 (tv_network)", tvNetwork);
            deviceInfo.put("视频编码器 (video_encoder)", videoEncoderInfo);
            deviceInfo.put("音频状态 (audio_status)", audioStatus);
            report.put("设备与网络信息 (device_info)", deviceInfo);

            JSONObject sender = new JSONObject();
            sender.put("平均发出帧率 (avg_sent_fps)", String.format("%.2f", sentFpsAvg) + " 帧/秒(fps)");
            sender.put("平均单帧编码耗时 (avg_encode_time)", String.format("%.2f", encodeMsAvg) + " 毫秒(ms) (从画面采集到编码器输出的物理耗时)");
            sender.put("平均发送带宽 (avg_sent_kbps)", String.format("%.2f", sentKbpsAvg) + " 千比特/秒(Kbps)");
            // The video size is derived by taking audio out of the combined total that
            // updateSenderStats built.
            sender.put("发送视频总大小 (total_video_bytes)", (totalSentBytes - audioSentBytes) + " 字节(Bytes)");
            sender.put("发送音频总大小 (total_audio_bytes)", audioSentBytes + " 字节(Bytes)");
            sender.put("平均网络延迟 (avg_rtt_ms)", String.format("%.2f", rttAvg) + " 毫秒(ms) (物理网络传输耗时)");
            sender.put("发送端队列满丢弃 (sender_queue_full_drops)", senderQueueFullDrops + " 帧 (物理网络极差导致TCP发送缓冲区满，反向阻塞产生的主动丢弃)");
            sender.put("发送端过期过大丢弃 (sender_stale_drops)", senderStaleDrops + " 帧 (网络无法承载当前I帧大小)");
            report.put("发送端统计 (sender_metrics)", sender);

            JSONObject tv = new JSONObject();
            tv.put("平均接收带宽 (avg_recv_kbps)", String.format("%.2f", recvKbpsAvg) + " 千比特/秒(Kbps)");
            tv.put("接收视频总大小 (total_video_bytes)", videoBytesTotal + " 字节(Bytes)");
            // Video bytes sent minus video bytes the TV reports received; this goes negative if
            // the TV's count is higher.
            tv.put("网络传输积压差额 (network_backlog_bytes)", (totalSentBytes - audioSentBytes - videoBytesTotal) + " 字节 (发了没收到，全卡在系统TCP缓冲区和路由器里，纯网络瓶颈)");
            tv.put("平均渲染帧率 (avg_render_fps)", String.format("%.2f", renderFpsAvg) + " 帧/秒(fps)");
            tv.put("平均单帧解码出队耗时 (avg_decode_time)", String.format("%.2f", decodeMsAvg) + " 毫秒(ms) (受网络饥饿和芯片憋帧影响，并非纯算力耗时)");
            tv.put("平均端到端延迟 (avg_e2e_ms)", String.format("%.2f", e2eAvg) + " 毫秒(ms)");
            tv.put("网络层丢包率 (network_loss_percent)", String.format("%.2f", lossPercentAvg) + " % (TCP下通常为0)");
            tv.put("内部异常丢帧总数 (decoder_drop_total)", decoderDropTotal + " 帧 (包含解码器卡死重建、等待I帧期间丢弃的P帧等)");
            tv.put("音画同步主动丢帧 (sync_drop_total)", syncDropTotal + " 帧 (因落后声音太多被主动丢弃的视频帧)");
            tv.put("平均音频缓冲深度 (avg_audio_buffer_ms)", String.format("%.2f", bufDelayAvgMs) + " 毫秒(ms) (原音画不同步差值，实为接收端音频总缓冲时长)");
            tv.put("电视解码器 (tv_decoder)", tvDecoder);
            report.put("电视端统计 (tv_metrics)", tv);

            // Held while copying, so an addError on another thread cannot change the list during
            // the loop.
            synchronized (errors) {
                if (!errors.isEmpty()) {
                    JSONArray arr = new JSONArray();
                    for (JSONObject err : errors) arr.put(err);
                    report.put("异常报告 (error_report)", arr);
                } else {
                    report.put("异常报告 (error_report)", "无异常 (No errors)");
                }
            }
            // toString(2) indents nested objects by two spaces, which logSummary relies on to
            // split into lines.
            return report.toString(2);
        } catch (Throwable t) {
            // Checked JSON exceptions leave as they are, without a throws clause.
            throw rethrow(t);
        }
    }

    public void addError(String stage, String message) {
        try {
            String msg = message;
            // Messages over 200 characters keep the first 200 and get "..." added; a null message
            // throws out through rethrow.
            if (msg.length() > 200) msg = msg.substring(0, 200) + "...";
            JSONObject err = new JSONObject();
            err.put("阶段 (stage)", stage);
            err.put("错误信息 (message)", msg);
            err.put("发生时间 (time)", System.currentTimeMillis() - startTimeMs);
            synchronized (errors) { errors.add(err); }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write "throw rethrow(t)" so the compiler knows
        // control ends there.
        throw (T) thrown;
    }
}
