/*
 * Captures other apps' media and game playback audio through a MediaProjection and delivers it to
 * a FrameListener, either as raw 16-bit stereo PCM at 48 kHz or as AAC-LC produced by a
 * MediaCodec. start builds the AudioRecord and, for AAC, the encoder, then hands both to a daemon
 * thread that runs runCapture, which picks capturePcm or captureAac. The running flag is shared by
 * start, stop and every loop: start claims it, the loops poll it, and stop clears it, then joins
 * the capture thread and releases the record and encoder on a separate thread. Status text goes to
 * statusCallback, and read or encode failures also go to the optional errorCallback.
 */
package app.encode;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;


import kotlin.Unit;

import java.io.Closeable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;


import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * close delegates to stop, so a try-with-resources block ends capture and schedules release the
 * same way stop does.
 */
public final class AudioCapture implements Closeable {

    /**
     * Companion holds no state; it is only an empty holder.
     */
    public static final Companion companion = new Companion(null);

    public final MediaProjection projection;

    /**
     * Kept only so start can compare it with the resolved codec and report a substitution.
     */
    public final AudioCodec requestedCodec;

    public final Function1 statusCallback;

    /**
     * Receives onConfig for AAC codec-specific data and onFrame for each audio packet; both are
     * called on the capture thread.
     */
    public final FrameListener frameSink;

    /**
     * Used only as the AAC encoder's KEY_BIT_RATE; the PCM path ignores it.
     */
    public final int bitrate;

    /**
     * May be null, and every use checks it first. It receives read exceptions, negative read codes
     * and encode failures, but not startup or config-fetch failures.
     */
    public final Function1 errorCallback;

    public final AudioCodec codec;

    /**
     * Set by start before any resource exists and cleared by stop or by setup and start-recording
     * failures; every capture and drain loop exits as soon as it reads false.
     */
    public final AtomicBoolean running;

    /**
     * Never reset, so the first-packet status messages appear once per instance even across stop
     * and a later start.
     */
    public final AtomicBoolean firstCaptured;

    /**
     * Set by the first non-config packet on either path, even while muted, because the flag is
     * flipped before the mute check.
     */
    public final AtomicBoolean firstSent;

    /**
     * When true, packets are still read and encoded but not handed to frameSink; AAC config is
     * still forwarded.
     */
    public final AtomicBoolean muted;

    /**
     * Assigned by start only after setup succeeds and cleared by stop, which passes the instances
     * to a release thread.
     */
    public AudioRecord record;

    public MediaCodec encoder;

    public Thread captureThread;

    /**
     * errorCallback is the only parameter not null-checked here, consistent with the null checks
     * at each of its uses.
     */
    public AudioCapture(MediaProjection projection, AudioCodec requestedCodec, Function1 statusCallback, FrameListener frameSink, int bitrate, Function1 errorCallback) {
        Intrinsics.checkNotNullParameter(projection, "mediaProjection");
        Intrinsics.checkNotNullParameter(requestedCodec, "requestedAudioCodec");
        Intrinsics.checkNotNullParameter(statusCallback, "statusCallback");
        Intrinsics.checkNotNullParameter(frameSink, "frameSink");
        this.projection = projection;
        this.requestedCodec = requestedCodec;
        this.statusCallback = statusCallback;
        this.frameSink = frameSink;
        this.bitrate = bitrate;
        this.errorCallback = errorCallback;
        // codec may differ from requestedCodec, and start reports the substitution through
        // statusCallback.
        this.codec = requestedCodec.resolve();
        this.running = new AtomicBoolean(false);
        this.firstCaptured = new AtomicBoolean(false);
        this.firstSent = new AtomicBoolean(false);
        this.muted = new AtomicBoolean(false);
    }

    /**
     * Runs on the capture thread. The AAC path needs both a resolved AAC codec and a started
     * encoder; any other combination falls back to raw PCM, so a null encoder never reaches
     * captureAac.
     */
    public static final void runCapture(AudioCapture capture, MediaCodec codec, AudioRecord albumRecord) {
        if (capture.codec != AudioCodec.AAC || codec == null) {
            Intrinsics.checkNotNull(albumRecord);
            capture.capturePcm(albumRecord);
        } else {
            Intrinsics.checkNotNull(albumRecord);
            capture.captureAac(albumRecord, codec);
        }
    }

