/*
 * Turns a MediaProjection screen capture into an H.264 stream of Annex-B packets and hands each
 * packet to a PacketFilter. ScreenEncoder builds a ScreenSource and a StreamBase subclass,
 * VideoStream, that sends encoded output back into handleEncodedFrame. That method drops packets
 * until a key frame arrives, puts the cached SPS/PPS in front of key frames that lack them,
 * re-times PTS to the wall clock and tracks encoder delay. It also collects counters that
 * publishStats turns into a snapshot every two seconds. startEncoder must run before frames flow,
 * and stopEncoder releases everything once; updateBitrate, updateFps, requestKeyFrame and
 * updateScreenPushParams change the stream while it runs.
 */
package app.encode;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.pedro.library.base.StreamBase;

import com.pedro.common.AudioCodec;
import com.pedro.common.VideoCodec;
import com.pedro.encoder.utils.CodecUtil;
import com.pedro.library.util.sources.audio.NoAudioSource;
import com.pedro.library.util.sources.video.ScreenSource;
import com.pedro.library.view.GlStreamInterface;

import app.mirror.CropFilterRenderer;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import nal.NalUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 编码子系统 —— 基于 ScreenSource (StreamBase) 的 MediaProjection 视频链路。
 */
public final class ScreenEncoder {

    // ---- 构造参数 ----
    private final Context context;

    private final StreamingConfig config;
    private final Function1<String, Unit> statusCallback;

    private final PacketFilter frameSink;
    private final FrameStatsListener statsListener;

    // delayMs: 窗口内平均编码时延；peakDelayMs: 窗口内最大编码时延；queuedFps: 送出帧率。
    public interface FrameStatsListener {
        /**
         * Called from publishStats only when the closing window has at least one delay sample, so
         * delayMs is never the -1 marker here.
         */
        void onStats(double delayMs, double peakDelayMs, double queuedFps);
    }

    /**
     * Counts every non-empty encoder callback, including codec-config and dropped packets, and
     * tracks the gap to the previous callback for the cbGapAvg and cbGapMax statistics. The gap
     * state is never reset between windows, so the first gap of a new window is measured from the
     * last callback of the previous one.
     */
    private void recordCallback(long nowMs) {
        producedFrames++;

        // The first callback time is kept for the whole session and feeds sinceStartMs and the
        // first-key-frame log.
        if (firstCallbackMs < 0) {
            firstCallbackMs = nowMs;
        }

        long lastCb = lastCallbackMs;
        if (lastCb > 0L) {
            long gapMs = nowMs - lastCb;

            // A negative gap is skipped, so it can't pull the average down.
            if (gapMs >= 0L) {
                callbackGapCount++;
                callbackGapSumMs += gapMs;

                if (gapMs > callbackGapMaxMs) {
                    callbackGapMaxMs = gapMs;
                }
            }
        }

        lastCallbackMs = nowMs;
    }

    // 生产端统计快照，每个统计窗口更新一次
    public static final class ProducerStatsSnapshot {
        /**
         * Rates are frames per second over the closing window, for example 120 callbacks in 2000
         * ms give 60.0. Counts and maxima cover only that window.
         */
        public final double callbackFps;
        public final double queuedFps;
        public final double skippedFps;
        public final long keyFrames;
        public final int fpsCap;
        public final int bitrateBps;
        public final double callbackGapAvgMs;
        public final long callbackGapMaxMs;
        /**
         * -1.0 means the window had no delay samples, as in the constructor's initial snapshot.
         */
        public final double encodeDelayAvgMs;
        public final double encodeDelayMaxMs;
        public final long sinceStartMs;

        public int getFpsCap() { return fpsCap; }

        public ProducerStatsSnapshot(
                double callbackFps,
                double queuedFps,
                double skippedFps,
                long keyFrames,
                int fpsCap,
                int bitrateBps,
                double callbackGapAvgMs,
                long callbackGapMaxMs,
                double encodeDelayAvgMs,
                double encodeDelayMaxMs,
                long sinceStartMs
        ) {
            this.callbackFps = callbackFps;
            this.queuedFps = queuedFps;
            this.skippedFps = skippedFps;
            this.keyFrames = keyFrames;
            this.fpsCap = fpsCap;
            this.bitrateBps = bitrateBps;
            this.callbackGapAvgMs = callbackGapAvgMs;
            this.callbackGapMaxMs = callbackGapMaxMs;
            this.encodeDelayAvgMs = encodeDelayAvgMs;
            this.encodeDelayMaxMs = encodeDelayMaxMs;
            this.sinceStartMs = sinceStartMs;
        }

