/*
 * Plays a media3 ExoPlayer stream into a TextureView inside a black FrameLayout used as a Hippy
 * view, and reports player state back as Hippy view events. It also changes the window's
 * orientation, its brightness and the system volume. Property setters store their values and push
 * them to the player. loadMedia resets render state, emits onLoadStart and prepares the item; the
 * player listener then drives the onCanPlay, buffering, progress, ended and error events. A cover
 * view hides the texture until a frame has rendered and fitVideoTransform has succeeded.
 * visibilityToken ties each queued reveal to the cover state it saw. The player is built in the
 * constructor, released on detach, and rebuilt and reloaded with src on reattach.
 */
package preview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.HippyViewEvent;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;

import kotlin.collections.ArraysKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/**
 * 自渲染视频 View。
 * 播放内核：media3 ExoPlayer；渲染到 {@link TextureView}，按视频宽高比做变换。
 *
 * <p>属性 {@code src/paused/autoplay/rate/allowLandscape/screenBrightness} 及系统音量；
 * 事件 {@code onLoadStart/onCanPlay/onBuffering/onProgress/onEnded/onError/onNetSpeed}。</p>
 *
 * <p>本 View 填满父布局，父布局大小改变（{@link #onSizeChanged}）或视频尺寸改变时重新计算
 * TextureView 变换。遮罩盖住首帧渲染前的画面。</p>
 */
public final class VideoView extends FrameLayout implements HippyViewBase {

    public static final Companion Companion = new Companion();

    /**
     * Speeds that setRate snaps to; order matters because a tie keeps the earlier entry.
     */
    public static final float[] playbackRates = new float[]{0.5f, 1.0f, 1.25f, 1.5f, 2.0f};

    public final TextureView textureView;
    /** 遮罩：盖住首帧渲染前的 TextureView；首帧渲染且布局就绪后设为不可见。 */
    public final View coverView;
    /**
     * Main-looper handler that carries the self-reposting progress poller.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null from detach until the next attach; every use copies it to a local and null-checks it.
     */
    public ExoPlayer player;

    public String src;
    public boolean autoplay;
    public float playbackRate = 1.0f;

    public int videoWidth;
    public int videoHeight;
    /**
     * Holds the last result of fitVideoTransform: true only if the view and video sizes were both
     * positive at that call.
     */
    public boolean layoutReady;
    /** 是否已收到首帧渲染回调；每次 loadMedia 由 {@link #reset} 清零。 */
    public boolean firstFrameRendered;
    public boolean paused;
    /**
     * Once setPaused has been called, the paused flag instead of autoplay decides playWhenReady at
     * the first ready state.
     */
    public boolean pausedSet;
    public boolean allowLandscape;
    /**
     * Set by setScreenBrightness so that detach knows to hand brightness back to the system.
     */
    public boolean brightnessOverridden;
    /** 遮罩版本号：每次显示遮罩时 +1，排队中的"撤遮罩"回调凭版本号判断自己是否仍适用。 */
    public int visibilityToken;

    public VideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        textureView = new TextureView(context);
        coverView = new View(context);
        coverView.setBackgroundColor(Color.BLACK);
        addView(textureView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(coverView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Runs after both children exist, because reset writes to textureView and coverView;
        // initPlayer then binds the player to textureView.
        reset();
        initPlayer();
    }

    // region ===== HippyViewBase =====

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        // No dispatcher is stored, since the setter ignores its argument.
        return null;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
        // no-op
    }

    // endregion

