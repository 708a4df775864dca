package app.mirror;

import android.content.Context;
import android.media.MediaCodec;

import com.pedro.library.base.StreamBase;
import com.talterio.toolkit.utils.log.L;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import tv.huan.mobile.xiaoyou.cast.mirror.RtspParams;

/**
 * Forwards encoded video and audio, codec setup and parameter sets to checker. Parameter sets and
 * audio setup also go to recorder. pushStatus is set to PUSHING in Y and back to IDLE in e0 and
 * resetStream.
 */
public final class MirrorStream extends StreamBase {
    public final a8.u_2 checker;
    public final v7.a_2 pipeline;
    public PlayState pushStatus = PlayState.IDLE;
    public final b8.c_2 recorder;
    public final v7.c_2 sink;

    public static final class RecordCallback implements t7.b_2.a_2 {
        @Override
        public void e(t7.b_2.d_2 status) {
            L.logD("record status: " + status);
        }

        @Override
        public void onError(Exception e) {
            L.logW("record error", e);
        }

        @Override
        public void g(long j) {
            u6.c_2.a(this, j);
        }
    }

    public MirrorStream(Context context, u6.g_2 connectChecker, l7.c_2 videoSource, k7.a_2 audioSource) {
        super(context, videoSource, audioSource);
        this.recorder = new b8.c_2();
        this.checker = new a8.u_2(connectChecker);
        this.sink = new v7.c_2() {};
        this.pipeline = new v7.a_2(this.checker, this.sink);
    }

    /**
     * The reflectively found encoders are stopped last. Any that come back null are skipped.
     */
    public final void releaseEncoders() {
        if (!x()) {
            w().p();
        }
        t().n();
        if (!x()) {
            u().S();
        }
        stopReflectively("getVideoEncoder");
        stopReflectively("getVideoEncoderRecord");
        stopReflectively("getAudioEncoder");
    }

    /**
     * Calls a no-arg method declared on StreamBase, then stop() on its result. Any failure,
     * including a missing method, is rethrown unchecked and unwrapped by this method.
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
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void A(ByteBuffer sps, ByteBuffer ppsInfo, ByteBuffer vpsInfo) {
        this.checker.X(sps, ppsInfo, vpsInfo);
        this.recorder.N(sps, ppsInfo, vpsInfo);
        L.logD("video ready");
    }

    public v7.a_2 l0() {
        return this.pipeline;
    }

    public final String getStreamUrl() {
        return this.recorder.c();
    }

    @Override
    public void e0() {
        this.checker.y();
        setPushStatus(PlayState.IDLE);
    }

    public final String getEndpoint() {
        return this.recorder.x();
    }

    public final String getRecordPath() {
        return this.recorder.E();
    }

    public final String getRemoteAddress() {
        return this.recorder.r();
    }

    public final PlayState getPushStatus() {
        return this.pushStatus;
    }

    public final boolean isRecording() {
        return y();
    }

    public final void setPushStatus(PlayState value) {
        L.logD("update push status " + value);
        this.pushStatus = value;
    }

    @Override
    public void L(u6.a_2 codec) {
        this.checker.O(codec);
    }

    @Override
    public void S(u6.s_2 codec) {
        this.checker.W(codec);
    }

    @Override
    public void Y(String endPoint) {
        this.checker.v(endPoint);
        setPushStatus(PlayState.PUSHING);
    }

    public final void resetStream() {
        l0().i(0);
        setPushStatus(PlayState.IDLE);
    }

    /**
     * Order: status reset, encoders stopped, then w(), t() and the recorder are released.
     */
    public final void release() {
        e0();
        releaseEncoders();
        w().j();
        t().k();
        this.recorder.b();
    }

    @Override
    public void s(ByteBuffer audioBuffer, MediaCodec.BufferInfo info) {
        this.checker.M(audioBuffer, info);
    }

    /**
     * Does nothing if y() is already true. Each start gets a new callback that only logs.
     */
    public final void startRecord(String path, t7.b_2.b_3 tracks) {
        if (y()) {
            return;
        }
        L.logD("start record");
        U(path, tracks, new RecordCallback());
    }

    public final void stopRecord() {
        if (!y()) {
            return;
        }
        L.logD("stop record");
        b0();
    }

    public final void configureUrl(RtspParams params) {
        // Always targets loopback. For example, app "live" and stream "s1" give the path
        // "/live/s1" on the given port.
        this.recorder.L("127.0.0.1", params.getPort(), "/" + params.getApp() + '/' + params.getStream());
    }

    @Override
    public void v(ByteBuffer videoBuffer, MediaCodec.BufferInfo info) {
        this.checker.N(videoBuffer, info);
    }

    @Override
    public void z(int sampleRate, boolean isStereo) {
        this.checker.P(sampleRate, isStereo);
        this.recorder.I(sampleRate, isStereo);
        L.logD("audio ready");
    }

    // rethrows checked reflection exceptions unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