        /**
         * Compares all eleven fields. Doubles go through Double.compare, so NaN equals NaN while
         * 0.0 and -0.0 count as different, which matches Double.hashCode in hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ProducerStatsSnapshot)) {
                return false;
            }
            ProducerStatsSnapshot other = (ProducerStatsSnapshot) o;
            if (Double.compare(callbackFps, other.callbackFps) != 0) {
                return false;
            }
            if (Double.compare(queuedFps, other.queuedFps) != 0) {
                return false;
            }
            if (Double.compare(skippedFps, other.skippedFps) != 0) {
                return false;
            }
            if (keyFrames != other.keyFrames) {
                return false;
            }
            if (fpsCap != other.fpsCap) {
                return false;
            }
            if (bitrateBps != other.bitrateBps) {
                return false;
            }
            if (Double.compare(callbackGapAvgMs, other.callbackGapAvgMs) != 0) {
                return false;
            }
            if (callbackGapMaxMs != other.callbackGapMaxMs) {
                return false;
            }
            if (Double.compare(encodeDelayAvgMs, other.encodeDelayAvgMs) != 0) {
                return false;
            }
            if (Double.compare(encodeDelayMaxMs, other.encodeDelayMaxMs) != 0) {
                return false;
            }
            return sinceStartMs == other.sinceStartMs;
        }

        @Override
        public int hashCode() {
            return (((((((((Double.hashCode(callbackFps) * 31 + Double.hashCode(queuedFps)) * 31
                    + Double.hashCode(skippedFps)) * 31 + Long.hashCode(keyFrames)) * 31 + fpsCap) * 31
                    + bitrateBps) * 31 + Double.hashCode(callbackGapAvgMs)) * 31 + Long.hashCode(callbackGapMaxMs)) * 31
                    + Double.hashCode(encodeDelayAvgMs)) * 31 + Double.hashCode(encodeDelayMaxMs)) * 31
                    + Long.hashCode(sinceStartMs);
        }

        @Override
        public String toString() {
            return "ProducerStatsSnapshot(callbackFps=" + callbackFps + ", queuedFps=" + queuedFps
                    + ", skippedFps=" + skippedFps + ", keyFrames=" + keyFrames + ", fpsCap=" + fpsCap
                    + ", bitrateBps=" + bitrateBps + ", callbackGapAvgMs=" + callbackGapAvgMs
                    + ", callbackGapMaxMs=" + callbackGapMaxMs + ", encodeDelayAvgMs=" + encodeDelayAvgMs
                    + ", encodeDelayMaxMs=" + encodeDelayMaxMs + ", sinceStartMs=" + sinceStartMs + ")";
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Empty nested class whose only member is a private constructor; the static Companion field
     * holds its single instance.
     */
    public static final class Companion {
        private Companion() {}
    }

    // rawPtsUs -> 输出 PTS（锚定本地系统时钟，按墙钟增量累加）
    private long ptsBaseUs = -1L;
    private long lastRawPtsUs = -1L;
    /**
     * Last PTS handed to the sink; computeOutputPtsUs adds to it and never lowers it.
     */
    private long outputPtsUs = -1L;
    /**
     * Wall-clock microseconds of the previous computeOutputPtsUs call, used to get the next
     * increment.
     */
    private long lastSysUs = -1L;

    // 缓存的 CSD（sps + pps + 可选 vps，Annex-B），拼接到不含参数集的关键帧前
    private byte[] configBytes = null;
    // Whether configBytes came with a vps, i.e. the stream is H.265
    private boolean configHevc = false;

    /**
     * Makes sure the parameter-set log line is written only for the first onSpsPpsVps call, even
     * if the callback runs on several threads.
     */
    private final AtomicBoolean firstSpsReady = new AtomicBoolean(false);
    private final AtomicBoolean firstFrameEncoded = new AtomicBoolean(false);

    // ---- 屏幕源 与 视频流 ----
    private final ScreenSource screenSource;
    /**
     * Owns the encoder and GL pipeline; its getVideoDataImp and onSpsPpsVps overrides are what
     * feed this class.
     */
    private final VideoStream videoStream;
    /**
     * Stays true until the first key frame. Until then handleEncodedFrame counts non-key packets
     * as skipped and drops them, so the sink never gets a packet it can't decode.
     */
    private boolean waitingForKeyFrame = true;
    private boolean codecConfigWarned = false;
    private boolean nonKeyWarned = false;

    // ---- 动态目标（由 updateFps / updateBitrate 调整）----
    private int fpsCap;
    /**
     * Current bitrate target. startEncoder passes it to prepareVideo, and updateBitrate changes it
     * within its clamp range.
     */
    private int bitrateBps;
    private long lastSentMs = -1L;

    /**
     * Start of the current statistics window. Zero or less means no window has started yet;
     * startEncoder sets it before any frames arrive.
     */
    private long statsWindowStartMs = 0L;

    /**
     * Per-window counters. publishStats turns them into rates and zeroes them when a window
     * closes.
     */
    private long producedFrames = 0L;
    private long queuedFrames = 0L;
    private long skippedFrames = 0L;
    private long keyFrameCount = 0L;
    private long callbackGapSumMs = 0L;
    private long callbackGapMaxMs = 0L;
    private long callbackGapCount = 0L;
    private long firstCallbackMs = -1L;
    private long lastCallbackMs = -1L;

    /**
     * Set once, when the first key frame arrives, so the time from first callback to first key
     * frame is logged only once.
     */
    private long firstKeyFrameMs = -1L;

