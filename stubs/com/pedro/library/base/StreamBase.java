// Stand-in for RootEncoder's StreamBase (com.pedro, not served by any registry; MediaCodec and
// screen capture do not run under the JVM). prepareVideo/startStream run a stand-in H.264 encoder:
// at the set fps it hands Annex-B frames to getVideoDataImp (an IDR at start, on requestKeyframe
// and every iFrameInterval seconds), sized by the bitrate, after onSpsPpsVps with parameter sets
// that carry the source's size. The SPS/PPS are plain stand-ins: NAL header, then width and height.
// A source that captures sound gets silent audio frames at the prepared rate. Members marked
// "fork" belong to the RootEncoder fork the app is written against.
package com.pedro.library.base;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.SystemClock;
import android.view.Surface;

import com.pedro.common.AudioCodec;
import com.pedro.common.VideoCodec;
import com.pedro.encoder.EncoderCallback;
import com.pedro.encoder.TimestampMode;
import com.pedro.encoder.utils.CodecUtil;
import com.pedro.encoder.video.FallbackResult;
import com.pedro.library.base.recording.RecordController;
import com.pedro.library.util.sources.audio.AudioSource;
import com.pedro.library.util.sources.audio.NoAudioSource;
import com.pedro.library.util.sources.video.VideoSource;
import com.pedro.library.view.GlStreamInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public abstract class StreamBase {
    private VideoSource videoSource;
    private AudioSource audioSource;
    private final GlStreamInterface glInterface = new GlStreamInterface();
    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    private int orientation;
    private int profile = -1;
    private EncoderCallback videoCallback;
    private volatile boolean streaming;
    private volatile boolean onPreview;
    private volatile OutputStream record;
    private RecordController.Listener recordListener;

    public StreamBase(Context context, VideoSource videoSource, AudioSource audioSource) {
        this.videoSource = videoSource;
        this.audioSource = audioSource;
    }

    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval) {
        if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0) return false;
        videoSource.setWidth(width);
        videoSource.setHeight(height);
        if (videoCallback != null) videoCallback.chooseEncoder(new ArrayList<MediaCodecInfo>());
        videoEncoder = new VideoEncoder(bitrate, fps, iFrameInterval);
        return true;
    }

    /**
     * The level argument is ignored in this stub, while RootEncoder passes the profile and level
     * on to the video encoder's format.
     */
    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval, int rotation, int profile, int level) {
        if (profile >= 0) this.profile = profile;
        videoSource.setRotation(rotation);
        return prepareVideo(width, height, bitrate, fps, iFrameInterval);
    }

    /**
     * echoCanceler and noiseSuppressor are ignored in this stub, unlike RootEncoder, which applies
     * them to a microphone source.
     */
    public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate, boolean echoCanceler, boolean noiseSuppressor) {
        if (sampleRate <= 0 || bitrate <= 0) return false;
        audioEncoder = new AudioEncoder(sampleRate, bitrate);
        audioInfo(sampleRate, isStereo);
        return true;
    }

    public void startStream(String endPoint) {
        streaming = true;
        startStreamImp(endPoint);
        glInterface.start();
        videoSource.start(null);
        audioSource.start();
        if (videoEncoder != null) videoEncoder.start();
        if (audioEncoder != null) audioEncoder.start();
    }

    public void stopStream() {
        streaming = false;
        stopStreamImp();
    }

    public boolean isStreaming() { return streaming; }

    public void requestKeyframe() {
        if (videoEncoder != null) videoEncoder.keyRequested = true;
    }

    public void setVideoBitrateOnFly(int bitrate) {
        if (videoEncoder != null) videoEncoder.bitrate = bitrate;
    }

    /** Restarts the video encoder: new parameter sets, then an IDR. */
    public boolean resetVideoEncoder() {
        if (videoEncoder == null) return false;
        videoEncoder.reset = true;
        return true;
    }

    /** Fork: moves to the next video encoder; the stand-in encoder is the only one. */
    public FallbackResult fallbackVideoEncoder(String reason) {
        return FallbackResult.NO_NEXT_ENCODER;
    }

    /** Fork: the encoders' choice, configuration and fallback hooks. */
    public void setEncoderCallbacks(EncoderCallback video, EncoderCallback audio) {
        this.videoCallback = video;
    }

    /** Fork: lets the stream move to the next encoder when one fails. */
    public void setEncoderFallbackEnabled(boolean enabled) { }

    /** Fork: the H.264 profile the encoder asks for (-1: the encoder's own). */
    public void setVideoProfile(int profile) { this.profile = profile; }

    public void changeVideoSource(VideoSource source) {
        VideoSource old = videoSource;
        source.setWidth(old.getWidth());
        source.setHeight(old.getHeight());
        old.stop();
        videoSource = source;
        if (streaming) source.start(null);
    }

    public void changeAudioSource(AudioSource source) {
        audioSource.stop();
        audioSource = source;
        if (streaming) source.start();
    }

    public void setVideoCodec(VideoCodec codec) { setVideoCodecImp(codec); }

    public void setAudioCodec(AudioCodec codec) { setAudioCodecImp(codec); }

    /**
     * This is empty in this stub, so no codec type is applied, whereas RootEncoder uses it to pick
     * hardware or software encoders.
     */
    public void forceCodecType(CodecUtil.CodecType video, CodecUtil.CodecType audio) { }

    /**
     * This is empty in this stub, so frame timestamps are not affected, whereas RootEncoder sets
     * where each encoder takes its timestamps from.
     */
    public void setTimestampMode(TimestampMode video, TimestampMode audio) { }

    public void setOrientation(int orientation) { this.orientation = orientation; }

    public GlStreamInterface getGlInterface() { return glInterface; }

    public VideoSource getVideoSource() { return videoSource; }

    public AudioSource getAudioSource() { return audioSource; }

    /**
     * This stub only sets the flag, while RootEncoder draws the source onto the given surface.
     */
    public void startPreview(Surface surface, int width, int height) { onPreview = true; }

    public void stopPreview() { onPreview = false; }

    public boolean isOnPreview() { return onPreview; }

    /** Writes the video frames to path, as the stream sends them. */
    public void startRecord(String path, RecordController.RecordTracks tracks, RecordController.Listener listener) {
        // This stub ignores tracks and writes the raw video frame buffers with no container.
        // RootEncoder muxes the chosen tracks into an MP4 file.
        try {
            record = new FileOutputStream(path);
            recordListener = listener;
            listener.onStatusChange(RecordController.Status.STARTED);
            if (videoEncoder != null) videoEncoder.keyRequested = true;
        } catch (IOException e) {
            listener.onError(e);
        }
    }

    public void stopRecord() {
        OutputStream out = record;
        record = null;
        if (out == null) return;
        try {
            out.close();
        } catch (IOException ignored) {
        }
        recordListener.onStatusChange(RecordController.Status.STOPPED);
    }

    public boolean isRecording() { return record != null; }

    private VideoEncoder getVideoEncoder() { return videoEncoder; }

    private VideoEncoder getVideoEncoderRecord() { return null; }

    private AudioEncoder getAudioEncoder() { return audioEncoder; }

    protected abstract void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps);

    protected abstract void getVideoDataImp(ByteBuffer videoBuffer, MediaCodec.BufferInfo info);

    protected abstract void getAudioDataImp(ByteBuffer audioBuffer, MediaCodec.BufferInfo info);

    protected abstract void audioInfo(int sampleRate, boolean isStereo);

    protected abstract void setVideoCodecImp(VideoCodec codec);

    protected abstract void setAudioCodecImp(AudioCodec codec);

    protected abstract void startStreamImp(String endPoint);

    protected abstract void stopStreamImp();

    /** A stand-in encoder's thread: runs until stop. */
    public abstract static class EncoderThread {
        volatile Thread thread;

        void start() {
            Thread t = new Thread(this::run, getClass().getSimpleName());
            t.setDaemon(true);
            thread = t;
            t.start();
        }

        public void stop() {
            Thread t = thread;
            thread = null;
            if (t != null) t.interrupt();
        }

        abstract void run();
    }

    /** The stand-in video encoder: a thread making one frame per 1/fps second. */
    public final class VideoEncoder extends EncoderThread {
        volatile int bitrate;
        final int fps;
        final int iFrameIntervalS;
        volatile boolean keyRequested = true;
        volatile boolean reset;

        VideoEncoder(int bitrate, int fps, int iFrameIntervalS) {
            this.bitrate = bitrate;
            this.fps = fps;
            this.iFrameIntervalS = iFrameIntervalS;
        }

        @Override
        void run() {
            int sentW = -1, sentH = -1;
            long startUs = SystemClock.elapsedRealtimeNanos() / 1000L;
            long lastKeyMs = 0;
            long frame = 0;
            while (thread == Thread.currentThread()) {
                int w = videoSource.getWidth(), h = videoSource.getHeight();
                if (w != sentW || h != sentH || reset) {
                    reset = false;
                    sentW = w;
                    sentH = h;
                    onSpsPpsVps(ByteBuffer.wrap(parameterSet(0x67, w, h)), ByteBuffer.wrap(parameterSet(0x68, w, h)), null);
                    keyRequested = true;
                }
                long nowMs = SystemClock.elapsedRealtime();
                boolean key = keyRequested || (iFrameIntervalS > 0 && nowMs - lastKeyMs >= iFrameIntervalS * 1000L);
                if (key) {
                    keyRequested = false;
                    lastKeyMs = nowMs;
                }
                int size = Math.max(64, Math.min(256 * 1024, bitrate / 8 / fps * (key ? 4 : 1)));
                ByteBuffer out = ByteBuffer.allocate(size);
                out.put(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41)});
                out.putLong(frame++);
                out.position(0);
                OutputStream rec = record;
                if (rec != null) {
                    try {
                        rec.write(out.array());
                    } catch (IOException ignored) {
                    }
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.set(0, size, SystemClock.elapsedRealtimeNanos() / 1000L - startUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                getVideoDataImp(out, info);
                int limit = glInterface.getFpsLimit() > 0 ? Math.min(fps, glInterface.getFpsLimit()) : fps;
                try {
                    Thread.sleep(1000L / Math.max(1, limit));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private byte[] parameterSet(int header, int w, int h) {
            return ByteBuffer.allocate(9).put((byte) header).putInt(w).putInt(h).array();
        }
    }

    /** The stand-in audio encoder: silent AAC-sized frames, 1024 samples each, while the source captures. */
    public final class AudioEncoder extends EncoderThread {
        final int sampleRate;
        final int bitrate;

        AudioEncoder(int sampleRate, int bitrate) {
            this.sampleRate = sampleRate;
            this.bitrate = bitrate;
        }

        @Override
        void run() {
            long frameUs = 1024L * 1_000_000L / sampleRate;
            long ptsUs = 0;
            while (thread == Thread.currentThread()) {
                if (!(audioSource instanceof NoAudioSource) && audioSource.isRunning()) {
                    int size = (int) Math.max(8, (long) bitrate / 8 * frameUs / 1_000_000L);
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0, size, ptsUs, 0);
                    getAudioDataImp(ByteBuffer.allocate(size), info);
                    ptsUs += frameUs;
                }
                try {
                    Thread.sleep(frameUs / 1000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
