/*
 * Runs one screen-casting session: screen video from a ScreenEncoder and audio from an
 * AudioCapture are copied into direct buffers and pushed to a native engine, which also carries
 * text control messages to and from the TV. start() registers the projection callback, creates the
 * worker HandlerThread and posts initialize(), which builds the stats report and the engine, opens
 * the control client, sends HELLO and queues the first tier. Tier changes, ABR commands, audio
 * rebuilds, flow control and teardown are posted to that one worker handler, so they run one at a
 * time. The running flag gates all of them, and stop() clears it once so teardown is queued at
 * most once.
 */
package app.encode;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import tv.huan.mobile.xiaoyou.cast.mirror.direct.PrilaNexEngineNative;

/**
 * Streams one screen-capture session. Video goes through a ScreenEncoder and audio through an
 * AudioCapture, and both feed a native engine that also runs a control channel to the TV. Setup,
 * tier changes, rebuilds and teardown all run on one worker HandlerThread, so they never overlap.
 */
public final class PrilaNexSession implements Closeable {
    /**
     * Static holder with no members of its own.
     */
    public static final Companion Companion = new Companion(null);
    public final Context context;
    public final MediaProjection mediaProjection;
    public final StreamingConfig config;
    public final ResolutionTier initialTier;
    public final SessionListener listener;
    /**
     * Created in start() and quit from releaseHandler() on the main thread after teardown has
     * finished.
     */
    public HandlerThread workerThread;
    /**
     * Every session mutation is posted here; it is null before start() and after releaseHandler(),
     * and the posting helpers then drop the request.
     */
    public Handler handler;
    /**
     * Current video encoder; applyTier either keeps it and changes its frame rate or replaces it,
     * and teardown nulls it before stopping it.
     */
    public ScreenEncoder stream;
    /**
     * Current audio capture; it is replaced when the audio bit rate changes or the audio watchdog
     * fires.
     */
    public AudioCapture engineSession;
    /**
     * Read through getEngine() by every frame callback; teardown nulls it first, so late callbacks
     * find null and push nothing.
     */
    public PrilaNexEngineNative engine;
    public CastSummaryReport stats;
    /**
     * Tier last applied by applyTier. It stays null until the first apply, and sendVideoConfig and
     * rebuildEngine both read it.
     */
    public ResolutionTier pendingTier;
    
    /**
     * Set by start() and cleared by stop(); each compareAndSet lets only the first caller of each
     * proceed, and posted tasks check it and return once the session stops.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Latches true the first time the TV reports written audio packets, which ends the resend
     * checks; each new audio capture resets it.
     */
    public final AtomicBoolean audioPlaying = new AtomicBoolean(false);
    /**
     * Time of the last config resend from elapsedRealtime; zero means no resend yet and lets the
     * first one go through at once.
     */
    public final AtomicLong lastRetryTime = new AtomicLong(0L);
    /**
     * Heap copy of the newest audio config packet, kept so it can be resent. It is volatile
     * because it is written from the audio callback and read from other callbacks.
     */
    public volatile byte[] audioConfigPacket = null;