    // 编码时延累积：本窗口内每帧墙钟流逝与 PTS 流逝之差（ms），窗口结束归零
    private long delaySampleCount = 0L;
    /**
     * A windowed total and maximum of the delays from computeEncodeDelayMs; both go back to zero
     * in publishStats.
     */
    private double delaySumMs = 0.0;
    private double delayMaxMs = 0.0;

    // 首次视频回调时提升回调线程优先级
    private final AtomicBoolean priorityRaised = new AtomicBoolean(false);
    /**
     * compareAndSet sets the flag before the attempt, so the priority change is tried once only,
     * on whichever thread wins, and a failure is not retried.
     */
    private void raiseThreadPriority() {
        if (!priorityRaised.compareAndSet(false, true)) return;
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            statusCallback.invoke("scrcpy-first | 视频编码回调线程已提权: DISPLAY");
        } catch (Throwable ignored) {}
    }

    /**
     * Base pair for computeEncodeDelayMs, taken at the first frame with a positive raw PTS; later
     * frames are measured against it.
     */
    private long encodeBaseSysUs = -1L;
    private long encodeBasePtsUs = -1L;

    /**
     * Time of the last key-frame request that went through. It starts at 0, so a non-forced
     * request passes once elapsedRealtime is at least 2000 ms.
     */
    private long lastKeyRequestMs = 0L;
    /**
     * Lets stopEncoder release the encoders only once, however many times it is called.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Crop filter added to the GL interface while stretch fill is on; null means no filter is
     * attached.
     */
    private CropFilterRenderer stretchParams;

    // 上次采样的统计快照
    private volatile ProducerStatsSnapshot statsSnapshot;

