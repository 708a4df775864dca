// Stand-in for RootEncoder's StreamBase (com.pedro, not served by any registry; MediaCodec and
// screen capture do not run under the JVM). prepareVideo/startStream run a stand-in H.264 encoder:
// at the set fps it hands Annex-B frames to getVideoDataImp (an IDR at start, on requestKeyframe
// and every iFrameInterval seconds), sized by the bitrate, after onSpsPpsVps with parameter sets
// that carry the source's size. The SPS/PPS are plain stand-ins: NAL header, then width and height.
package com.pedro.library.base;

import android.content.Context;
import android.media.MediaCodec;
import android.os.SystemClock;

import com.pedro.common.AudioCodec;
import com.pedro.common.VideoCodec;
import com.pedro.encoder.utils.CodecUtil;
import com.pedro.library.util.sources.audio.AudioSource;
import com.pedro.library.util.sources.video.VideoSource;
import com.pedro.library.view.GlStreamInterface;

import java.nio.ByteBuffer;

public abstract class StreamBase {
    private final VideoSource videoSource;
    private final AudioSource audioSource;
    private final GlStreamInterface glInterface = new GlStreamInterface();
    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    private int orientation;

    public StreamBase(Context context, VideoSource videoSource, AudioSource audioSource) {
        this.videoSource = videoSource;
        this.audioSource = audioSource;
    }

    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval) {
        if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0) return false;
        videoSource.setWidth(width);
        videoSource.setHeight(height);
        videoEncoder = new VideoEncoder(bitrate, fps, iFrameInterval);
        return true;
    }

    public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate, boolean echoCanceler, boolean noiseSuppressor) {
        if (sampleRate <= 0 || bitrate <= 0) return false;
        audioEncoder = new AudioEncoder();
        audioInfo(sampleRate, isStereo);
        return true;
    }

    public void startStream(String endPoint) {
        startStreamImp(endPoint);
        glInterface.start();
        videoSource.start(null);
        audioSource.start();
        if (videoEncoder != null) videoEncoder.start();
    }

    public void requestKeyframe() {
        if (videoEncoder != null) videoEncoder.keyRequested = true;
    }

    public void setVideoBitrateOnFly(int bitrate) {
        if (videoEncoder != null) videoEncoder.bitrate = bitrate;
    }

    public void setVideoCodec(VideoCodec codec) { setVideoCodecImp(codec); }

    public void setAudioCodec(AudioCodec codec) { setAudioCodecImp(codec); }

    public void forceCodecType(CodecUtil.CodecType video, CodecUtil.CodecType audio) { }

    public void setOrientation(int orientation) { this.orientation = orientation; }

    public GlStreamInterface getGlInterface() { return glInterface; }

    public VideoSource getVideoSource() { return videoSource; }

    public AudioSource getAudioSource() { return audioSource; }

    public boolean isOnPreview() { return false; }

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

    /** The stand-in video encoder: a thread making one frame per 1/fps second. */
    public final class VideoEncoder {
        volatile int bitrate;
        final int fps;
        final int iFrameIntervalS;
        volatile boolean keyRequested = true;
        private volatile Thread thread;

        VideoEncoder(int bitrate, int fps, int iFrameIntervalS) {
            this.bitrate = bitrate;
            this.fps = fps;
            this.iFrameIntervalS = iFrameIntervalS;
        }

        void start() {
            Thread t = new Thread(this::run, "StandInVideoEncoder");
            t.setDaemon(true);
            thread = t;
            t.start();
        }

        public void stop() {
            Thread t = thread;
            thread = null;
            if (t != null) t.interrupt();
        }

        private void run() {
            int sentW = -1, sentH = -1;
            long startUs = SystemClock.elapsedRealtimeNanos() / 1000L;
            long lastKeyMs = 0;
            long frame = 0;
            while (thread == Thread.currentThread()) {
                int w = videoSource.getWidth(), h = videoSource.getHeight();
                if (w != sentW || h != sentH) {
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

    /** The stand-in audio encoder: the stream's sound is not captured here. */
    public static final class AudioEncoder {
        public void stop() { }
    }
}