    /**
     * When the system ends the projection, the whole session stops through the normal stop path;
     * the callback is also handed to each ScreenEncoder and is unregistered in teardown.
     */
    public final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            stop("MediaProjection 已被系统终止");
        }
    };

    public PrilaNexSession(Context context, MediaProjection mediaProjection, StreamingConfig config,
            ResolutionTier initialTier, SessionListener listener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(mediaProjection, "mediaProjection");
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(initialTier, "initialTier");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.context = context;
        this.mediaProjection = mediaProjection;
        this.config = config;
        this.initialTier = initialTier;
        this.listener = listener;
    }

    public interface SessionListener {
        void onStatus(String status);

        void onFatalError(String message, Throwable error);

        void onStopped(String reason);
    }


    /**
     * Builds an audio capture but does not start it; the caller must start it and store it in
     * engineSession. Audio frames and config packets go to the engine, and watchdog errors
     * schedule a rebuild at the given tier.
     */
    public final AudioCapture createEngineSession(final ResolutionTier tier) {
        // A new capture sends a new config packet, so the cached packet, the playing latch and the
        // resend clock start over.
        this.audioConfigPacket = null;
        audioPlaying.set(false);
        lastRetryTime.set(0L);
        
        return new AudioCapture(
            mediaProjection,
            config.getAudioCodec(),
            new StatusCallbackRef(listener),
            new FrameListener() {
                @Override
                public void onFrame(ByteBuffer buffer, int offset, int size, long ptsUs) {
                    Intrinsics.checkNotNullParameter(buffer, "buffer");
                    // The native engine reads from direct buffers only
                    ByteBuffer nativeBuffer;
                    // A direct buffer is passed as is with its own offset; a heap buffer is copied
                    // into a new direct buffer of exactly size bytes.
                    if (buffer.isDirect()) {
                        nativeBuffer = buffer;
                    } else {
                        int pos = buffer.position();
                        // slice() starts at the current position, so moving to offset first makes
                        // the copy begin at the frame's first byte.
                        buffer.position(offset);
                        
                        nativeBuffer = ByteBuffer.allocateDirect(size);
                        ByteBuffer sliced = buffer.slice();
                        sliced.limit(size);
                        nativeBuffer.put(sliced);
                        nativeBuffer.flip();
                        
                        // Restoring the position leaves the caller's buffer as it was.
                        buffer.position(pos);
                    }
                    boolean pushed = false;
                    PrilaNexEngineNative eng = getEngine();
                    if (eng != null) {
                        Intrinsics.checkNotNull(nativeBuffer);
                        // The copy starts at index 0 after flip(), so the original offset applies
                        // only when the caller's buffer was used directly.
                        int useOffset = buffer.isDirect() ? offset : 0;
                        pushed = eng.pushAudioFrame(nativeBuffer, useOffset, size, 1, ptsUs);
                    }
                    // A failed push, including the case where the engine is already null, is
                    // logged as an audio error; the size is then added to the sent-byte count in
                    // either case.
                    if (!pushed) {
                        CastSummaryReport stat = getStats(PrilaNexSession.this);
                        if (stat != null) {
                            stat.onAudioError("Failed to push audio frame to rust engine");
                        }
                    }
                    CastSummaryReport stat = getStats(PrilaNexSession.this);
                    if (stat != null) {
                        stat.recordSentBytes(size, false);
                    }
                }

                @Override
                public void onConfig(ByteBuffer buffer, int offset, int size) {
                    Intrinsics.checkNotNullParameter(buffer, "buffer");
                    // Copies the config bytes into a heap array so they outlive the codec's buffer
                    // and can be resent later by resendAudioConfig.
                    byte[] pcm = new byte[size];
                    int pos = buffer.position();
                    buffer.position(offset);
                    buffer.get(pcm);
                    buffer.position(pos);
                    setAudioConfigPacket(PrilaNexSession.this, pcm);
                    ByteBuffer nativeBuffer;
                    if (buffer.isDirect()) {
                        nativeBuffer = buffer;
                    } else {
                        int newPos = buffer.position();
                        buffer.position(offset);
                        
                        nativeBuffer = ByteBuffer.allocateDirect(size);
                        ByteBuffer sliced = buffer.slice();
                        sliced.limit(size);
                        nativeBuffer.put(sliced);
                        nativeBuffer.flip();
                        
                        buffer.position(newPos);
                    }
                    boolean pushed = false;
                    PrilaNexEngineNative eng = getEngine();
                    if (eng != null) {
                        Intrinsics.checkNotNull(nativeBuffer);
                        int useOffset = buffer.isDirect() ? offset : 0;
                        // A config packet carries no timestamp, so zero is passed as its pts.
                        pushed = eng.pushAudioFrame(nativeBuffer, useOffset, size, 3, 0L);
                    }
                    if (pushed) {
                        CastSummaryReport stat = getStats(PrilaNexSession.this);
                        if (stat != null) {
                            stat.recordSentBytes(size, false);
                        }
                    } else {
                        CastSummaryReport stat = getStats(PrilaNexSession.this);
                        if (stat != null) {
                            stat.onAudioError("Failed to push audio config to rust engine");
                        }
                    }
                }
            },
            tier.getAudioBitrate(),
            new Function1<String, Unit>() {
                // Runs when the capture reports a stall; the tier captured here is the one
                // rebuildEngine falls back to when no tier has been applied yet.
                @Override
                public Unit invoke(String errorMsg) {
                    return onAudioWatchdogTrigger(PrilaNexSession.this, tier, errorMsg);
                }
            }
        );
    }

    /**
     * Builds and starts an encoder for a tier. The bit rate is the smaller of the tier's cap and
     * the configured rate, and the frame rate is the smaller of the tier's and the config's.
     */
    public final ScreenEncoder createStream(ResolutionTier tier) {
        // Example: a 4 Mbps tier gives 4 × 1024 × 1024 = 4194304 bps; with a configured 3000000
        // the final value is 3000000.
        int maxBitrateBps = (int) (tier.getBitrateMbps() * 1024 * 1024);
        int finalBitrateBps = Math.min(maxBitrateBps, config.getVideoBitrateBps());
        
        // The copy gets the tier's width and height, the capped fps, the rate rounded up to whole
        // megabits with a floor of 1 (3000000 gives ceil(2.86) = 3), and the rate in bps with a
        // floor of 500000.
        StreamingConfig streamConfig = StreamingConfig.copy$default(
            config,
            null,
            0,
            0,
            0,
            tier.getWidth(),
            tier.getHeight(),
            Math.min(tier.getFps(), config.getVideoFps()),
            RangesKt.coerceAtLeast((int) Math.ceil(finalBitrateBps / 1024.0 / 1024.0), 1),
            RangesKt.coerceAtLeast(finalBitrateBps, 500000),
            null,
            false,
            0,
            false,
            null,
            false,
            false,
            null,
            null,
            null,
            null,
            0,
            false,
            4193807,
            null
        );

        ScreenEncoder streamCtrl = new ScreenEncoder(
            context,
            mediaProjection,
            projectionCallback,
            streamConfig,
            new StatusCallbackRef(listener),
            new PacketFilter() {
                // The return value tells the encoder whether the engine took the packet; it is
                // false whenever the engine is null, for example after teardown.
                @Override
                public boolean accept(ByteBuffer buffer, int offset, int size, long ptsUs, boolean codecConfig) {
                    Intrinsics.checkNotNullParameter(buffer, "buffer");
                    ByteBuffer nativeBuffer;
                    if (buffer.isDirect()) {
                        nativeBuffer = buffer;
                    } else {
                        int pos = buffer.position();
                        buffer.position(offset);
                        
                        nativeBuffer = ByteBuffer.allocateDirect(size);
                        ByteBuffer sliced = buffer.slice();
                        sliced.limit(size);
                        nativeBuffer.put(sliced);
                        nativeBuffer.flip();
                        
                        buffer.position(pos);
                    }
                    boolean pushed = false;
                    PrilaNexEngineNative eng = getEngine();
                    if (eng != null) {
                        Intrinsics.checkNotNull(nativeBuffer);
                        int useOffset = buffer.isDirect() ? offset : 0;
                        pushed = eng.pushVideoFrame(nativeBuffer, useOffset, size, codecConfig, ptsUs);
                    }
                    return pushed;
                }
            },
            new ScreenEncoder.FrameStatsListener() {
                @Override
                public void onStats(double encodeAvgMs, double peakDelayMs, double sendFps) {
                    PrilaNexEngineNative eng = getEngine();
                    ScreenEncoder strm = getStream(PrilaNexSession.this);
                    if (eng != null) {
                        eng.reportEncoderMetrics(sendFps, strm != null ? strm.getBitrateBps() / 1048576.0 : 0.0, encodeAvgMs);
                    }
                    CastSummaryReport stat = getStats(PrilaNexSession.this);
                    if (stat != null) {
                        stat.recordEncodeTime(encodeAvgMs);
                    }
                }
            }
        );
        
        // The encoder is started before it is returned, so applyTier stores a running encoder.
        streamCtrl.startEncoder();
        return streamCtrl;
    }

    public final PrilaNexEngineNative getEngine() {
        return engine;
    }

    /**
     * Parses a TV health line to confirm that audio plays. If the TV receives audio packets but
     * writes none, it resends the cached config packet, at most once per second, until
     * audioPlaying latches.
     */
    public final void checkAudioPlayback(String statusMsg) {
        if (!config.getEnableAudio() || audioPlaying.get()) return;

        Double recvAudioPps = parseMetric(statusMsg, "recvAudioPps");
        if (recvAudioPps == null) return;

        double recvPps = recvAudioPps.doubleValue();
        Double audioWritePps = parseMetric(statusMsg, "audioWritePps");
        if (audioWritePps == null) return;

        double writePps = audioWritePps.doubleValue();

        // Example: "recvAudioPps=50.0|audioWritePps=0.0" skips the first branch because writes are
        // 0 and goes on to the resend branch because 50 is above 0.
        if (writePps > 0.0) {
            if (audioPlaying.compareAndSet(false, true)) {
                listener.onStatus("scrcpy-rust | TV 音频播放已确认: recvAudioPps=" + recvPps + ", audioWritePps=" + writePps);
            }
        } else if (!(recvPps <= 0.0) && audioConfigPacket != null) {
            // TV receives audio but does not play it: resend the config packet, at most once per second
            long now = SystemClock.elapsedRealtime();
            long last = lastRetryTime.get();
            // Example: a last resend at 10000 ms and now at 10800 ms gives 800 ms, so nothing is
            // sent; at 11000 ms it is sent.
            if (last <= 0 || (now - last) >= 1_000L) {
                // If two callers pass the time check together, only the one whose compareAndSet
                // wins resends.
                if (lastRetryTime.compareAndSet(last, now)) {
                    resendAudioConfig("tv_receiving_but_not_writing");
                }
            }
        }
    }

    /**
     * Finds "key=" anywhere in the text and parses up to the next '|'. Example:
     * "a|recvAudioPps=12.5|b" with recvAudioPps gives 12.5; a missing key or text that is not a
     * number gives null.
     */
    public final Double parseMetric(String text, String key) {
        String marker = key + "=";
        int start = StringsKt.indexOf(text, marker, 0, false);
        if (start < 0) return null;
        String tail = text.substring(start + marker.length());
        String raw = StringsKt.substringBefore(tail, '|', tail);
        return StringsKt.toDoubleOrNull(raw);
    }

    /**
     * Each step is wrapped so that a failure in one still lets the other run during teardown.
     */
    public final void unregisterProjectionCallback() {
        try {
            mediaProjection.unregisterCallback(projectionCallback);
        } catch (Throwable ignored) {
            // Failures are ignored; the projection is stopped below regardless
        }
        try {
            mediaProjection.stop();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on the main thread from notifyStopped. Pending worker tasks are dropped first, then
     * quitSafely ends the worker looper.
     */
    public final void releaseHandler() {
        Handler h = handler;
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
        handler = null;
        HandlerThread wt = workerThread;
        if (wt != null) {
            wt.quitSafely();
        }
        workerThread = null;
    }

    /**
     * Tier changes always go through the worker handler; before start() or after releaseHandler()
     * the request is dropped.
     */
    public final void postApplyTier(final ResolutionTier tier, String reason) {
        Handler h = handler;
        if (h != null) {
            h.post(() -> applyTier(PrilaNexSession.this, tier, reason));
        }
    }

    /**
     * Wraps the cached bytes in a new direct buffer each time, so the cached array itself is never
     * handed to the engine.
     */
    public final void resendAudioConfig(String reason) {
        byte[] pcm = audioConfigPacket;
        if (pcm == null) return;

        ByteBuffer buf = ByteBuffer.allocateDirect(pcm.length);
        buf.put(pcm);
        buf.flip();

        boolean res = false;
        PrilaNexEngineNative eng = engine;
        if (eng != null) {
            Intrinsics.checkNotNull(buf);
            res = eng.pushAudioFrame(buf, 0, pcm.length, 3, 0L);
        }

        if (res) {
            CastSummaryReport stat = stats;
            if (stat != null) {
                stat.recordSentBytes(pcm.length, false);
            }
            listener.onStatus("scrcpy-rust | 重发缓存的音频配置包: reason=" + reason + ", size=" + pcm.length);
        } else {
            CastSummaryReport stat = stats;
            if (stat != null) {
                stat.onAudioError("Failed to resend audio config: reason=" + reason);
            }
            listener.onStatus("scrcpy-rust | 音频配置包重发失败: reason=" + reason);
        }
    }

    /**
     * Tells the TV the current video settings. It does nothing until pendingTier is set, and it
     * prefers the live encoder's values over values derived from the tier.
     */
    public final void sendVideoConfig() {
        ResolutionTier tier = pendingTier;
        if (tier == null) return;

        ScreenEncoder.ProducerStatsSnapshot snapshot = null;
        ScreenEncoder sc = stream;
        if (sc != null) {
            snapshot = sc.getStatsSnapshot();
        }

        // The encoder's own fps cap reflects any set_fps_cap command; without an encoder the tier
        // fps capped by the config is used.
        int realFpsCap = snapshot != null ? snapshot.getFpsCap() : Math.min(tier.getFps(), config.getVideoFps());
        
        int bitrateBps;
        ScreenEncoder current = stream;
        if (current != null) {
            bitrateBps = current.getBitrateBps();
        } else {
            bitrateBps = Math.min((int)(tier.getBitrateMbps() * 1024 * 1024), config.getVideoBitrateBps());
        }
        // Divides by 1000, not 1024, so 3000000 bps is reported as 3000 kbps.
        int bitrateKbps = bitrateBps / 1000;

        // Example:
        // "VIDEO_CONFIG|width=1280|height=720|fps=30|targetFps=30|bitrateKbps=3000|playMode=smooth".
        String videoConfig = "VIDEO_CONFIG|width=" + tier.getWidth() 
                     + "|height=" + tier.getHeight() 
                     + "|fps=" + Math.min(tier.getFps(), config.getVideoFps()) 
                     + "|targetFps=" + Math.min(realFpsCap, config.getVideoFps()) 
                     + "|bitrateKbps=" + bitrateKbps 
                     + "|playMode=" + (config.getLowLatencyMode() ? "low_latency" : "smooth");

        PrilaNexEngineNative eng = engine;
        if (eng != null) {
            eng.sendControlMessage(videoConfig);
        }
    }

    /**
     * A second start() is ignored. All setup after callback registration happens on the new worker
     * thread, so this returns quickly.
     */
    public final void start() {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        // Projection stop events arrive on the main looper; stop() only posts the teardown to the
        // worker.
        mediaProjection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
        
        HandlerThread workerThread = new HandlerThread("scrcpy-rust-session");
        workerThread.start();
        this.workerThread = workerThread;
        
        PrilaNexSession session = this;
        Handler handler = new Handler(workerThread.getLooper());
        this.handler = handler;
        handler.post(() -> initSessionOnThread(session));
    }

    public static final void initSessionOnThread(PrilaNexSession session) {
        session.initialize();
    }

    /**
     * Runs on the worker thread. Any throwable here reports a fatal error and stops the session
     * with reason init_failed.
     */
    public final void initialize() {
        try {
            // Raises the worker thread above the default priority, since it also drives encoder
            // rebuilds.
            android.os.Process.setThreadPriority(-4);
            this.listener.onStatus("scrcpy-rust | phase=startup | target=" + this.config.getTargetHost());
            
            String sessionId = this.config.getSessionId();
            // An empty configured id falls back to a generated one based on the current time.
            if (sessionId.length() == 0) {
                sessionId = "rust_cast_" + System.currentTimeMillis();
            }
            String phoneNetwork = this.config.getPhoneNetwork();
            String tvNetwork = this.config.getTvNetwork();
            String encoderType = this.config.getForceSoftwareVideoEncoder() ? "Software Encoder" : "Hardware Encoder";
            boolean enableAudio = this.config.getEnableAudio();
            
            this.stats = new CastSummaryReport(sessionId, phoneNetwork, tvNetwork, encoderType, enableAudio);
            AudioCodec actualCodec = this.config.getAudioCodec().resolve();
            
            PrilaNexEngineNative engine = new PrilaNexEngineNative(
                this.config.getTargetHost(),
                this.config.getVideoPort(),
                this.config.getAudioPort(),
                this.config.getTransportProtocol()
            );
            this.engine = engine;
            engine.setAbrEnabled(this.config.getEnableAbr());
            
            // Control messages are matched by prefix; any message that matches no prefix is
            // ignored.
            PrilaNexEngineNative engineRef = this.engine;
            if (engineRef != null) {
                engineRef.startControlClient(
                    this.config.getControlPort(),
                    new PrilaNexEngineNative.ControlListener() {
                        @Override
                        public void onControlMessage(String message) {
                            Intrinsics.checkNotNullParameter(message, "message");
                            
                            // PING arrives often, so it is kept out of the log.
                            if (!StringsKt.startsWith(message, "PING", false)) {
                                Log.i("RustScrcpySession", "onControlMessage: " + message);
                            }
                            if (StringsKt.startsWith(message, "PING", false)) {
                                // Example: "PING|seq=5" is answered with "PONG|seq=5|pt=" plus the
                                // phone's monotonic time in microseconds.
                                long nowUs = SystemClock.elapsedRealtimeNanos() / 1000L;
                                String pongMsg = StringsKt.replace(message, "PING", "PONG", false) + "|pt=" + nowUs;
                                PrilaNexEngineNative eng = getEngine();
                                if (eng != null) {
                                    eng.sendControlMessage(pongMsg);
                                }
                            } else if (StringsKt.startsWith(message, "HEALTH_REPORT|", false) || StringsKt.startsWith(message, "overloaded=", false)) {
                                CastSummaryReport stat = stats;
                                if (stat != null) {
                                    stat.parseHealthReport(message);
                                }
                                onStatusMessage(PrilaNexSession.this, message);
                                String rttTail = StringsKt.substringAfter(message, "rttMs=", message);
                                String rttStr = StringsKt.substringBefore(rttTail, "|", rttTail);
                                Long rttLong = StringsKt.toLongOrNull(rttStr);
                                long rttMs = rttLong != null ? rttLong.longValue() : 0L;
                                
                                PrilaNexEngineNative eng1 = getEngine();
                                long nativeQueueFull = eng1 != null ? eng1.getQueueFullDropCount() : 0L;
                                
                                PrilaNexEngineNative eng2 = getEngine();
                                long nativeStale = eng2 != null ? eng2.getStaleDropCount() : 0L;
                                
                                CastSummaryReport senderStats = stats;
                                if (senderStats != null) {
                                    PrilaNexEngineNative eng3 = getEngine();
                                    long nativeBytes = eng3 != null ? eng3.getSentVideoBytes() : 0L;
                                    
                                    PrilaNexEngineNative eng4 = getEngine();
                                    long nativeFrames = eng4 != null ? eng4.getSentVideoFrames() : 0L;
                                    
                                    senderStats.updateSenderStats(nativeFrames, nativeQueueFull, nativeStale, nativeBytes, nativeFrames);
                                }
                            } else if (StringsKt.startsWith(message, "REQUEST_KEYFRAME", false)) {
                                listener.onStatus("scrcpy-rust | 收到 TV 端请求关键帧: " + message + "，清空发送队列");
                                PrilaNexEngineNative eng = getEngine();
                                if (eng != null) {
                                    eng.clearVideoQueue();
                                }
                                ScreenEncoder strm = stream;
                                if (strm != null) {
                                    strm.requestKeyFrame("tv_request", true);
                                }
                                onResendAudioConfig(PrilaNexSession.this, "tv_request_keyframe");
                            } else if (StringsKt.startsWith(message, "ABR_ACTION|", false)) {
                                // Payload is a list of key=value pairs separated by '|'
                                String payload = StringsKt.substringAfter(message, "ABR_ACTION|", message);
                                List<String> parts = StringsKt.split(payload, new String[]{"|"}, false, 0);
                                int mapCapacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(parts, 10)), 16);
                                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>(mapCapacity);
                                
                                for (String part : parts) {
                                    List<String> kv = StringsKt.split(part, new String[]{"="}, false, 0);
                                    // A part without exactly one '=' is stored under an empty key,
                                    // so such parts overwrite each other and are never looked up.
                                    Pair<String, String> pair = kv.size() == 2 ? TuplesKt.to(kv.get(0), kv.get(1)) : TuplesKt.to("", "");
                                    params.put(pair.getFirst(), pair.getSecond());
                                }
                                
                                String action = params.get("type");
                                String reason = params.get("reason");
                                if (reason == null) reason = "unknown";
                                final String finalReason = reason;
                                final String finalAction = action;

                                // The command is posted to the worker so encoder changes never
                                // overlap a tier switch.
                                Handler h = getHandler(PrilaNexSession.this);
                                if (h != null) {
                                    h.post(() -> dispatchCommand(PrilaNexSession.this, finalAction, params, finalReason));
                                }
                            } else if (StringsKt.startsWith(message, "ADAPTIVE_LOG|", false)) {
                                String adaptiveMsg = StringsKt.substringAfter(message, "ADAPTIVE_LOG|msg=", message);
                                PrilaNexEngineNative eng = getEngine();
                                if (eng != null) {
                                    eng.sendControlMessage(message);
                                }
                                
                                Handler h = getHandler(PrilaNexSession.this);
                                if (h != null) {
                                    h.post(() -> logAdaptive(PrilaNexSession.this, adaptiveMsg));
                                }
                            }
                        }
                    }
                );
            }
            
            // Announces the starting tier before any video is produced. Here bitrateKbps is the
            // tier megabits × 1024, so 4 Mbps becomes 4096.
            PrilaNexEngineNative engineFinal = this.engine;
            if (engineFinal != null) {
                String helloMsg = "HELLO|role=phone|transport=rust_multi_port|video=" + this.initialTier.getWidth() + 'x' + this.initialTier.getHeight() 
                    + "|fps=" + Math.min(this.initialTier.getFps(), this.config.getVideoFps()) 
                    + "|targetFps=" + Math.min(this.initialTier.getFps(), this.config.getVideoFps()) 
                    + "|bitrateKbps=" + (int) (this.initialTier.getBitrateMbps() * 1024) 
                    + "|audio=" + this.config.getEnableAudio() 
                    + "|audioCodec=" + actualCodec.getName() 
                    + "|playMode=" + (this.config.getLowLatencyMode() ? "low_latency" : "smooth");
                engineFinal.sendControlMessage(helloMsg);
            }
            
            // Already on the worker thread, so the first tier is applied after initialize returns;
            // the encoder does not exist until then.
            postApplyTier(this.initialTier, "initial_tier_no_probe");
            this.listener.onStatus("scrcpy-rust | phase=ready | Rust 引擎接管网络 IO");
        } catch (Throwable initErr) {
            String errMsg = initErr.getMessage();
            if (errMsg == null) errMsg = "Unknown error";
            CastSummaryReport stat = this.stats;
            if (stat != null) {
                stat.onTvError("Initialization failed: " + errMsg);
            }
            this.listener.onFatalError("初始化 scrcpy-rust 会话失败", initErr);
            this.stop("init_failed");
        }
    }

    /**
     * Values are applied on the worker thread; a null argument leaves that setting unchanged.
     */
    public final void updateFlowControl(Integer cmdMaxDim, Boolean cmdStretch, Boolean cmdAudioEnabled) {
        Handler h = handler;
        if (h != null) {
            h.post(() -> applyFlowControl(PrilaNexSession.this, cmdMaxDim, cmdStretch, cmdAudioEnabled));
        }
    }

    /**
     * Only the call that flips running from true to false tears down; later calls, and calls
     * before start(), do nothing.
     */
    public final void stop(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        if (!running.compareAndSet(true, false)) {
            return;
        }
        
        PrilaNexSession session = this;
        Runnable teardown = () -> PrilaNexSession.teardown(session, reason);
        
        Handler h = handler;
        if (h != null) {
            h.post(teardown);
        } else {
            // With no worker handler the teardown runs on the calling thread.
            teardown.run();
        }
    }

    @Override
    public void close() {
        stop("会话关闭");
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * Called from the audio capture's watchdog: it records the error and posts an audio-only
     * rebuild, leaving video untouched.
     */
    public static final Unit onAudioWatchdogTrigger(PrilaNexSession session, ResolutionTier tier, String errorMsg) {
        Intrinsics.checkNotNullParameter(errorMsg, "errorMsg");
        CastSummaryReport stat = session.stats;
        if (stat != null) {
            stat.onAudioError(errorMsg);
        }
        session.listener.onStatus("scrcpy-rust | 触发音频自愈机制，正在重启音频流... (" + errorMsg + ")");
        
        Handler h = session.handler;
        if (h != null) {
            h.post(() -> PrilaNexSession.rebuildEngine(session, tier));
        }
        return Unit.INSTANCE;
    }

    /**
     * Replaces only the audio capture. If the new capture fails to start, the whole session is
     * stopped.
     */
    public static final void rebuildEngine(PrilaNexSession session, ResolutionTier tier) {
        if (!session.running.get()) return;
        try {
            AudioCapture sess = session.engineSession;
            if (sess != null) {
                sess.stop();
            }
        } catch (Throwable ignored) {
        }
        
        // The last applied tier wins over the tier captured when the failing capture was created,
        // so the rebuild uses the current audio bit rate.
        ResolutionTier targetTier = session.pendingTier;
        if (targetTier == null) targetTier = tier;
        
        try {
            AudioCapture sess = session.createEngineSession(targetTier);
            sess.start();
            session.engineSession = sess;
        } catch (Throwable error) {
            session.listener.onFatalError("重启音频流失败: " + error.getMessage(), error);
            session.stop("audio_rebuild_failed");
        }
    }

    public static final SessionListener getListener(PrilaNexSession session) {
        return session.listener;
    }

    public static final AtomicBoolean isRunning(PrilaNexSession session) {
        return session.running;
    }

    public static final Handler getHandler(PrilaNexSession session) {
        return session.handler;
    }

    public static final CastSummaryReport getStats(PrilaNexSession session) {
        return session.stats;
    }

    public static final ScreenEncoder getStream(PrilaNexSession session) {
        return session.stream;
    }

    public static final void onStatusMessage(PrilaNexSession session, String statusMsg) {
        session.checkAudioPlayback(statusMsg);
    }

    public static final void onResendAudioConfig(PrilaNexSession session, String reason) {
        session.resendAudioConfig(reason);
    }

    /**
     * Runs on the worker thread, or inline when no handler existed. The shared fields are nulled
     * first, so callbacks still in flight see no engine or encoder while the old objects are
     * released.
     */
    public static final void teardown(PrilaNexSession session, String reason) {
        CastSummaryReport castStats = session.stats;
        ScreenEncoder streamObj = session.stream;
        AudioCapture sessionObj = session.engineSession;
        PrilaNexEngineNative engineObj = session.engine;
        
        session.stats = null;
        session.stream = null;
        session.engineSession = null;
        session.engine = null;
        session.pendingTier = null;

        if (castStats != null) {
            // The summary is logged before release, while the report still holds this session's
            // figures.
            castStats.logSummary();
        }
        
        // Release order is encoder, then audio, then engine, then projection; each step swallows
        // its own failure so the later steps still run.
        try {
            if (streamObj != null) {
                streamObj.stopEncoder();
            }
        } catch (Throwable ignored) {
        }
        
        try {
            if (sessionObj != null) {
                sessionObj.stop();
            }
        } catch (Throwable ignored) {
        }
        
        try {
            if (engineObj != null) {
                engineObj.release();
            }
        } catch (Throwable ignored) {
        }
        
        session.unregisterProjectionCallback();
        
        // The stopped notice and the handler release are posted to the main thread, because the
        // worker cannot quit its own looper from inside this task.
        new Handler(Looper.getMainLooper()).post(() -> notifyStopped(session, reason));
    }

    public static final void notifyStopped(PrilaNexSession session, String reason) {
        session.releaseHandler();
        session.listener.onStatus("停止 scrcpy-rust 会话: " + reason);
        session.listener.onStopped(reason);
    }

    /**
     * Runs an ABR command from the TV on the worker thread. A missing or non-numeric value, or an
     * unknown action, is ignored.
     */
    public static final void dispatchCommand(PrilaNexSession session, String cmdAction, Map<String, String> commandParams, String reason) {
        if (!session.running.get()) return;
        if (cmdAction == null) return;
        
        // The switch first matches the hash, and equals() then confirms the exact action string.
        switch (cmdAction.hashCode()) {
            case -660373345: // set_fps_cap
                if (cmdAction.equals("set_fps_cap")) {
                    String fpsVal = commandParams.get("fps");
                    if (fpsVal == null) return;
                    Integer fps = StringsKt.toIntOrNull(fpsVal);
                    if (fps == null) return;
                    int fpsInt = fps.intValue();
                    
                    ScreenEncoder strm = session.stream;
                    if (strm != null) {
                        strm.updateFps(fpsInt, reason);
                    }
                    // After an fps or bit-rate change the TV receives the updated VIDEO_CONFIG.
                    updateVideoConfigAsync(session);
                }
                break;
            case -114336624: // set_bitrate
                if (cmdAction.equals("set_bitrate")) {
                    String bpsVal = commandParams.get("bps");
                    if (bpsVal == null) return;
                    Integer bps = StringsKt.toIntOrNull(bpsVal);
                    if (bps == null) return;
                    int bpsInt = bps.intValue();
                    
                    ScreenEncoder strm = session.stream;
                    if (strm != null) {
                        strm.updateBitrate(bpsInt, reason);
                    }
                    updateVideoConfigAsync(session);
                }
                break;
            case 1415560095: // set_tier
                if (cmdAction.equals("set_tier")) {
                    String tierVal = commandParams.get("tier");
                    if (tierVal == null) return;
                    Integer tierIdx = StringsKt.toIntOrNull(tierVal);
                    if (tierIdx == null) return;
                    int tierInt = tierIdx.intValue();
                    
                    // The tier index is the enum ordinal, matching setQualityTier in applyTier; an
                    // index out of range is ignored. Reordering ResolutionTier changes which tier
                    // each index selects.
                    ResolutionTier[] values = ResolutionTier.values();
                    ResolutionTier tier = ArraysKt.getOrNull(values, tierInt);
                    if (tier != null) {
                        session.postApplyTier(tier, "rust_set_tier:" + reason);
                    }
                }
                break;
        }
    }

    public static final void logAdaptive(PrilaNexSession session, String msg) {
        if (!session.running.get()) return;
        getListener(session).onStatus("scrcpy-adaptive | " + msg);
    }

    public static final void updateVideoConfigAsync(PrilaNexSession session) {
        session.sendVideoConfig();
    }

    public static final void setAudioConfigPacket(PrilaNexSession session, byte[] pcm) {
        session.audioConfigPacket = pcm;
    }

    /**
     * Screen push parameters change only when both the size and the stretch flag are given. The
     * audio flag mutes or unmutes the capture without stopping it.
     */
    public static final void applyFlowControl(PrilaNexSession session, Integer cmdMaxDim, Boolean cmdStretch, Boolean cmdAudioEnabled) {
        if (!session.running.get()) return;
        
        if (cmdMaxDim != null && cmdStretch != null) {
            ScreenEncoder strm = session.stream;
            if (strm != null) {
                strm.updateScreenPushParams(cmdMaxDim.intValue(), cmdStretch.booleanValue());
            }
        }
        
        if (cmdAudioEnabled != null) {
            AudioCapture sess = session.engineSession;
            if (sess != null) {
                boolean mute = !cmdAudioEnabled.booleanValue();
                sess.setMuted(mute);
            }
        }
    }

    /**
     * Switches to a tier on the worker thread. The encoder is rebuilt only when the resolution
     * changes, and audio is rebuilt only when its bit rate changes. Any failure is fatal and stops
     * the session.
     */
    public static final void applyTier(PrilaNexSession session, ResolutionTier tier, String reason) {
        if (!session.running.get()) return;
        try {
            ResolutionTier currentTier = session.pendingTier;
            
            // A repeat of the current tier is ignored once an encoder exists; before the first
            // encoder, even the same tier goes ahead.
            if (session.stream != null && currentTier == tier) {
                session.listener.onStatus("scrcpy-rust | 同档位回调已忽略: " + tier + " | reason=" + reason);
                return;
            }
            
            session.listener.onStatus("scrcpy-rust | 应用新画质档位: " + tier.getWidth() + "x" + tier.getHeight() 
                + "@" + tier.getFps() + "fps, " + tier.getBitrateMbps() + "Mbps | reason=" + reason);
            
            PrilaNexEngineNative engine = session.engine;
            if (engine != null) {
                engine.setQualityTier(tier.ordinal());
            }
            
            ScreenEncoder strm = session.stream;
            // Same width and height: only the frame rate is pushed to the live encoder, so there
            // is no encoder restart and no new keyframe gap.
            if (strm != null && currentTier != null && currentTier.getWidth() == tier.getWidth() && currentTier.getHeight() == tier.getHeight()) {
                session.listener.onStatus("scrcpy-rust | 相同分辨率，动态无缝调整: -> " + tier.getFps() + "fps");
                ScreenEncoder streamRef = session.stream;
                if (streamRef != null) {
                    streamRef.updateFps(tier.getFps(), reason);
                }
                
                // pendingTier must be set before sendVideoConfig, which reads it.
                session.pendingTier = tier;
                session.sendVideoConfig();
                
                if (session.config.getEnableAudio() && currentTier.getAudioBitrate() != tier.getAudioBitrate()) {
                    session.listener.onStatus("scrcpy-rust | 音频码率变更: " + currentTier.getAudioBitrate() + " -> " + tier.getAudioBitrate());
                    try {
                        AudioCapture eSession = session.engineSession;
                        if (eSession != null) {
                            eSession.stop();
                        }
                    } catch (Throwable ignored) {
                    }
                    AudioCapture newSess = session.createEngineSession(tier);
                    newSess.start();
                    session.engineSession = newSess;
                }
            } else {
                // A new resolution needs a new encoder, so the old one is stopped first; a failure
                // to stop it is ignored.
                try {
                    ScreenEncoder streamRef = session.stream;
                    if (streamRef != null) {
                        streamRef.stopEncoder();
                    }
                } catch (Throwable ignored) {
                }
                
                session.stream = session.createStream(tier);
                
                // The first apply, when currentTier is null, always starts audio; later applies
                // restart it only when the audio bit rate differs.
                if (session.config.getEnableAudio() && (currentTier == null || currentTier.getAudioBitrate() != tier.getAudioBitrate())) {
                    if (currentTier != null) {
                        session.listener.onStatus("scrcpy-rust | 音频码率变更: " + currentTier.getAudioBitrate() + " -> " + tier.getAudioBitrate());
                    }
                    try {
                        AudioCapture sess = session.engineSession;
                        if (sess != null) {
                            sess.stop();
                        }
                    } catch (Throwable ignored) {
                    }
                    AudioCapture newSess = session.createEngineSession(tier);
                    newSess.start();
                    session.engineSession = newSess;
                }
                
                // Set only after the encoder and audio have been rebuilt, so a failure leaves the
                // previous tier recorded.
                session.pendingTier = tier;
                session.sendVideoConfig();
            }
        } catch (Throwable error) {
            String errorMessage = error.getMessage();
            if (errorMessage == null) errorMessage = "Unknown error";
            
            CastSummaryReport stat = session.stats;
            if (stat != null) {
                stat.onVideoError("Tier apply failed: " + errorMessage);
            }
            
            session.listener.onFatalError("应用画质档位失败: " + error.getMessage(), error);
            session.stop("tier_apply_failed");
        }
    }

    /**
     * Remote tier requests use the same worker queue as local ones.
     */
    public static final void applyTierFromRemote(PrilaNexSession session, ResolutionTier tier, String reason) {
        session.postApplyTier(tier, reason);
    }
}