    /**
     * Each stop and release is wrapped on its own, so a failure in one, such as stopping a record
     * that never started, still lets the following release run. Either resource may be null, and
     * capture is not used.
     */
    public static final void releaseResources(AudioRecord albumRecord, AudioCapture capture, MediaCodec codec) {
        if (albumRecord != null) {
            try {
                albumRecord.stop();
            } catch (Throwable error) {
            }
            try {
                albumRecord.release();
            } catch (Throwable error) {
            }
        }
        if (codec != null) {
            try {
                codec.stop();
            } catch (Throwable error) {
            }
            try {
                codec.release();
            } catch (Throwable error) {
            }
        }
    }

    public final void start() {
        try {
            // Checked before running is claimed, so this failure leaves the flag false.
            if (Build.VERSION.SDK_INT < 29) {
                throw new IllegalStateException("AudioPlaybackCapture 需要 Android 10 及以上");
            }
            // Only one start may proceed. The AudioRecord failure paths below reset the flag so
            // start can be called again.
            if (!this.running.compareAndSet(false, true)) {
                return;
            }
            AudioCodec codec = this.codec;
            AudioCodec audioCodec = AudioCodec.AAC;
            if (codec != this.requestedCodec) {
                this.statusCallback.invoke("scrcpy-first | 窄带实时链路已强制禁用 PCM，自动切换为 " + codec.getName());
            }
            // Encoding 2 and channel mask 12 are the platform's 16-bit PCM and stereo input
            // constants, giving the 4-byte frames at 48000 Hz that both capture loops assume.
            AudioFormat format = new AudioFormat.Builder().setEncoding(2).setSampleRate(48000).setChannelMask(12).build();
            // Only playback tagged with media or game usage is captured; other usages are not
            // matched.
            AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(this.projection).addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME).build();
            Intrinsics.checkNotNullExpressionValue(config, "build(...)");
            // 30720 bytes is eight 3840-byte read packets, 160 ms of audio (7680 frames / 48000
            // Hz); a larger device minimum wins.
            int max = Math.max(AudioRecord.getMinBufferSize(48000, 12, 2), 30720);
            AudioRecord record;
            try {
                AudioRecord build = new AudioRecord.Builder().setAudioPlaybackCaptureConfig(config).setAudioFormat(format).setBufferSizeInBytes(max).build();
                record = build;
            } catch (UnsupportedOperationException e) {
                this.running.set(false);
                this.statusCallback.invoke("scrcpy-first | 系统级内录权限未就绪或被拒绝: " + e.getMessage());
                return;
            } catch (Exception e) {
                this.running.set(false);
                this.statusCallback.invoke("scrcpy-first | 初始化 AudioRecord 失败: " + e.getMessage());
                return;
            }
            // State 1 is AudioRecord.STATE_INITIALIZED; for any other state the record is released
            // here, since nothing else references it yet.
            if (record.getState() != 1) {
                this.running.set(false);
                record.release();
                throw new IllegalStateException("scrcpy-first AudioRecord 初始化失败");
            }
            MediaCodec encoder = null;
            if (codec == audioCodec) {
                MediaFormat encoderFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
                encoderFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
                // 3840 bytes matches the PCM packet size read by captureAac, so each queued packet
                // fits in one input buffer.
                encoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 3840);
                Intrinsics.checkNotNullExpressionValue(encoderFormat, "apply(...)");
                try {
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    // Flag 1 configures the codec as an encoder.
                    encoder.configure(encoderFormat, (Surface) null, (MediaCrypto) null, 1);
                    encoder.start();
                } catch (Throwable error) {
                    this.running.set(false);
                    releaseResources(record, this, encoder);
                    throw error;
                }
            }
            // Fields are assigned only after setup has succeeded; a failure above leaves them
            // unchanged.
            this.record = record;
            this.encoder = encoder;
            MediaCodec startedEncoder = encoder;
            // startedEncoder is an effectively final copy so the lambda can capture it; the daemon
            // flag keeps this thread from holding the process alive.
            Thread thread = new Thread(() -> runCapture(this, startedEncoder, record), "scrcpy-align-audio-capture");
            thread.setDaemon(true);
            thread.start();
            this.captureThread = thread;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final void stop() {
        // Only the call that flips running from true to false proceeds, so repeated stop or close
        // calls do nothing.
        if (!this.running.compareAndSet(true, false)) {
            return;
        }
        Thread thread = this.captureThread;
        if (thread != null) {
            // Interrupting ends the 5 ms sleep after an empty read; the loops' main exit signal is
            // the running flag.
            thread.interrupt();
        }
        AudioRecord albumRecord = this.record;
        MediaCodec codec = this.encoder;
        this.record = null;
        this.encoder = null;
        this.captureThread = null;
        // Stopping and releasing run on a separate thread, so the caller doesn't wait on
        // AudioRecord or MediaCodec shutdown. The fields are cleared first, so a later start()
        // stores fresh instances.
        new Thread(() -> {
            // Joining first means the capture thread has left its loop, including the AAC
            // end-of-stream step, before the record and encoder it uses are released.
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException ignored) {
                }
            }
            releaseResources(albumRecord, this, codec);
        }).start();
    }

    /**
     * Pulls every available output buffer without waiting (timeout 0) and stops on
     * INFO_TRY_AGAIN_LATER (-1), on end of stream, or when running turns false.
     * INFO_OUTPUT_FORMAT_CHANGED (-2) sends the format's csd-0 as config, and other negative codes
     * are skipped. Returns true only if this call forwarded config, from csd-0 or from a buffer
     * flagged as codec config (flag 2); captureAac uses this to stop draining before each read.
     */
    public final boolean drainEncoder(MediaCodec codec) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean configSent = false;
        while (this.running.get()) {
            int dequeueOutputBuffer = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (dequeueOutputBuffer == -2) {
                ByteBuffer byteBuffer = codec.getOutputFormat().getByteBuffer("csd-0");
                if (byteBuffer != null) {
                    this.frameSink.onConfig(byteBuffer, byteBuffer.position(), byteBuffer.remaining());
                    this.statusCallback.invoke("scrcpy-first | AAC 配置已发送: size=" + byteBuffer.remaining());
                    configSent = true;
                }
            } else if (dequeueOutputBuffer != -1) {
                if (dequeueOutputBuffer >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(dequeueOutputBuffer);
                    // Empty or null buffers are not forwarded but are still released below, since
                    // every dequeued index has to be returned to the codec.
                    if (outputBuffer != null && bufferInfo.size > 0) {
                        if ((bufferInfo.flags & 2) != 0) {
                            this.frameSink.onConfig(outputBuffer, bufferInfo.offset, bufferInfo.size);
                            configSent = true;
                        } else {
                            if (this.firstSent.compareAndSet(false, true)) {
                                this.statusCallback.invoke("scrcpy-first | 音频首包已发送(AAC): ptsUs=" + bufferInfo.presentationTimeUs + ", size=" + bufferInfo.size);
                            }
                            if (!this.muted.get()) {
                                this.frameSink.onFrame(outputBuffer, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs);
                            }
                        }
                    }
                    // Flag 4 marks end of stream, the encoder's answer to signalEndOfStream; the
                    // buffer is released before the loop ends.
                    boolean endOfStream = (bufferInfo.flags & 4) != 0;
                    codec.releaseOutputBuffer(dequeueOutputBuffer, false);
                    if (endOfStream) {
                        break;
                    }
                } else {
                    continue;
                }
            } else {
                break;
            }
        }
        return configSent;
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * Waits up to 10000 µs for an input buffer. If none frees up, the packet is dropped with only
     * a log line; the caller has already advanced its frame count, so later timestamps still
     * follow capture time and the gap stays in the stream.
     */
    public final void queuePcm(MediaCodec codec, byte[] data, int maxLen, long presentationTimeUs) {
        int dequeueInputBuffer = codec.dequeueInputBuffer(10000);
        if (dequeueInputBuffer >= 0) {
            ByteBuffer inputBuffer = codec.getInputBuffer(dequeueInputBuffer);
            if (inputBuffer == null) {
                Log.e("ScrcpyAudio", "queuePcmToEncoder: getInputBuffer returned null, silent return");
                return;
            }
            ((Buffer) inputBuffer).clear();
            inputBuffer.put(data, 0, maxLen);
            codec.queueInputBuffer(dequeueInputBuffer, 0, maxLen, presentationTimeUs, 0);
            return;
        }
        Log.e("ScrcpyAudio", "queuePcmToEncoder: dequeueInputBuffer < 0, silent return, possible encoder stall");
    }

    /**
     * Drains before each read until config has been forwarded, then drains only after queuing each
     * packet. Every failure ends the loop and falls through to the end-of-stream step; errors
     * raised after running is false are treated as shutdown and not reported.
     */
    public final void captureAac(AudioRecord record, MediaCodec encoder) {
        // -19 is Process.THREAD_PRIORITY_URGENT_AUDIO, applied to this capture thread.
        Process.setThreadPriority(-19);
        Object startResult;
        try {
            record.startRecording();
            startResult = null;
        } catch (Throwable error) {
            startResult = error;
        }
        Throwable startError = (startResult instanceof Throwable ? (Throwable) startResult : null);
        // A start failure clears running, so the loop never runs and a later stop returns at once.
        if (startError != null) {
            this.running.set(false);
            Function1 callback = this.statusCallback;
            StringBuilder sb = new StringBuilder();
            sb.append("scrcpy-first | 音频采集启动失败: ");
            String message = startError.getMessage();
            if (message == null) {
                message = startError.getClass().getSimpleName();
            }
            sb.append(message);
            callback.invoke(sb.toString());
            return;
        }
        byte[] packet = new byte[3840];
        Function1 startedCallback = this.statusCallback;
        StringBuilder startedText = new StringBuilder();
        startedText.append("scrcpy-first | 系统音频采集已启动: codec=");
        startedText.append(this.codec.getName());
        startedText.append(", ");
        startedText.append(48000);
        startedText.append("Hz, ");
        startedText.append(2);
        startedText.append("ch, bitrate=48kbps");
        startedCallback.invoke(startedText.toString());
        long startUs = -1;
        long framesCaptured = 0;
        boolean configReady = false;
        while (this.running.get()) {
            if (!configReady) {
                Object drainResult;
                try {
                    configReady = drainEncoder(encoder);
                    drainResult = null;
                } catch (Throwable error) {
                    drainResult = error;
                }
                Throwable drainError = (drainResult instanceof Throwable ? (Throwable) drainResult : null);
                if (drainError != null) {
                    if (this.running.get()) {
                        Function1 callback = this.statusCallback;
                        StringBuilder sb = new StringBuilder();
                        sb.append("scrcpy-first | 音频配置获取失败: ");
                        String message = drainError.getMessage();
                        if (message == null) {
                            message = drainError.getClass().getSimpleName();
                        }
                        sb.append(message);
                        callback.invoke(sb.toString());
                    }
                    break;
                }
            }
            int read;
            try {
                // Mode 1 is READ_BLOCKING, so the call waits for the full 3840 bytes (960 frames,
                // 20 ms) unless the record fails; shorter counts are still handled below.
                read = record.read(packet, 0, 3840, 1);
            } catch (Throwable error) {
                if (this.running.get()) {
                    String message = error.getMessage();
                    this.statusCallback.invoke("scrcpy-first | 音频采集读取失败: " + (message == null ? error.getClass().getSimpleName() : message));
                    Function1 failureCallback = this.errorCallback;
                    if (failureCallback != null) {
                        failureCallback.invoke("读取异常: " + error.getMessage());
                    }
                }
                break;
            }
            if (read >= 0) {
                if (read == 0) {
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException interrupted) {
                        break;
                    }
                } else {
                    // Trims to whole 4-byte frames: 3839 bytes becomes 3836 (959 frames), and
                    // anything under 4 becomes 0 and is skipped.
                    int alignedSize = read - (read % 4);
                    if (alignedSize > 0) {
                        // The clock is sampled once, at the first non-empty packet; later
                        // timestamps come only from the frame count, so they stay evenly spaced
                        // even when reads arrive in bursts.
                        if (startUs < 0) {
                            startUs = SystemClock.elapsedRealtimeNanos() / 1000;
                        }
                        // Timestamp derived from frames captured so far (4 bytes per stereo 16-bit frame)
                        long ptsUs = ((1000000 * framesCaptured) / 48000) + startUs;
                        if (this.firstCaptured.compareAndSet(false, true)) {
                            this.statusCallback.invoke("scrcpy-first | 音频首包已采集: ptsUs=" + ptsUs + ", size=" + alignedSize);
                        }
                        // Advanced after ptsUs is computed, so a packet's timestamp marks its
                        // first frame: after one full 960-frame packet the next is startUs + 20000
                        // µs.
                        framesCaptured += alignedSize / 4;
                        Object encodeResult;
                        try {
                            queuePcm(encoder, packet, alignedSize, ptsUs);
                            if (drainEncoder(encoder)) {
                                configReady = true;
                            }
                            encodeResult = null;
                        } catch (Throwable error) {
                            encodeResult = error;
                        }
                        Throwable encodeError = (encodeResult instanceof Throwable ? (Throwable) encodeResult : null);
                        if (encodeError != null) {
                            if (this.running.get()) {
                                String message = encodeError.getMessage();
                                if (message == null) {
                                    message = encodeError.getClass().getSimpleName();
                                }
                                this.statusCallback.invoke("scrcpy-first | 音频编码失败: " + message);
                                Function1 failureCallback = this.errorCallback;
                                if (failureCallback != null) {
                                    String crashMessage = encodeError.getMessage();
                                    if (crashMessage == null) {
                                        crashMessage = encodeError.getClass().getSimpleName();
                                    }
                                    failureCallback.invoke("编码器崩溃: " + crashMessage);
                                }
                            }
                            break;
                        }
                    }
                }
                // Non-negative reads loop again; only negative AudioRecord error codes reach the
                // failure report below.
                continue;
            }
            // Reported only while running, so a read that fails during stop is treated as part of
            // shutdown.
            if (this.running.get()) {
                String reason = read != -6 ? read != -3 ? read != -2 ? "错误码:" + read : "ERROR_BAD_VALUE" : "ERROR_INVALID_OPERATION" : "ERROR_DEAD_OBJECT(服务崩溃)";
                this.statusCallback.invoke("scrcpy-first | 发现底层音频瘫痪: " + reason);
                Function1 failureCallback = this.errorCallback;
                if (failureCallback != null) {
                    failureCallback.invoke("底层瘫痪: " + reason);
                }
            }
            break;
        }
        Object eosResult;
        try {
            // After the loop the encoder gets an end-of-stream input and one more drain, which
            // forwards output only while running is still true.
            signalEndOfStream(encoder);
            drainEncoder(encoder);
            eosResult = null;
        } catch (Throwable error) {
            eosResult = error;
        }
        Throwable eosError = (eosResult instanceof Throwable ? (Throwable) eosResult : null);
        if (eosError != null) {
            Function1 callback = this.statusCallback;
            StringBuilder sb = new StringBuilder();
            sb.append("scrcpy-first | 发送音频 EOS 失败: ");
            String message = eosError.getMessage();
            if (message == null) {
                message = eosError.getClass().getSimpleName();
            }
            sb.append(message);
            callback.invoke(sb.toString());
        }
    }

    /**
     * PCM counterpart of captureAac with the same start, read, alignment and timestamp logic, but
     * each aligned packet goes straight to frameSink, with no encoder and no end-of-stream step. A
     * read exception returns at once; negative codes and an interrupted sleep break the loop.
     */
    public final void capturePcm(AudioRecord record) {
        Process.setThreadPriority(-19);
        Object startResult;
        try {
            record.startRecording();
            startResult = null;
        } catch (Throwable error) {
            startResult = error;
        }
        Throwable startError = (startResult instanceof Throwable ? (Throwable) startResult : null);
        if (startError != null) {
            this.running.set(false);
            Function1 callback = this.statusCallback;
            StringBuilder sb = new StringBuilder();
            sb.append("scrcpy-first | 音频采集启动失败: ");
            String message = startError.getMessage();
            if (message == null) {
                message = startError.getClass().getSimpleName();
            }
            sb.append(message);
            callback.invoke(sb.toString());
            return;
        }
        // One array serves every read, and onFrame gets a wrapper over it, so the sink has to
        // finish with the bytes before returning; the next read overwrites them.
        byte[] packet = new byte[3840];
        Function1 startedCallback = this.statusCallback;
        StringBuilder startedText = new StringBuilder();
        startedText.append("scrcpy-first | 系统音频采集已启动: codec=");
        startedText.append(this.codec.getName());
        startedText.append(", ");
        startedText.append(48000);
        startedText.append("Hz, ");
        startedText.append(2);
        startedText.append("ch, packetFrames=");
        startedText.append(960);
        startedCallback.invoke(startedText.toString());
        long startUs = -1;
        long framesCaptured = 0;
        while (this.running.get()) {
            int read;
            try {
                read = record.read(packet, 0, 3840, 1);
            } catch (Throwable error) {
                if (this.running.get()) {
                    String message = error.getMessage();
                    this.statusCallback.invoke("scrcpy-first | 音频采集读取失败: " + (message == null ? error.getClass().getSimpleName() : message));
                    Function1 failureCallback = this.errorCallback;
                    if (failureCallback != null) {
                        failureCallback.invoke("读取异常: " + error.getMessage());
                        return;
                    }
                }
                return;
            }
            if (read < 0) {
                if (this.running.get()) {
                    String reason = read != -6 ? read != -3 ? read != -2 ? "错误码:" + read : "ERROR_BAD_VALUE" : "ERROR_INVALID_OPERATION" : "ERROR_DEAD_OBJECT(服务崩溃)";
                    this.statusCallback.invoke("scrcpy-first | 发现底层音频瘫痪: " + reason);
                    Function1 failureCallback = this.errorCallback;
                    if (failureCallback != null) {
                        failureCallback.invoke("底层瘫痪: " + reason);
                    }
                }
                break;
            } else if (read == 0) {
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException interrupted) {
                    break;
                }
            } else {
                int alignedSize = read - (read % 4);
                // Fewer than 4 bytes gives 0, and the loop reads again without touching the frame
                // count or the clock.
                if (alignedSize <= 0) {
                    continue;
                }
                if (startUs < 0) {
                    startUs = SystemClock.elapsedRealtimeNanos() / 1000;
                }
                // Timestamp derived from frames captured so far (4 bytes per stereo 16-bit frame)
                long ptsUs = ((framesCaptured * 1000000) / 48000) + startUs;
                if (this.firstCaptured.compareAndSet(false, true)) {
                    this.statusCallback.invoke("scrcpy-first | 音频首包已采集: ptsUs=" + ptsUs + ", size=" + alignedSize);
                }
                framesCaptured += alignedSize / 4;
                if (this.firstSent.compareAndSet(false, true)) {
                    this.statusCallback.invoke("scrcpy-first | 音频首包已发送(PCM): ptsUs=" + ptsUs + ", size=" + alignedSize);
                }
                if (!this.muted.get()) {
                    FrameListener sink = this.frameSink;
                    ByteBuffer wrap = ByteBuffer.wrap(packet);
                    Intrinsics.checkNotNullExpressionValue(wrap, "wrap(...)");
                    sink.onFrame(wrap, 0, alignedSize, ptsUs);
                }
            }
        }
    }

    /**
     * compareAndSet from the opposite value succeeds only on a real change, so repeated calls with
     * the same value send no status. The capture thread sees the new value on its next packet.
     */
    public final void setMuted(boolean muted) {
        if (this.muted.compareAndSet(!muted, muted)) {
            this.statusCallback.invoke("scrcpy-first | 音频传输状态已更改: mute=" + muted);
        }
    }

    /**
     * Does not wait for an input buffer (timeout 0); if none is free, the end-of-stream input is
     * never queued and the following drain finds no end-of-stream buffer.
     */
    public final void signalEndOfStream(MediaCodec codec) {
        int dequeueInputBuffer = codec.dequeueInputBuffer(0);
        if (dequeueInputBuffer >= 0) {
            // Flag 4 is BUFFER_FLAG_END_OF_STREAM, sent with zero size and a zero timestamp.
            codec.queueInputBuffer(dequeueInputBuffer, 0, 0, 0, 4);
        } else {
            Log.e("ScrcpyAudio", "signalEndOfStream: dequeueInputBuffer < 0, silent return");
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(error).
        throw (T) thrown;
    }

    /**
     * Holds no state or methods; the marker constructor just delegates to the no-argument one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
