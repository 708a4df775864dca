/*
 * Java wrapper over a native streaming core loaded from the cast_core library. It holds two native
 * handles: an engine, created in the constructor, that pushes video and audio frames toward a
 * target address and ports, and a control client that startControlClient creates on demand. Every
 * instance method that calls native code checks the matching handle against zero first, so calls
 * made before the control client starts or after release do nothing or return false or 0. release
 * frees both handles. Control messages come back from native code through onControlMessageNative
 * and are passed to the registered ControlListener.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.direct;

import android.util.Log;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public final class PrilaNexEngineNative {

    // --- Native Methods (通过 JNI 调用 Rust) ---
    private final native long nativeInit(String ip, int videoPort, int audioPort, String transport);
    private final native long nativeInitControl();
    private final native void nativeReleaseControl(long controlPtr);
    private final native void nativeSendControlMessage(long controlPtr, String msg);
    private final native void nativeSetQualityTier(long controlPtr, int tier);
        private final native void nativeSetMaxQualityTier(long controlPtr, int tier);
            private final native void nativeSetAbrEnabled(long controlPtr, boolean enabled);
    private final native void nativeReportEncoderMetrics(long controlPtr, double fps, double bitrate, double latency);
    private final native void nativeStartControlClient(long controlPtr, String ip, int port);
    /**
     * Both push methods take the ByteBuffer as it is. The wrappers below reject heap buffers
     * before calling them, because only direct buffers have an address that native code can reach
     * through JNI.
     */
    private final native boolean nativePushVideoFrame(long enginePtr, ByteBuffer buffer, int width, int height, boolean isKeyFrame, long ts);
    private final native boolean nativePushAudioFrame(long enginePtr, ByteBuffer buffer, int channels, int sampleRate, int bitDepth, long ts);
    private final native void nativeRelease(long enginePtr);
    private final native void nativeSetVideoBitrate(long enginePtr, int bitrate);
    private final native void nativeClearVideoQueue(long enginePtr);
    private final native long nativeGetQueueFullDropCount(long enginePtr);
    private final native long nativeGetStaleDropCount(long enginePtr);
    private final native long nativeGetSentVideoBytes(long enginePtr);
    private final native long nativeGetSentVideoFrames(long enginePtr);
    /**
     * Static, so it needs no engine handle; NativeCompanion wraps it.
     */
    public static final native int nativeGetCoreVersion();



    public static final NativeCompanion Companion = new NativeCompanion();

    private final String targetIp;
    private final int videoPort;
    private final int audioPort;
    private final String transport;
    /**
     * The constructor never leaves this at zero, so zero means the engine was released. Every
     * engine method checks it before calling native code.
     */
    private long enginePtr;
    /**
     * This stays zero until startControlClient runs and returns to zero after release.
     * Control-side methods do nothing while it is zero.
     */
    private long controlPtr;
    private ControlListener controlListener;

    static {
        // 加载 Rust 库 (libcast_core.so)
        System.loadLibrary("cast_core");
    }

    public PrilaNexEngineNative(String targetIp, int videoPort, int audioPort, String transport) {
        this.targetIp = targetIp;
        this.videoPort = videoPort;
        this.audioPort = audioPort;
        this.transport = transport;

        // 调用 Rust 初始化引擎
        this.enginePtr = nativeInit(targetIp, videoPort, audioPort, transport);
        // A zero handle means native initialisation failed. Throwing here means no instance exists
        // without a live engine.
        if (this.enginePtr == 0) {
            throw new IllegalStateException("Failed to initialize native PrilaNexEngine");
        }
    }

    /**
     * 推送视频帧
     * @param buffer 零拷贝 DirectByteBuffer
     * @param isKeyFrame 是否为关键帧
     * @param timestampUs 时间戳
     */
    public final boolean pushVideoFrame(ByteBuffer buffer, int width, int height, boolean isKeyFrame, long timestampUs) {
        // After release this returns false without inspecting the buffer. Only a live engine
        // rejects a non-direct buffer, with IllegalArgumentException.
        if (this.enginePtr != 0) {
            if (!buffer.isDirect()) {
                throw new IllegalArgumentException("Buffer must be a DirectByteBuffer for zero-copy");
            }
            // The result comes straight from native code. A false here cannot be told apart from
            // the false returned for a released engine.
            return nativePushVideoFrame(this.enginePtr, buffer, width, height, isKeyFrame, timestampUs);
        }
        return false;
    }

    /**
     * 推送音频帧
     */
    public final boolean pushAudioFrame(ByteBuffer buffer, int channels, int sampleRate, int bitDepth, long timestampUs) {
        if (this.enginePtr != 0) {
            if (!buffer.isDirect()) {
                throw new IllegalArgumentException("Buffer must be a DirectByteBuffer for zero-copy");
            }
            return nativePushAudioFrame(this.enginePtr, buffer, channels, sampleRate, bitDepth, timestampUs);
        }
        return false;
    }

    public final void setVideoBitrate(int bitrateBps) {
        if (this.enginePtr != 0) {
            nativeSetVideoBitrate(this.enginePtr, bitrateBps);
        }
    }

    public final void clearVideoQueue() {
        if (this.enginePtr != 0) {
            nativeClearVideoQueue(this.enginePtr);
        }
    }

    /**
     * All four counters read native totals and report 0 once the engine is released, so they must
     * be read before release to get final figures.
     */
    public final long getQueueFullDropCount() {
        if (this.enginePtr != 0) {
            return nativeGetQueueFullDropCount(this.enginePtr);
        }
        return 0L;
    }

    public final long getStaleDropCount() {
        if (this.enginePtr != 0) {
            return nativeGetStaleDropCount(this.enginePtr);
        }
        return 0L;
    }

    public final long getSentVideoBytes() {
        if (this.enginePtr != 0) {
            return nativeGetSentVideoBytes(this.enginePtr);
        }
        return 0L;
    }

    public final long getSentVideoFrames() {
        if (this.enginePtr != 0) {
            return nativeGetSentVideoFrames(this.enginePtr);
        }
        return 0L;
    }

    /**
     * 释放 Rust 资源
     */
    public final void release() {
        // Each handle is freed on its own and zeroed right after, so a second call to release
        // frees nothing again.
        if (this.enginePtr != 0) {
            nativeRelease(this.enginePtr);
            this.enginePtr = 0L;
        }
        if (this.controlPtr != 0) {
            nativeReleaseControl(this.controlPtr);
            this.controlPtr = 0L;
        }
    }

    /**
     * 初始化并启动控制连接
     */
    public final void startControlClient(int controlPort, ControlListener listener) {
        // The listener is stored before the native client starts, so messages that arrive straight
        // away reach it through onControlMessageNative.
        this.controlListener = listener;
        this.controlPtr = nativeInitControl();
        // The control connection reuses targetIp from the constructor and differs only in its
        // port.
        nativeStartControlClient(this.controlPtr, this.targetIp, controlPort);
    }

    /**
     * 发送控制消息
     */
    public final void sendControlMessage(String msg) {
        if (this.controlPtr != 0) {
            nativeSendControlMessage(this.controlPtr, msg);
        }
    }

    public final void setQualityTier(int tier) {
        if (this.controlPtr != 0) {
            nativeSetQualityTier(this.controlPtr, tier);
        }
    }

        public final void setMaxQualityTier(int maxTier) {
                if (this.controlPtr != 0) {
                        nativeSetMaxQualityTier(this.controlPtr, maxTier);
                }
        }

            public final void setAbrEnabled(boolean enabled) {
                if (this.controlPtr != 0) {
                    nativeSetAbrEnabled(this.controlPtr, enabled);
                }
            }

    /**
     * The three values are passed on unchanged. The names here say Mbps and milliseconds, while
     * the native declaration calls them bitrate and latency.
     */
    public final void reportEncoderMetrics(double fps, double bitrateMbps, double queueMs) {
        if (this.controlPtr != 0) {
            nativeReportEncoderMetrics(this.controlPtr, fps, bitrateMbps, queueMs);
        }
    }

    /**
     * 回调接口，用于接收控制消息
     */
    public interface ControlListener {
        void onControlMessage(String msg);
    }

    /**
     * 供 Rust 调用的回调方法（JNI 签名必须匹配）
     */
    @Keep
    public final void onControlMessageNative(String msg) {
        // Catching Throwable keeps a listener failure from propagating back into the native
        // caller; the error is only logged.
        try {
            if (PrilaNexEngineNative.this.controlListener != null) {
                PrilaNexEngineNative.this.controlListener.onControlMessage(msg);
            }
        } catch (Throwable t) {
            Log.e("PrilaNexEngineNative", "Exception in onControlMessageNative", t);
        }
    }

    public static final class NativeCompanion {
        public NativeCompanion() {}

        public final int getCoreVersion() {
            return PrilaNexEngineNative.nativeGetCoreVersion();
        }

        /**
         * Any Throwable, such as a failed native link, yields 0, so a result of 0 means the
         * version could not be read.
         */
        public final int getCoreVersionSafe() {
            try {
                return getCoreVersion();
            } catch (Throwable e) {
                return 0;
            }
        }
    }
}
