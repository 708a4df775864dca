/*
 * Shared recording pipeline for subclasses. Encoded video and audio buffers are copied, their
 * timestamps are rebased to start near zero, and the frames are queued in a bounded channel. A
 * background coroutine drains that channel into the subclass's encodeFrame. start must come before
 * any write is accepted: it resets the timestamps, creates the channel and consumer, sets STARTED,
 * builds a Muxer when a listener is given, and only then asks the subclass to open output. stop
 * closes the channel, waits for the consumer, returns to STOPPED, notifies the listener and
 * finally calls onStopped.
 */
package app.recorder

import android.media.MediaCodec
import app.codec.AudioCodec
import app.codec.CodecType
import app.codec.EncodedFrame
import app.codec.MediaUtils
import app.codec.Muxer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.nio.ByteBuffer

abstract class BaseRecorder : Recorder {
    /**
     * Volatile because start and stop write it while writer threads read it in writeFrame.
     */
    @Volatile
    var state: Recorder.RecorderState = Recorder.RecorderState.STOPPED

    /**
     * Null before start and after stop; the safe call in writeFrame then drops frames.
     */
    private var frameChannel: Channel<EncodedFrame>? = null
    private var loopJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default)

    var listener: Recorder.Listener? = null
        private set
    var stateListener: Recorder.StateListener? = null
        private set
    var muxer: Muxer? = null
        private set
    var tracks: Recorder.TrackSet = Recorder.TrackSet.ALL
        private set
    private var videoCodec: CodecType = CodecType.H264
    private var audioCodec: AudioCodec = AudioCodec.AAC

    private var durationUs: Long = 0L
    /**
     * Subtracted from every normalized timestamp; reset to zero with the other timing fields.
     */
    private var pauseOffsetUs: Long = 0L
    @Volatile
    private var firstTimestampUs: Long = 0L

    override fun writeVideo(videoBuffer: ByteBuffer, videoInfo: MediaCodec.BufferInfo) {
        writeFrame(videoBuffer, videoInfo, EncodedFrame.FrameType.VIDEO)
    }

    override fun writeAudio(
        audioBuffer: ByteBuffer,
        audioInfo: MediaCodec.BufferInfo
    ) {
        writeFrame(audioBuffer, audioInfo, EncodedFrame.FrameType.AUDIO)
    }

    override fun setStateListener(listener: Recorder.StateListener?) {
        stateListener = listener
    }

    fun replaceStateListener(listener: Recorder.StateListener?) {
        stateListener = listener
    }

    override fun setAudioCodec(codec: AudioCodec) {
        audioCodec = codec
    }

    open fun currentAudioCodec(): AudioCodec = audioCodec

    override fun setVideoCodec(codec: CodecType) {
        videoCodec = codec
    }

    /**
     * 统一启动逻辑：
     * - 先启动编码到队列/Muxer
     * - 再打开输出
     */
    override fun start(path: String, listener: Recorder.Listener?, tracks: Recorder.TrackSet) {
        startCapture(listener, tracks)
        try {
            openOutput(path, listener, tracks)
        } catch (e: Exception) {
            // On failure the already started capture is torn down before the error propagates.
            stop()
            throw e
        }
    }

    override fun stop() {
        frameChannel?.close()
        frameChannel = null
        loopJob?.cancel()
        // runBlocking makes stop wait on the calling thread until the consumer coroutine has
        // ended.
        runBlocking {
            loopJob?.join()
        }
        state = Recorder.RecorderState.STOPPED
        resetTimestamps()
        // The state listener is cleared; only the recorder listener receives the STOPPED callback.
        stateListener = null
        listener?.onStateChanged(state)
        onStopped()
    }

    override fun isRunning(): Boolean =
        state == Recorder.RecorderState.STARTED ||
                state == Recorder.RecorderState.RECORDING ||
                state == Recorder.RecorderState.RESUMED ||
                state == Recorder.RecorderState.PAUSED

    private fun resetTimestamps() {
        durationUs = 0L
        pauseOffsetUs = 0L
        firstTimestampUs = 0L
    }

    private fun normalizeTimestamp(
        info: EncodedFrame.FrameInfo
    ): EncodedFrame.FrameInfo {
        // Example: the first frame at 1_000_000 µs sets the base, so a frame at 1_033_000 becomes
        // 33_000. A first frame stamped 0 leaves the base unset, and the next frame sets it.
        if (firstTimestampUs <= 0L) {
            firstTimestampUs = info.timestampUs
        }
        return info.copy(
            timestampUs = maxOf(0L, info.timestampUs - firstTimestampUs - pauseOffsetUs)
        )
    }

    private fun writeFrame(
        buffer: ByteBuffer,
        info: MediaCodec.BufferInfo,
        type: EncodedFrame.FrameType
    ) {
        // Writes before start or after stop are ignored.
        if (state == Recorder.RecorderState.STOPPED) return
        val normalizedInfo = normalizeTimestamp(MediaUtils.frameInfo(info))
        // trySend does not block: once 500 frames are pending, new frames are discarded.
        frameChannel?.trySend(EncodedFrame(MediaUtils.copyBuffer(buffer), normalizedInfo, type))
    }

    fun isKeyFrame(videoBuffer: ByteBuffer): Boolean {
        val header = ByteArray(5)
        if (videoBuffer.remaining() < 5) return false
        // The duplicate is read so the caller's buffer position is not moved.
        val duplicatedBuffer = videoBuffer.duplicate()
        duplicatedBuffer.get(header, 0, 5)

        return when (videoCodec) {
            CodecType.H264 -> {
                // NAL Unit Type 是 header[4] & 0x1F
                // 5 表示 IDR (关键帧), 1 表示普通帧
                header[4].toInt() and 0x1F == 5
            }

            CodecType.H265 -> {
                // HEVC NAL Type 是 (header[4] >> 1) & 0x3F
                // 19, 20 表示 IDR 帧
                val nalType = (header[4].toInt() shr 1) and 0x3F
                nalType == 19 || nalType == 20
            }

            CodecType.AV1, CodecType.VP9 -> {
                // AV1 和 VP9 不解析帧头，始终返回 false
                false
            }
        }
    }

    private fun startCapture(listener: Recorder.Listener?, tracks: Recorder.TrackSet) {
        resetTimestamps()
        // A fresh bounded channel on each start caps memory at 500 queued frames.
        frameChannel = Channel(500)

        loopJob = scope.launch {
            // The channel is read inside the coroutine, so if stop has already nulled it, the loop
            // never runs.
            frameChannel?.let {
                for (frame in it) {
                    encodeFrame(frame)
                }
            }
        }

        this.tracks = tracks
        this.listener = listener
        state = Recorder.RecorderState.STARTED
        if (listener != null) {
            // A Muxer exists only when a listener is supplied; otherwise it stays null.
            muxer = Muxer(listener)
            listener.onStateChanged(state)
        } else {
            muxer = null
        }
    }

    /**
     * 子类实现：打开输出。
     */
    abstract fun openOutput(path: String, listener: Recorder.Listener?, tracks: Recorder.TrackSet)

    /**
     * 子类实现：在 stop() 末尾回调。
     */
    abstract fun onStopped()

    /**
     * Called from the single consumer coroutine, one frame at a time, in queue order.
     */
    abstract suspend fun encodeFrame(frame: EncodedFrame)
}