    /**
     * Builds the screen source with a VirtualDisplay callback that only reports pause, resume and
     * stop through statusCallback. It pairs that source with a NoAudioSource inside VideoStream
     * and takes the first fps and bitrate targets from config. Nothing is encoded until
     * startEncoder runs. The first snapshot has zero rates and a -1.0 delay average, so
     * getStatsSnapshot never returns null.
     */
    public ScreenEncoder(
            Context context,
            MediaProjection mediaProjection,
            MediaProjection.Callback projectionCallback,
            StreamingConfig config,
            Function1<String, Unit> statusCallback,
            PacketFilter frameSink,
            FrameStatsListener statsListener
    ) {
        this.context = context;
        this.config = config;
        this.statusCallback = statusCallback;
        this.frameSink = frameSink;
        this.statsListener = statsListener;

        this.screenSource = new ScreenSource(
                context,
                mediaProjection,
                projectionCallback,
                new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                        ScreenEncoder.this.statusCallback.invoke(
                                "scrcpy-first | ScreenSource VirtualDisplay 已暂停"
                        );
                    }

                    @Override
                    public void onResumed() {
                        ScreenEncoder.this.statusCallback.invoke(
                                "scrcpy-first | ScreenSource VirtualDisplay 已恢复"
                        );
                    }

                    @Override
                    public void onStopped() {
                        ScreenEncoder.this.statusCallback.invoke(
                                "scrcpy-first | ScreenSource VirtualDisplay 已停止"
                        );
                    }
                }
        );

        NoAudioSource audioSource = new NoAudioSource();

        this.videoStream = new VideoStream(
                context,
                screenSource,
                audioSource
        );
        this.fpsCap = config.getVideoFps();
        this.bitrateBps = config.getVideoBitrateBps();

        this.statsSnapshot = new ProducerStatsSnapshot(
                0.0,
                0.0,
                0.0,
                0L,
                fpsCap,
                bitrateBps,
                0.0,
                0L,
                -1.0,
                0.0,
                0L
        );
    }

    private final class VideoStream extends StreamBase {
        /**
         * Made once per stream; this code only creates it.
         */
        private final CastScaleConfig scaleConfig = new CastScaleConfig();

        VideoStream(Context context, ScreenSource videoSource, NoAudioSource audioSource) {
            super(context, videoSource, audioSource);
        }

        // 通过反射取出 StreamBase 内部的编码器并停止
        private void stopByGetter(String getterName) throws IllegalAccessException, NoSuchMethodException,
                InvocationTargetException {
            // getDeclaredMethod looks the getter up on StreamBase itself, and setAccessible lets a
            // non-public getter be called. Any reflection failure goes up to the caller, and
            // stopEncoder reports it.
            Method getter = StreamBase.class.getDeclaredMethod(getterName);
            getter.setAccessible(true);
            Object encoder = getter.invoke(this);
            // A getter that returns no encoder means there is nothing to stop, so that encoder is
            // skipped.
            if (encoder == null) {
                return;
            }
            encoder.getClass().getMethod("stop").invoke(encoder);
        }

        /**
         * The video source and GL interface are stopped only when no preview is using them; the
         * audio source is always stopped. Then all three encoders are stopped by reflection.
         */
        private void stopSources() throws IllegalAccessException, NoSuchMethodException,
                InvocationTargetException {
            if (!isOnPreview()) {
                getVideoSource().stop();
            }

            getAudioSource().stop();

            if (!isOnPreview()) {
                getGlInterface().stop();
            }

            stopByGetter("getVideoEncoder");
            stopByGetter("getVideoEncoderRecord");
            stopByGetter("getAudioEncoder");
        }

        /**
         * These StreamBase hooks are empty: no endpoint is connected, and output leaves only
         * through getVideoDataImp and the frameSink.
         */
        @Override
        protected void startStreamImp(String endPoint) {}

        @Override
        protected void setVideoCodecImp(VideoCodec codec) {}

        @Override
        protected void setAudioCodecImp(AudioCodec codec) {}

        /**
         * Order matters: stop the (empty) stream hook, then the sources and encoders, and only
         * then release both sources.
         */
        public final void releaseEncoders() throws IllegalAccessException, NoSuchMethodException,
                InvocationTargetException {
            stopStreamImp();
            stopSources();
            getVideoSource().release();
            getAudioSource().release();
        }

        @Override
        protected void getVideoDataImp(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            // Runs on the thread that calls back with encoded output, so the priority change
            // applies to that thread.
            raiseThreadPriority();
            handleEncodedFrame(byteBuffer, bufferInfo);
        }

        @Override
        protected void getAudioDataImp(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        }

        @Override
        protected void onSpsPpsVps(
                ByteBuffer sps,
                ByteBuffer pps,
                ByteBuffer vps
        ) {
            // Each call replaces the cached parameter sets, so a key frame always gets the latest
            // ones. configHevc records whether a VPS was present, and containsConfigNal uses that
            // flag to tell which NAL types count as parameter sets.
            configBytes = concatNals(sps, pps, vps);
            configHevc = vps != null;

            if (firstSpsReady.compareAndSet(false, true)) {
                statusCallback.invoke(
                        "scrcpy-first | 视频信息已就绪: sps=" + sps.remaining() +
                                "B, pps=" + (pps != null ? pps.remaining() : 0) +
                                "B, vps=" + (vps != null ? vps.remaining() : 0) +
                                "B"
                );
            }
        }

        @Override
        protected void audioInfo(int sampleRate, boolean isStereo) {}

        @Override
        protected void stopStreamImp() {}
    }

    /**
     * Writes SPS, then PPS, then VPS, each through NalUtils.withStartCode, into one array; PPS and
     * VPS are left out when null. An IOException is rethrown unchecked.
     */
    private static byte[] concatNals(
            ByteBuffer sps,
            ByteBuffer pps,
            ByteBuffer vps
    ) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(NalUtils.INSTANCE.withStartCode(copyBytes(sps)));

            if (pps != null) {
                baos.write(NalUtils.INSTANCE.withStartCode(copyBytes(pps)));
            }

            if (vps != null) {
                baos.write(NalUtils.INSTANCE.withStartCode(copyBytes(vps)));
            }

            return baos.size() > 0 ? baos.toByteArray() : null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] copyBytes(ByteBuffer source) {
        // Works on a duplicate so the source buffer's position is left unchanged for other
        // readers.
        ByteBuffer dup = source.duplicate();
        byte[] out = new byte[dup.remaining()];
        dup.get(out);
        return out;
    }

    /**
     * Output PTS follows the wall clock, not the encoder's spacing. The first call returns the
     * current elapsedRealtime in microseconds (for example 10,000,000). Each later call adds
     * RangesKt.coerceAtLeast of the wall-clock gap since the previous call and 0L.
     */
    private long computeOutputPtsUs(long rawPtsUs) {
        // Example: the first call returns, say, 10,000,000. A call 33,000 µs later returns
        // 10,033,000 whatever the encoder's raw PTS spacing was. If the clock difference is
        // negative it counts as 0, so the output never goes backwards.
        long nowUs = SystemClock.elapsedRealtimeNanos() / 1000L;

        if (ptsBaseUs < 0L) {
            ptsBaseUs = rawPtsUs;
            lastRawPtsUs = rawPtsUs;
            outputPtsUs = nowUs;
            lastSysUs = nowUs;
            return outputPtsUs;
        }

        long captureDeltaUs = RangesKt.coerceAtLeast(nowUs - lastSysUs, 0L);

        lastRawPtsUs = rawPtsUs;
        lastSysUs = nowUs;
        outputPtsUs += captureDeltaUs;

        return outputPtsUs;
    }

    /**
     * The delay is the wall time since the base frame minus the raw-PTS time since it. For
     * example, if 100 ms of wall time pass while the PTS moves 90 ms, the frame is 10 ms later
     * than its base. A raw PTS of zero or less gives -1.0, which callers treat as no sample. The
     * base frame and any negative result give 0.0.
     */
    private double computeEncodeDelayMs(long rawPtsUs) {
        if (rawPtsUs <= 0L) {
            return -1.0;
        }

        long nowUs = SystemClock.elapsedRealtimeNanos() / 1000L;

        if (encodeBaseSysUs < 0L) {
            encodeBaseSysUs = nowUs;
            encodeBasePtsUs = rawPtsUs;
            return 0.0;
        }

        long dSysUs = nowUs - encodeBaseSysUs;
        long dPtsUs = rawPtsUs - encodeBasePtsUs;
        long delayUs = dSysUs - dPtsUs;

        if (delayUs <= 0L) {
            return 0.0;
        }

        return delayUs / 1000.0;
    }

    public final int getBitrateBps() {
        return bitrateBps;
    }

    public final ProducerStatsSnapshot getStatsSnapshot() {
        return statsSnapshot;
    }

    /**
     * Empty buffers return before anything is counted. Every other packet goes through
     * recordCallback and ends with publishStats, whether it is forwarded or dropped.
     */
    private void handleEncodedFrame(ByteBuffer outBuffer, MediaCodec.BufferInfo bufInfo) {
        if (bufInfo.size <= 0) return;

        long nowMs = SystemClock.elapsedRealtime();
        recordCallback(nowMs);

        // Separate codec-config packets are not forwarded. Parameter sets reach the sink only
        // inside key frames, from configBytes.
        if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            if (!codecConfigWarned) {
                codecConfigWarned = true;
                statusCallback.invoke("scrcpy-first | 忽略独立 codec-config 输出帧，等待关键帧承载参数集");
            }
            publishStats(nowMs);
            return;
        }

        boolean isKey = (bufInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

        if (waitingForKeyFrame && !isKey) {
            skippedFrames++;
            if (!nonKeyWarned) {
                nonKeyWarned = true;
                statusCallback.invoke(
                        "scrcpy-first | 首个关键帧前收到非关键视频包，已丢弃: " +
                                "rawPtsUs=" + bufInfo.presentationTimeUs +
                                ", size=" + bufInfo.size
                );
            }
            publishStats(nowMs);
            return;
        }

        // Without a prefix the sink gets the encoder's own buffer and offset; with a prefix it
        // gets a new buffer starting at 0.
        ByteBuffer payload = outBuffer;
        int payloadOffset = bufInfo.offset;
        int payloadSize = bufInfo.size;

        if (isKey) {
            waitingForKeyFrame = false;

            if (firstKeyFrameMs < 0L) {
                firstKeyFrameMs = nowMs;
                long sinceFirstCb = firstCallbackMs > 0L ? nowMs - firstCallbackMs : -1L;
                statusCallback.invoke("scrcpy-first | 视频首个关键帧已到达: sinceFirstCallbackMs=" + sinceFirstCb);
            }

            byte[] cfg = configBytes;
            // Parameter sets are put in front only when the key frame doesn't already carry them,
            // so a receiver that joins at any key frame can start decoding.
            if (cfg != null &&
                    !NalUtils.INSTANCE.containsConfigNal(outBuffer, bufInfo.offset, bufInfo.size, configHevc)) {

                ByteBuffer combined = ByteBuffer.allocateDirect(cfg.length + bufInfo.size);
                combined.put(cfg);

                // The encoder's buffer position and limit are saved and restored around the copy,
                // so the bytes copied are exactly offset to offset+size and the buffer is left as
                // it was.
                int oldPos = outBuffer.position();
                int oldLimit = outBuffer.limit();

                outBuffer.position(bufInfo.offset);
                outBuffer.limit(bufInfo.offset + bufInfo.size);
                combined.put(outBuffer);

                outBuffer.position(oldPos);
                outBuffer.limit(oldLimit);

                payload = combined;
                payloadOffset = 0;
                // capacity equals cfg.length plus bufInfo.size, which is exactly the bytes
                // written.
                payloadSize = combined.capacity();
            }
        }

        // Only forwarded frames advance the output PTS and the queued and key-frame counters;
        // dropped packets leave them unchanged.
        long outPtsUs = computeOutputPtsUs(bufInfo.presentationTimeUs);
        queuedFrames++;
        if (isKey) keyFrameCount++;

        double delayMs = computeEncodeDelayMs(bufInfo.presentationTimeUs);
        if (delayMs >= 0.0) {
            delaySampleCount++;
            delaySumMs += delayMs;
            if (delayMs > delayMaxMs) delayMaxMs = delayMs;
        }

        if (firstFrameEncoded.compareAndSet(false, true)) {
            statusCallback.invoke(
                    "scrcpy-first | 视频首帧已编码: ptsUs=" + outPtsUs +
                            ", rawPtsUs=" + bufInfo.presentationTimeUs +
                            ", size=" + payloadSize +
                            ", keyFrame=" + isKey +
                            ", encDelayMs=" + String.format("%.2f", delayMs)
            );
        }

        // A false return means the sink refused the frame. A throttled key-frame request follows
        // so the receiver can recover at the next key frame.
        boolean accepted = frameSink.accept(
                payload,
                payloadOffset,
                payloadSize,
                outPtsUs,
                isKey
        );

        if (!accepted) {
            requestKeyFrame("rust_queue_full", false);
        }

        publishStats(nowMs);
    }

    private void publishStats(long nowMs) {
        // If no window has started, this call only opens one. Windows then close on the first call
        // at least 2000 ms later, so their length can run past 2000 ms when callbacks stall.
        if (statsWindowStartMs <= 0L) {
            statsWindowStartMs = nowMs;
            return;
        }

        long elapsedMs = nowMs - statsWindowStartMs;
        if (elapsedMs < 2000L) {
            return;
        }

        double callbackFps = producedFrames * 1000.0 / (double) elapsedMs;
        double queuedFps = queuedFrames * 1000.0 / (double) elapsedMs;
        double skippedFps = skippedFrames * 1000.0 / (double) elapsedMs;

        // With no gaps recorded the average is 0.0, and with no delay samples it is -1.0. That
        // -1.0 also suppresses the listener call below.
        double callbackGapAvg = callbackGapCount > 0L
                ? callbackGapSumMs / (double) callbackGapCount
                : 0.0;

        double delayAvg = delaySampleCount > 0L
                ? delaySumMs / (double) delaySampleCount
                : -1.0;

        // One new object is assigned to the volatile field, so readers of getStatsSnapshot see a
        // whole snapshot and never a mix of two windows.
        statsSnapshot = new ProducerStatsSnapshot(
                callbackFps,
                queuedFps,
                skippedFps,
                keyFrameCount,
                fpsCap,
                bitrateBps,
                callbackGapAvg,
                callbackGapMaxMs,
                delayAvg,
                delayMaxMs,
                firstCallbackMs > 0L ? nowMs - firstCallbackMs : 0L
        );

        statusCallback.invoke(
                "scrcpy-first | video_producer" +
                        " | callbackFps=" + String.format("%.1f", callbackFps) +
                        " | queuedFps=" + String.format("%.1f", queuedFps) +
                        " | skippedFps=" + String.format("%.1f", skippedFps) +
                        " | keyFrames=" + keyFrameCount +
                        " | fpsCap=" + fpsCap +
                        " | bitrateMbps=" + String.format("%.1f", bitrateBps / 1024.0f / 1024.0f) +
                        " | cbGapAvg=" + String.format("%.1f", callbackGapAvg) +
                        "ms | cbGapMax=" + callbackGapMaxMs +
                        "ms | encDelayAvg=" + (delayAvg >= 0.0 ? String.format("%.2f", delayAvg) : "n/a") +
                        "ms | encDelayMax=" + String.format("%.2f", delayMaxMs) +
                        "ms | sinceStartMs=" + (firstCallbackMs > 0L ? nowMs - firstCallbackMs : 0L)
        );

        if (delayAvg >= 0.0 && statsListener != null) {
            statsListener.onStats(delayAvg, delayMaxMs, queuedFps);
        }

        // The window restarts at nowMs and every windowed counter goes back to zero.
        // firstCallbackMs and lastCallbackMs carry over.
        statsWindowStartMs = nowMs;
        producedFrames = 0L;
        queuedFrames = 0L;
        skippedFrames = 0L;
        keyFrameCount = 0L;
        callbackGapSumMs = 0L;
        callbackGapMaxMs = 0L;
        callbackGapCount = 0L;
        delaySampleCount = 0L;
        delaySumMs = 0.0;
        delayMaxMs = 0.0;
    }

    /**
     * A non-forced request within 2000 ms of the last successful one is only logged.
     * lastKeyRequestMs moves only after requestKeyframe returns, so a failed request doesn't start
     * a throttle period. Exceptions are reported through statusCallback, not thrown.
     */
    public void requestKeyFrame(String reason, boolean force) {
        long nowMs = SystemClock.elapsedRealtime();

        if (!force && nowMs - lastKeyRequestMs < 2000L) {
            statusCallback.invoke("scrcpy-first | 关键帧请求已节流: reason=" + reason);
            return;
        }

        try {
            Log.i(
                    "ScrcpyAlignmentVideoStream",
                    "向硬件编码器强制请求关键帧 (I-Frame), reason: " + reason
            );
            videoStream.requestKeyframe();

            lastKeyRequestMs = nowMs;

            statusCallback.invoke("scrcpy-first | 已请求关键帧: reason=" + reason);
        } catch (Throwable t) {
            String msg = t.getMessage();
            statusCallback.invoke(
                    "scrcpy-first | 请求关键帧失败: " +
                            (msg != null ? msg : t.getClass().getSimpleName())
            );
        }
    }

    public void updateBitrate(int bps, String reason) {
        // The range is 500,000 bps up to the top tier's Mbps times 1,048,576. The (int) cast
        // truncates getBitrateMbps() before the multiplication. A request equal to the current
        // target does nothing.
        int target = RangesKt.coerceIn(
                bps,
                500_000,
                (int) ResolutionTier.TIER_3_HIGH.getBitrateMbps() * 1_048_576
        );

        if (target == bitrateBps) {
            return;
        }

        // The field is set before the encoder is updated, so it holds the new target even if
        // setVideoBitrateOnFly throws, and a repeat request for the same value returns early.
        bitrateBps = target;

        try {
            videoStream.setVideoBitrateOnFly(target);
            // Forced, so it skips the 2000 ms throttle and a key frame follows every bitrate
            // change that reaches the encoder.
            requestKeyFrame("abr_bitrate_changed", true);
        } catch (Throwable ignored) {
        }

        statusCallback.invoke(
                "scrcpy-first | 动态码率更新: -> " +
                        String.format("%.1f", bitrateBps / 1024.0f / 1024.0f) +
                        "Mbps (reason=" + reason + ")"
        );
    }

    public void updateFps(int fps, String reason) {
        // Clamped to 1 up to the top tier's fps. Both the forced render rate and the fps limit of
        // the GL interface get the new cap, and GL errors are ignored after fpsCap has changed.
        int target = RangesKt.coerceIn(
                fps,
                1,
                ResolutionTier.TIER_3_HIGH.getFps()
        );

        if (target == fpsCap) {
            return;
        }

        fpsCap = target;

        try {
            videoStream.getGlInterface().setForceRender(true, fpsCap);
            videoStream.getGlInterface().forceFpsLimit(fpsCap);
        } catch (Throwable ignored) {
        }

        statusCallback.invoke(
                "scrcpy-first | 动态目标 FPS: -> " +
                        fpsCap + "fps (reason=" + reason + ")"
        );
    }

    /**
     * Returns (0, 0) when no WindowManager is available, and computeStretchPadding then gives no
     * padding. From API 30 it uses the bounds of the current window metrics; before that it uses
     * the default display's real size.
     */
    private Point getScreenSize(Context context) {
        Point outPoint = new Point();

        Object serviceObj = context.getSystemService("window");
        WindowManager windowManager =
                (serviceObj instanceof WindowManager) ? (WindowManager) serviceObj : null;

        if (windowManager == null) {
            return outPoint;
        }

        if (Build.VERSION.SDK_INT >= 30) {
            android.view.WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            Rect rect = metrics.getBounds();

            outPoint.x = rect.width();
            outPoint.y = rect.height();

            return outPoint;
        }

        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            display.getRealSize(outPoint);
        }

        return outPoint;
    }

    /**
     * Padding fractions for stretch mode. The first value is used as leftPct and the second as
     * topPct, and screen width and height swap for 90 and 270. Example: a 1080×2400 screen at
     * rotation 0 with 1920×1080 video has display aspect 0.45 against 1.778, giving (1 −
     * 0.45/1.778)/2 ≈ 0.373 for the first value before RangesKt.coerceIn with 0 and 0.49.
     */
    private Pair<Float, Float> computeStretchPadding(
            Point screenSize,
            int videoWidth,
            int videoHeight,
            int rotation
    ) {
        if (screenSize.x <= 0 || screenSize.y <= 0) {
            return TuplesKt.to(0.0f, 0.0f);
        }

        boolean isRotated = rotation == 90 || rotation == 270;
        float displayW = isRotated ? screenSize.y : screenSize.x;
        float displayH = isRotated ? screenSize.x : screenSize.y;

        float displayAspect = displayW / displayH;
        float videoAspect = videoWidth / (float) videoHeight;

        if (displayAspect <= 0.0f || videoAspect <= 0.0f) {
            return TuplesKt.to(0.0f, 0.0f);
        }

        // The display is narrower than the video, so the padding goes to the first (left) value
        // and the second stays 0.
        if (displayAspect < videoAspect) {
            float padPct = (1.0f - displayAspect / videoAspect) / 2.0f;
            return TuplesKt.to(
                    RangesKt.coerceIn(
                            padPct,
                            0.0f,
                            0.49f
                    ),
                    0.0f
            );
        }

        // The display is wider than the video. Example: 1080×2400 at rotation 90 becomes
        // 2400×1080, aspect 2.222 against 1.778, giving (1 − 0.8)/2 = 0.1 for the second (top)
        // value.
        if (displayAspect > videoAspect) {
            float padPct = (1.0f - videoAspect / displayAspect) / 2.0f;
            return TuplesKt.to(
                    0.0f,
                    RangesKt.coerceIn(
                            padPct,
                            0.0f,
                            0.49f
                    )
            );
        }

        return TuplesKt.to(0.0f, 0.0f);
    }

    /**
     * Applies rotation and stretch mode to the running pipeline. The source keeps the configured
     * size, and the display size swaps width and height at 90 and 270. The surface texture buffer
     * and the source are resized to the display size before the stream orientation is set. Any
     * failure is reported through statusCallback, not thrown.
     */
    public void updateScreenPushParams(int rotation, boolean stretchFill) {
        try {
            int videoWidth = config.getVideoWidth();
            int videoHeight = config.getVideoHeight();

            boolean isRotated = rotation == 90 || rotation == 270;
            int displayWidth = isRotated ? videoHeight : videoWidth;
            int displayHeight = isRotated ? videoWidth : videoHeight;
            // True when the configured height is greater than the width. Passed to setIsPortrait
            // only when stretch fill is off; with stretch fill on, false is passed.
            boolean isLandscape = videoHeight > videoWidth;

            screenSource.setRotation(rotation);
            screenSource.setWidth(videoWidth);
            screenSource.setHeight(videoHeight);

            videoStream.getGlInterface().setIsPortrait(
                    stretchFill ? false : isLandscape
            );

            // Turning stretch fill off removes the filter and clears the field, so turning it on
            // later adds a new filter.
            if (!stretchFill) {
                if (stretchParams != null) {
                    videoStream.getGlInterface().removeFilter(stretchParams);
                }
                stretchParams = null;
            } else {
                Point screenSize = getScreenSize(context);

                Pair<Float, Float> padding = computeStretchPadding(
                        screenSize,
                        videoWidth,
                        videoHeight,
                        rotation
                );

                float leftPct = padding.getFirst();
                float topPct = padding.getSecond();

                // The filter is added once and reused; later calls only update its crop fractions.
                if (stretchParams == null) {
                    stretchParams = new CropFilterRenderer();
                    videoStream.getGlInterface().addFilter(stretchParams);
                }

                if (stretchParams != null) {
                    stretchParams.setCrop(
                            leftPct,
                            topPct
                    );
                }
            }

            SurfaceTexture surfaceTexture = screenSource.getSurfaceTexture();
            if (surfaceTexture != null) {
                surfaceTexture.setDefaultBufferSize(
                        displayWidth,
                        displayHeight
                );
            }

            screenSource.resize(displayWidth, displayHeight);
            videoStream.setOrientation(rotation);

            statusCallback.invoke(
                    "scrcpy-first | updateScreenPushParams: " +
                            "rotation=" + rotation +
                            ", stretchFill=" + stretchFill +
                            ", source=" + videoWidth + "x" + videoHeight +
                            ", display=" + displayWidth + "x" + displayHeight
            );
        } catch (Throwable t) {
            statusCallback.invoke(
                    "scrcpy-first | updateScreenPushParams 失败: " + t.getMessage()
            );
        }
    }

    /**
     * Must be called once before frames flow, and it throws IllegalStateException if video or
     * audio prepare fails. Steps in order: open the stats window, set render and orientation
     * options, pick H.264 and a codec type, prepare video and then the dummy audio, start the
     * stream, apply the initial rotation and stretch, and force a first key frame.
     */
    public void startEncoder() {
        statsWindowStartMs = SystemClock.elapsedRealtime();

        GlStreamInterface encoder = videoStream.getGlInterface();
        encoder.setForceRender(true, fpsCap);
        encoder.setAutoHandleOrientation(false);
        videoStream.setVideoCodec(VideoCodec.H264);

        // The software encoder takes precedence; CBR priority is asked for only when software is
        // not forced and the bitrate mode equals cbr, ignoring case.
        if (config.getForceSoftwareVideoEncoder()) {
            videoStream.forceCodecType(
                    CodecUtil.CodecType.SOFTWARE,
                    CodecUtil.CodecType.FIRST_COMPATIBLE_FOUND
            );
            statusCallback.invoke(
                    "scrcpy-first | 已强制使用软件编码器 (Software Encoder)"
            );
        } else if (StringsKt.equals(config.getBitrateMode(), "cbr", true)) {
            videoStream.forceCodecType(
                    CodecUtil.CodecType.CBR_PRIORITY,
                    CodecUtil.CodecType.FIRST_COMPATIBLE_FOUND
            );
            statusCallback.invoke("scrcpy-first | 已请求优先使用 CBR 编码器");
        }

        // The fifth argument is the key-frame interval, which the startup log reports as
        // idrInterval=3600s.
        if (!videoStream.prepareVideo(
                config.getVideoWidth(),
                config.getVideoHeight(),
                bitrateBps,
                fpsCap,
                3600
        )) {
            throw new IllegalStateException("ScreenSource 视频编码器 prepare 失败");
        }

        // The forced render rate is set again after prepareVideo, with the same fpsCap as before
        // it.
        videoStream.getGlInterface().setForceRender(true, fpsCap);

        boolean audioOk = videoStream.prepareAudio(
                48_000,
                true,
                65_536,
                false,
                false
        );

        if (!audioOk) {
            throw new IllegalStateException("ScreenSource 哑音频编码器 prepare 失败");
        }

        statusCallback.invoke(
                "scrcpy-first | ScreenSource 已准备: " +
                        config.getVideoWidth() + "x" + config.getVideoHeight() +
                        "@" + fpsCap +
                        ", bitrate=" + String.format("%.1f", bitrateBps / 1024.0f / 1024.0f) +
                        "Mbps" + "(" + config.getBitrateMode() + ")" +
                        ", target=" + config.getVideoFps() + "fps/" +
                        String.format("%.1f", config.getVideoBitrateBps() / 1024.0f / 1024.0f) +
                        "Mbps" +
                        ", idrInterval=3600s"
        );

        // startStreamImp is empty, so the endpoint string connects to nothing; output reaches the
        // sink only through getVideoDataImp.
        videoStream.startStream("scrcpy-alignment://video");

        statusCallback.invoke("scrcpy-first | 视频编码链路已启动");

        updateScreenPushParams(
                config.getInitialRotation(),
                config.getInitialStretchFill()
        );

        // Forced so it skips the throttle; the first frame the sink receives can then be a key
        // frame with parameter sets.
        requestKeyFrame("startup_first_frame", true);
    }

    /**
     * Only the first call releases anything; a failure is reported, and the flag stays set, so
     * later calls do nothing.
     */
    public void stopEncoder() {
        if (released.compareAndSet(false, true)) {
            try {
                videoStream.releaseEncoders();
            } catch (Throwable t) {
                statusCallback.invoke(
                        "scrcpy-first | 视频编码链路释放失败: " + t.getMessage()
                );
            }
        }
    }
}
