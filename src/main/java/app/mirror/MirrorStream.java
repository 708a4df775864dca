/*
 * Pushes encoded video and audio over RTSP by extending the library's stream base. Encoder
 * callbacks send SPS/PPS/VPS, audio info and media buffers to the RTSP client; the codec config
 * also goes to a CommandsManager that holds the URL. A push state is tracked alongside, set to
 * pushing on start and idle on stop or reset. Encoders are stopped through reflection on getters
 * declared by the base class. Recording is guarded so repeated start or stop calls do nothing.
 */
package app.mirror;

import android.content.Context;
import android.media.MediaCodec;

import com.pedro.common.AudioCodec;
import com.pedro.common.ConnectChecker;
import com.pedro.common.VideoCodec;
import com.pedro.library.base.StreamBase;
import com.pedro.library.base.recording.RecordController;
import com.pedro.library.util.sources.audio.AudioSource;
import com.pedro.library.util.sources.video.VideoSource;
import com.pedro.library.util.streamclient.RtspStreamClient;
import com.pedro.library.util.streamclient.StreamClientListener;
import com.pedro.rtsp.rtsp.RtspClient;
import com.pedro.rtsp.rtsp.commands.CommandsManager;
import com.talterio.toolkit.utils.log.L;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import tv.huan.mobile.xiaoyou.cast.mirror.RtspParams;

public final class MirrorStream extends StreamBase {
    /**
     * The RTSP client that connects and sends media buffers; the constructor wraps it in pipeline.
     */
    public final RtspClient checker;
    public final RtspStreamClient pipeline;
    public PlayState pushStatus = PlayState.IDLE;
    /**
     * Holds the URL and the SPS, PPS and VPS values read back by the getters below.
     */
    public final CommandsManager recorder;
    public final StreamClientListener sink;

    public static final class RecordCallback implements RecordController.Listener {
        @Override
        public void onStatusChange(RecordController.Status status) {
            L.logD("record status: " + status);
        }

        @Override
        public void onError(Exception e) {
            L.logW("record error", e);
        }

        @Override
        public void onNewBitrate(long j) {
            RecordController.Listener.super.onNewBitrate(j);
        }
    }

    public MirrorStream(Context context, ConnectChecker connectChecker, VideoSource videoSource, AudioSource audioSource) {
        super(context, videoSource, audioSource);
        this.recorder = new CommandsManager();
        this.checker = new RtspClient(connectChecker);
        // An empty listener that relies on the interface's default methods.
        this.sink = new StreamClientListener() {};
        this.pipeline = new RtspStreamClient(this.checker, this.sink);
    }

    /**
     * When a preview is on, the video source and GL interface keep running for it. Audio is
     * stopped either way.
     */
    public final void releaseEncoders() {
        if (!isOnPreview()) {
            getVideoSource().stop();
        }
        getAudioSource().stop();
        if (!isOnPreview()) {
            getGlInterface().stop();
        }
        stopReflectively("getVideoEncoder");
        stopReflectively("getVideoEncoderRecord");
        stopReflectively("getAudioEncoder");
    }

    /**
     * Looks up a no-argument method declared on StreamBase by name and makes it accessible, then
     * calls it on this instance. It then calls the public stop() on whatever that returns. A null
     * result is skipped. Any reflection failure is rethrown unwrapped through sneakyThrow.
     */
    public final void stopReflectively(String methodName) {
        try {
            Method declaredMethod = StreamBase.class.getDeclaredMethod(methodName, new Class[0]);
            declaredMethod.setAccessible(true);
            Object invoke = declaredMethod.invoke(this, new Object[0]);
            if (invoke == null) {
                return;
            }
            Method method = invoke.getClass().getMethod("stop", new Class[0]);
            method.invoke(invoke, new Object[0]);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Both the client and the CommandsManager get the codec config, so the URL-side state matches
     * what is sent.
     */
    @Override
    public void onSpsPpsVps(ByteBuffer sps, ByteBuffer ppsInfo, ByteBuffer vpsInfo) {
        this.checker.setVideoInfo(sps, ppsInfo, vpsInfo);
        this.recorder.setVideoInfo(sps, ppsInfo, vpsInfo);
        L.logD("video ready");
    }

    public RtspStreamClient getStreamClient() {
        return this.pipeline;
    }

    public final String getStreamUrl() {
        return this.recorder.getUrl();
    }

    @Override
    public void stopStreamImp() {
        this.checker.disconnect();
        setPushStatus(PlayState.IDLE);
    }

    /**
     * Returns the SPS value stored in the CommandsManager.
     */
    public final String getEndpoint() {
        return this.recorder.getSps();
    }

    /**
     * Returns the VPS value stored in the CommandsManager.
     */
    public final String getRecordPath() {
        return this.recorder.getVps();
    }

    /**
     * Returns the PPS value stored in the CommandsManager.
     */
    public final String getRemoteAddress() {
        return this.recorder.getPps();
    }

    public final PlayState getPushStatus() {
        return this.pushStatus;
    }

    public final boolean isRecording() {
        return super.isRecording();
    }

    public final void setPushStatus(PlayState value) {
        L.logD("update push status " + value);
        this.pushStatus = value;
    }

    @Override
    public void setAudioCodecImp(AudioCodec codec) {
        this.checker.setAudioCodec(codec);
    }

    @Override
    public void setVideoCodecImp(VideoCodec codec) {
        this.checker.setVideoCodec(codec);
    }

    @Override
    public void startStreamImp(String endPoint) {
        // The state is set to PUSHING as soon as connect is called, before any connection result
        // arrives.
        this.checker.connect(endPoint);
        setPushStatus(PlayState.PUSHING);
    }

    /**
     * Zeroes the client's retry count and marks the state idle.
     */
    public final void resetStream() {
        getStreamClient().setReTries(0);
        setPushStatus(PlayState.IDLE);
    }

    /**
     * Disconnects first, then stops the encoders, releases both sources and finally clears the
     * stored URL and codec info.
     */
    public final void release() {
        stopStreamImp();
        releaseEncoders();
        getVideoSource().release();
        getAudioSource().release();
        this.recorder.clear();
    }

    @Override
    public void getAudioDataImp(ByteBuffer audioBuffer, MediaCodec.BufferInfo info) {
        this.checker.sendAudio(audioBuffer, info);
    }

    /**
     * A second call while recording returns without starting anything.
     */
    public final void startRecord(String path, RecordController.RecordTracks tracks) {
        if (isRecording()) {
            return;
        }
        L.logD("start record");
        startRecord(path, tracks, new RecordCallback());
    }

    public final void stopRecord() {
        if (!isRecording()) {
            return;
        }
        L.logD("stop record");
        super.stopRecord();
    }

    public final void configureUrl(RtspParams params) {
        // The host is always loopback. For example, port 8554, app "live" and stream "s1" give the
        // path "/live/s1".
        this.recorder.setUrl("127.0.0.1", params.getPort(), "/" + params.getApp() + '/' + params.getStream());
    }

    @Override
    public void getVideoDataImp(ByteBuffer videoBuffer, MediaCodec.BufferInfo info) {
        this.checker.sendVideo(videoBuffer, info);
    }

    @Override
    public void audioInfo(int sampleRate, boolean isStereo) {
        this.checker.setAudioInfo(sampleRate, isStereo);
        this.recorder.setAudioInfo(sampleRate, isStereo);
        L.logD("audio ready");
    }

    // rethrows checked reflection exceptions unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
