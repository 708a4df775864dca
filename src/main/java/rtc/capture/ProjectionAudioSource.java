/*
 * Replaces each WebRTC audio buffer with system playback audio captured through a MediaProjection.
 * setProjection must run before capture can start; onBuffer then lazily opens an AudioRecord
 * through openRecord, does a non-blocking read into a reused byte array and writes the bytes to
 * the start of the WebRTC buffer, zero-filling the rest. A failed setup, ten dead-object reads
 * with no successful read in between, or stop set the shared disabled flag. After that openRecord
 * returns null and buffers are left as WebRTC filled them.
 */
package rtc.capture;

import android.util.Log;

import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 系统声采集回调。在 onBuffer 中用 MediaProjection 采到的系统声覆写 buf 中的 PCM:
 *   - 读到数据 → 写入系统声,不足部分补静音(0x00)
 *   - 读取出错 → 整块写入静音
 * 采集初始化失败或连续 DEAD_OBJECT 达到上限后永久停采。
 */
public final class ProjectionAudioSource implements org.webrtc.audio.JavaAudioDeviceModule.AudioBufferCallback {

    public static final Companion Companion = new Companion(null);
    /**
     * Set by setProjection; while it is null openRecord returns null and no capture takes place.
     */
    public volatile android.media.projection.MediaProjection projection;

    /**
     * Recorder reused across callbacks; cleared after a dead-object read so the next callback
     * reopens one, or by stop.
     */
    public volatile android.media.AudioRecord record;
    /**
     * Once true, openRecord refuses to build a recorder; nothing in this class sets it back to
     * false.
     */
    public volatile boolean disabled;
    /**
     * Limits read-error and exception warnings to one log line for the object's lifetime.
     */
    public volatile boolean errorLogged;
    /**
     * Counts dead-object reads since the last read that returned data; reaching 10 disables
     * capture.
     */
    public int deadObjectCount;
    public byte[] buffer;
    /**
     * Makes the start message appear only for the first recorder opened, not for reopens after a
     * dead object.
     */
    public boolean started;

    public final void setProjection(android.media.projection.MediaProjection mp) {
        this.projection = mp;
    }

    /**
     * Returns the cached recorder if present, else null when disabled or without a projection,
     * else builds and starts a new one; any exception during setup disables capture permanently.
     */
    public final android.media.AudioRecord openRecord(int audioFormat, int channelCount, int sampleRate) {
        android.media.AudioRecord existing = this.record;
        if (existing != null) {
            return existing;
        }
        if (this.disabled) {
            return null;
        }
        android.media.projection.MediaProjection mp = this.projection;
        if (mp == null) {
            return null;
        }
        try {
            // 1 = USAGE_MEDIA, 14 = USAGE_GAME, 0 = USAGE_UNKNOWN
            android.media.AudioPlaybackCaptureConfiguration config = new android.media.AudioPlaybackCaptureConfiguration.Builder(mp).addMatchingUsage(1).addMatchingUsage(14).addMatchingUsage(0).build();
            Intrinsics.checkNotNullExpressionValue(config, "build(...)");
            // 12 = CHANNEL_IN_STEREO, 16 = CHANNEL_IN_MONO
            int channelMask = channelCount >= 2 ? 12 : 16;
            android.media.AudioFormat format = new android.media.AudioFormat.Builder().setEncoding(audioFormat).setSampleRate(sampleRate).setChannelMask(channelMask).build();
            android.media.AudioRecord recorder = new android.media.AudioRecord.Builder().setAudioFormat(format).setAudioPlaybackCaptureConfig(config).build();
            // Recording is started before the recorder is cached, so a start failure leaves record
            // null and reaches the catch.
            recorder.startRecording();
            this.record = recorder;
            if (!this.started) {
                this.started = true;
                Log.i("XYRtc", "系统声采集启动 rate=" + sampleRate + " ch=" + channelCount + " fmt=" + audioFormat);
            }
            return recorder;
        } catch (Exception e) {
            Log.w("XYRtc", "系统声采集初始化失败,降级纯视频: " + e.getMessage());
            this.disabled = true;
            return null;
        }
    }

    @Override
    public long onBuffer(java.nio.ByteBuffer buf, int audioFormat, int channelCount, int sampleRate, int bytesRead, long timestampNs) {
        int copyLen;
        Intrinsics.checkNotNullParameter(buf, "buffer");
        try {
            android.media.AudioRecord recorder = openRecord(audioFormat, channelCount, sampleRate);
            if (recorder != null) {
                byte[] tmp = this.buffer;
                // For example, a 1920-byte request against a 960-byte array allocates 1920 bytes,
                // and later smaller requests reuse that array.
                if (tmp == null || tmp.length < bytesRead) {
                    tmp = new byte[bytesRead];
                    this.buffer = tmp;
                }
                // 1 = READ_NON_BLOCKING
                int got = recorder.read(tmp, 0, bytesRead, 1);
                // Negative values are AudioRecord error codes; zero means the non-blocking read
                // found no data yet.
                if (got < 0) {
                    if (!this.errorLogged) {
                        this.errorLogged = true;
                        Log.w("XYRtc", "系统声 read 错误码 " + got);
                    }
                    // -6 = ERROR_DEAD_OBJECT
                    if (got == -6) {
                        // The dead recorder is released and dropped so the next callback's
                        // openRecord builds a fresh one.
                        try {
                            recorder.release();
                        } catch (Throwable ignored) {
                        }
                        this.record = null;
                        this.deadObjectCount++;
                        if (this.deadObjectCount >= 10) {
                            this.disabled = true;
                            Log.w("XYRtc", "系统声连续 " + this.deadObjectCount + " 次 DEAD_OBJECT,永久停采(降级纯视频)");
                        }
                    }
                } else if (got > 0) {
                    this.deadObjectCount = 0;
                }
                // Writing through a duplicate leaves the caller's buffer position and limit
                // unchanged.
                java.nio.ByteBuffer copy = buf.duplicate();
                ((java.nio.Buffer) copy).position(0);
                // For example, got 600 with bytesRead 960 copies 600 bytes and zero-fills the
                // other 360; an error or 0 makes all 960 bytes silence.
                if (got > 0) {
                    copyLen = RangesKt.coerceAtMost(got, bytesRead);
                } else {
                    copyLen = 0;
                }
                if (copyLen > 0) {
                    copy.put(tmp, 0, copyLen);
                }
                int remain = bytesRead - copyLen;
                for (int i = 0; i < remain; i++) {
                    copy.put((byte) 0);
                }
            }
        } catch (Exception e) {
            // Exceptions are swallowed so the callback still returns its timestamp; buf may be
            // left partly written.
            if (!this.errorLogged) {
                this.errorLogged = true;
                Log.w("XYRtc", "系统声 onBuffer 异常: " + e.getMessage());
            }
        }
        return timestampNs;
    }


    /**
     * Sets disabled first so later callbacks cannot reopen capture, then detaches the recorder and
     * stops and releases it, ignoring failures from each step.
     */
    public final void stop() {
        this.disabled = true;
        android.media.AudioRecord recorder = this.record;
        this.record = null;
        try {
            if (recorder != null) {
                recorder.stop();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (recorder != null) {
                recorder.release();
            }
        } catch (Throwable ignored) {
        }
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