    // region ===== 生命周期 =====

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The player is only null here after a detach has released it, so a reattach rebuilds it
        // and reloads the current src.
        if (player == null) {
            initPlayer();
            if (src != null) {
                loadMedia();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Removing the poller is required: it reposts itself every 400 ms even after sendProgress
        // returns early on a null player.
        stopProgressPolling();
        reset();
        if (player != null) {
            player.release();
            player = null;
        }
        Activity activity = findActivity();
        // Portrait is only forced when this view had allowed landscape.
        if (allowLandscape) {
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            allowLandscape = false;
        }
        if (brightnessOverridden && activity != null) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE returns the window to the system brightness setting.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(lp);
            brightnessOverridden = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 布局可能变了 → 先盖回遮罩；fitVideoTransform 拿到视频尺寸后计算等比变换，再按条件撤遮罩。
        showCover();
        layoutReady = fitVideoTransform();
        scheduleCoverHide();
    }

    // endregion

    // region ===== 属性 =====

    public void setSrc(@Nullable String src) {
        // A null, empty or unchanged src is ignored, so setting the same URL again does not
        // restart playback, and clearing it leaves the current media playing.
        if (src == null || src.length() == 0 || src.equals(this.src)) return;
        this.src = src;
        loadMedia();
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        this.pausedSet = true;
        // Applies at once if a player exists; the first ready state after loadMedia applies the
        // flag again through pausedSet.
        if (player != null) {
            player.setPlayWhenReady(!paused);
        }
    }

    public void setRate(float rate) {
        // 取最接近的受支持倍速；距离相同时取靠前的
        Float closest;
        if (playbackRates.length == 0) {
            closest = null;
        } else {
            float best = playbackRates[0];
            int lastIndex = ArraysKt.getLastIndex(playbackRates);
            float bestDiff = Math.abs(best - rate);
            for (int i = 1; i <= lastIndex; i++) {
                float candidate = playbackRates[i];
                float diff = Math.abs(candidate - rate);
                // The strict comparison keeps the earlier rate on a tie: 0.75 is 0.25 from both
                // 0.5 and 1.0, so 0.5 stays. A rate of 1.1 gives diffs 0.6, 0.1, 0.15, 0.4, 0.9,
                // which picks 1.0.
                if (Float.compare(bestDiff, diff) > 0) {
                    best = candidate;
                    bestDiff = diff;
                }
            }
            closest = best;
        }
        // closest is null only if the table is empty, and then 1.0 is used.
        this.playbackRate = closest != null ? closest : 1.0f;
        // The rate is also reapplied at every ready state, which covers a player created after
        // this call.
        applyPlaybackRate();
    }

    public void setAllowLandscape(boolean allow) {
        Activity activity = findActivity();
        if (activity == null) return;
        // SENSOR_LANDSCAPE follows the sensor across both landscape directions. Without an
        // activity, the flag is left unchanged.
        activity.setRequestedOrientation(allow
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.allowLandscape = allow;
    }

    public void setScreenBrightness(float brightness) {
        Activity activity = findActivity();
        if (activity == null) return;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Clamping keeps the value in 0..1, so this setter cannot reach BRIGHTNESS_OVERRIDE_NONE
        // (-1); only detach restores it.
        lp.screenBrightness = RangesKt.coerceIn(brightness, 0f, 1f);
        activity.getWindow().setAttributes(lp);
        brightnessOverridden = true;
    }

    public void setSystemVolume(float volume) {
        AudioManager audioManager = getContext().getSystemService(Context.AUDIO_SERVICE) instanceof AudioManager
                ? (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE) : null;
        if (audioManager == null) return;
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: with a maximum of 15 and a volume of 0.5, 7.5 rounds to 8. Flags 0 means no
        // volume UI is shown.
        int target = MathKt.roundToInt(RangesKt.coerceIn(volume, 0f, 1f) * max);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
    }

    // endregion

    // region ===== 视频加载 =====
    public boolean isPendingCanPlay;
    /**
     * Elapsed-realtime time of the last onNetSpeed event; it limits those events to one per
     * second.
     */
    public long lastNetSpeedTime;
    public final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            switch (playbackState) {
                case 3: { // 就绪
                    setBuffering(false);
                    // The flag is set only by loadMedia, so onCanPlay fires once per load; later
                    // ready states after buffering or seeks skip it.
                    if (isPendingCanPlay) {
                        isPendingCanPlay = false;
                        Player p = player;
                        if (p != null) {
                            // Example: if autoplay is false and setPaused was never called,
                            // playback stays paused; if setPaused(false) was called earlier, it
                            // plays whatever autoplay is.
                            boolean wantsPlay = pausedSet ? !paused : autoplay;
                            p.setPlayWhenReady(wantsPlay);
                        }
                        new HippyViewEvent("onCanPlay").send(VideoView.this, new HippyMap());
                    }
                    applyPlaybackRate();
                    // Runs on every ready state; startProgressPolling removes any queued poller
                    // first, so only one chain runs.
                    startProgressPolling();
                    break;
                }
                case 2: // 缓冲中
                    setBuffering(true);
                    break;
                case 4: // 播放结束
                    // Polling stops only here, at the end, and on detach; the buffering state
                    // leaves it running.
                    stopProgressPolling();
                    new HippyViewEvent("onEnded").send(VideoView.this, new HippyMap());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize size) {
            // The cover goes up before the transform changes, so frames drawn with the old scale
            // stay hidden.
            showCover();//开始设置尺寸
            videoWidth = size.width;
            videoHeight = size.height;
            layoutReady = fitVideoTransform();
            scheduleCoverHide();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // 拼接错误码、消息及底层异常信息。
            Throwable cause = error.getCause();
            // Builds "Name(code): message | cause=Class: causeMessage"; the message part and the
            // cause part are dropped when null.
            String msg = error.getErrorCodeName() + "(" + error.errorCode + ")"
                    + (error.getMessage() != null ? ": " + error.getMessage() : "")
                    + (cause != null ? " | cause=" + cause.getClass().getSimpleName() + ": " + cause.getMessage() : "");
            L.logE("XyVideo onError src=" + src + " " + msg, error);
            HippyMap map = new HippyMap();
            map.pushString("message", msg);
            new HippyViewEvent("onError").send(VideoView.this, map);
        }

        @Override
        public void onRenderedFirstFrame() {
            // 首帧已渲染：更新视频尺寸，按条件撤遮罩。
            firstFrameRendered = true;
            Player p = player;
            if (p != null) {
                VideoSize t = p.getVideoSize();
                if (t != null) {
                    final VideoView self = VideoView.this;
                    int w = t.width, h = t.height;
                    // Zero sizes leave the earlier values, so a size already taken from
                    // onVideoSizeChanged is not wiped out.
                    if (w > 0 && h > 0) {
                        self.videoWidth = w;
                        self.videoHeight = h;
                    }
                }
            }
            // firstFrameRendered is usually first true here, so this is typically the call that
            // can schedule the reveal.
            layoutReady = fitVideoTransform();
            scheduleCoverHide();
        }
    };

    public void loadMedia() {
        String s = src;
        if (s == null) {
            return;
        }
        //加载视频
        reset();
        Player p = player;
        if (p != null) {
            L.logIF("XyVideo loadMedia src=" + s);
            new HippyViewEvent("onLoadStart").send(VideoView.this, new HippyMap());
            // Set before prepare so that the first ready state of this item sends onCanPlay.
            isPendingCanPlay = true;
            p.setMediaItem(MediaItem.fromUri(s));
            p.prepare();
        }
    }

    // endregion

    public void setBuffering(boolean isBuffering) {
        HippyMap map = new HippyMap();
        map.pushBoolean("isBuffering", isBuffering);
        new HippyViewEvent("onBuffering").send(this, map);
    }

    // region ===== 进度事件（每 400ms） =====

    public void sendProgress() {
        Player p = player;
        if (p == null) return;
        // getDuration is not positive while the duration is unknown, and that is reported as 0;
        // 90500 ms becomes 90.5.
        double duration = p.getDuration() > 0 ? p.getDuration() / 1000.0 : 0;
        HippyMap map = new HippyMap();
        map.pushDouble("currentTime", p.getCurrentPosition() / 1000.0);
        map.pushDouble("duration", duration);
        new HippyViewEvent("onProgress").send(this, map);
    }

    public final Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            sendProgress();
            // Reposts itself and runs until removeCallbacks is called with this runnable.
            mainHandler.postDelayed(this, 400);
        }
    };

    public void startProgressPolling() {
        mainHandler.removeCallbacks(progressPoller);
        mainHandler.post(progressPoller);
    }

    public void stopProgressPolling() {
        mainHandler.removeCallbacks(progressPoller);
    }

    //endregion

    // region ===== 内部 =====
    public final AnalyticsListener netSpeedListener =    new AnalyticsListener() {
        @Override
        public void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int bitrate, long downloadBytes, long bytesPerSecond) {
            long now = SystemClock.elapsedRealtime();
            // Example: after an event at time t, an estimate at t+400 ms is dropped and one at
            // t+1100 ms is sent.
            if (now - lastNetSpeedTime < 1000) return;
            lastNetSpeedTime = now;
            HippyMap map = new HippyMap();
            // Integer division truncates, so 1999 bytes per second reports 1.
            map.pushLong("kbps", bytesPerSecond / 1000);
            new HippyViewEvent("onNetSpeed").send(VideoView.this, map);
        }
    };

    @SuppressWarnings("deprecation")
    public void initPlayer() {
        // Guard against a second build: both the constructor and onAttachedToWindow call this.
        if (player != null) {
            return;
        }
        // Cross-protocol redirects let http and https redirect to each other, with a 15 s connect
        // timeout and a 20 s read timeout. DefaultDataSource uses this factory for http(s) URIs
        // and handles other schemes itself.
        DefaultHttpDataSource.Factory b = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(getContext(), b);
        DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        ExoPlayer p = new ExoPlayer.Builder(getContext()).setMediaSourceFactory(sourceFactory).build();
        // The player only draws into the view; scaling comes separately from fitVideoTransform.
        p.setVideoTextureView(textureView);
        p.addListener(playerListener);
        p.addAnalyticsListener(netSpeedListener);
        player = p;
    }

    public void reset() {
        videoWidth = 0;
        videoHeight = 0;
        layoutReady = false;
        firstFrameRendered = false;
        // The identity matrix drops any scale left from the previous video.
        textureView.setTransform(new Matrix());
        showCover();
    }

    public void seekTo(double seconds) {
        Player p = player;
        if (p != null) {
            // Seconds become truncated milliseconds: 1.9999 s seeks to 1999 ms.
            p.seekTo((long) (seconds * 1000));
        }
    }

    public void applyPlaybackRate() {
        Player p = player;
        if (p != null) {
            p.setPlaybackParameters(new PlaybackParameters(playbackRate));
        }
    }

    /**
     * 等比适配变换：按 videoWidth/videoHeight 的宽高比缩小 TextureView 的一个轴，
     * 使画面完整显示在本 View 内并居中。依赖视频尺寸与当前 View 尺寸，未就绪返回 false。
     */
    public boolean fitVideoTransform() {
        // Example: a 1080x1920 view has a ratio of 0.5625 and a 1920x1080 video has 1.778. The
        // video is wider, so scaleY is 0.316 and the picture is about 607 px tall, centred
        // vertically.
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return false;
        }
        float viewRatio = viewWidth / (float) viewHeight;
        float videoRatio = videoWidth / (float) videoHeight;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        // 视频更宽则压缩纵向，否则压缩横向；以 View 中心为缩放原点。
        if (videoRatio >= viewRatio) {
            scaleY = viewRatio / videoRatio;
        } else {
            scaleX = videoRatio / viewRatio;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, viewWidth / 2.0f, viewHeight / 2.0f);
        textureView.setTransform(matrix);
        return true;
    }

    /** 盖住 TextureView，并使排队中的"撤遮罩"回调作废。 */
    public void showCover() {
        // Each increment makes the tokens captured by earlier scheduleCoverHide calls stale.
        visibilityToken++;
        coverView.setVisibility(View.VISIBLE);
    }

    public boolean isCoverTokenCurrent(int token) {
        // A reset, a detach or a size change between the queued frames also cancels the reveal,
        // not only a new token.
        return token == visibilityToken && layoutReady && firstFrameRendered && isAttachedToWindow();
    }

    /**
     * 揭幕：经两次 postOnAnimation（各等一帧）并每次确认版本号仍有效后，将遮罩设为不可见。
     */
    public void scheduleCoverHide() {
        // If not ready, the cover stays up until a later size or first-frame callback calls this
        // again with both flags true.
        if (!layoutReady || !firstFrameRendered) return;
        final int token = visibilityToken;
        coverView.postOnAnimation(() -> {
            if (isCoverTokenCurrent(token)) {
                // The token and the flags are checked again after each frame, because showCover or
                // reset can run in between.
                coverView.postOnAnimation(() -> {
                    if (isCoverTokenCurrent(token)) {
                        coverView.setVisibility(INVISIBLE);
                    }
                });
            }
        });
    }

    public @Nullable Activity findActivity() {
        Context context = getContext();
        // Unwraps base contexts until an Activity turns up; it returns null once the chain reaches
        // a context that is not a ContextWrapper.
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static final class Companion {
    }
    // endregion
}
