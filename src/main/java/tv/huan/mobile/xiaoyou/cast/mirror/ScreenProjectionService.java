/*
 * Runs screen mirroring as a foreground LifecycleService: onCreate posts the notification and
 * marks the service running, and clients reach it through the MirrorServiceBinder returned by
 * onBind. startProjection creates the MirrorStreamController on first use, starts it with a
 * MediaProjection callback and connects it to the capturer as the renderer. startStream,
 * updateStreamParams and getStreamInfo then act on that controller, and they fail with code -1002
 * when no controller exists. stopStream detaches and stops the controller and then stops the
 * service. Preview surfaces are registered with the PreviewSurfaceController independently of the
 * stream.
 */
package tv.huan.mobile.xiaoyou.cast.mirror;

import app.mirror.MirrorServiceBinder;
import app.mirror.PreviewSurfaceController;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.Surface;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;

import com.talterio.toolkit.utils.PermissionUtils;
import com.talterio.toolkit.utils.log.L;

import app.media2.ErrorCodeException;

import tv.huan.mobile.xiaoyou.cast.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ScreenProjectionService extends LifecycleService {

    public static final Companion Companion = new Companion(null);

    /**
     * onCreate and onDestroy write this flag on the main thread, and waitForRunning polls it from
     * other threads, hence volatile.
     */
    public static volatile boolean running;

    public final String channelId = "screen_capture_channel";

    /**
     * Null until startProjection and again after stopStream; each stream operation checks it
     * first.
     */
    public MirrorStreamController stream;

    public final MirrorServiceBinder binder = new MirrorServiceBinder(this);

    public final PreviewSurfaceController capturer = new PreviewSurfaceController();

    public static final boolean isRunning() {
        return running;
    }

    public static final boolean waitForRunning(long timeoutMs) {
        return Companion.waitForRunning(timeoutMs);
    }

    /**
     * On API 26 and above a channel must exist before the notification is shown, so it is created
     * here first with importance 1, the lowest level.
     */
    public final Notification createNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(this.channelId, getString(R.string.capture_channel_name), 1));
            }
        }
        Notification notification = new NotificationCompat.Builder(this, this.channelId).setContentTitle(getString(R.string.capture_notification_title)).setContentText(getString(R.string.capture_notification_text)).setSmallIcon(R.mipmap.notification_icon).build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        return notification;
    }

    /**
     * Returns the controller's state code, or -2 when no stream exists or the controller reports
     * null.
     */
    public final int getStreamStatus() {
        Integer num;
        MirrorStreamController mirrorStreamController = this.stream;
        if (mirrorStreamController != null) {
            num = mirrorStreamController.getStreamStateCode();
        } else {
            num = null;
        }
        return num == null ? -2 : num.intValue();
    }

    public final Bundle getStreamInfo() {
        MirrorStreamController mirrorStreamController = this.stream;
        if (mirrorStreamController != null) {
            return mirrorStreamController.buildParameterSets();
        }
        throw new ErrorCodeException(-1002, "no pushing");
    }

    public final void updateSurface(Surface surface, int width, int height) {
        Intrinsics.checkNotNullParameter(surface, "surface");
        this.capturer.registerSurface(surface, width, height);
    }

    public final void startForegroundNotification() {
        int serviceType;
        // Foreground service type 32 is media projection alone. From API 30 with RECORD_AUDIO
        // granted it becomes 161, which is media projection plus microphone (128) and data sync
        // (1). Below API 29 no type argument is passed.
        if (Build.VERSION.SDK_INT >= 29) {
            if (Build.VERSION.SDK_INT < 30 || !PermissionUtils.isGranted("android.permission.RECORD_AUDIO")) {
                serviceType = 32;
            } else {
                serviceType = 161;
                L.logD("startNotification: add microphone and dataSync service types");
            }
            startForeground(1001, createNotification(), serviceType);
        } else {
            startForeground(1001, createNotification());
        }
        // Set only after startForeground returns, so waitForRunning succeeds only once the service
        // is already in the foreground.
        running = true;
    }

    /**
     * Requires a controller from an earlier startProjection. It starts the pending stream with the
     * given params and then reconnects the controller to the capturer.
     */
    public final void startStream(Bundle params) throws InterruptedException {
        Intrinsics.checkNotNullParameter(params, "params");
        MirrorStreamController mirrorStreamController = this.stream;
        if (mirrorStreamController != null) {
            mirrorStreamController.startPendingStream(true, params);
            this.capturer.setRenderer(this.stream);
        } else {
            throw new ErrorCodeException(-1002, "no pushing");
        }
    }

    public final void startProjection(Bundle params) throws InterruptedException {
        Intrinsics.checkNotNullParameter(params, "params");
        if (this.stream == null) {
            L.logD("create MediaProjectionStream");
            this.stream = new MirrorStreamController(this);
        }

        // The result_receiver entry is optional; when it is absent, the callback below only logs,
        // and a stop still ends the stream.
        ResultReceiver resultReceiver;
        if (Build.VERSION.SDK_INT >= 33) {
            resultReceiver = params.getParcelable("result_receiver", ResultReceiver.class);
        } else {
            resultReceiver = (ResultReceiver) params.getParcelable("result_receiver");
        }

        ResultReceiver captured = resultReceiver;
        MirrorStreamController mirrorStreamController = this.stream;
        if (mirrorStreamController != null) {
            // The receiver gets code 2 with an isVisible boolean when visibility changes. When the
            // projection stops, it gets code 1 with no data, sent after stopStream has run.
            mirrorStreamController.startStream(params, new MediaProjection.Callback() {
                public void onCapturedContentResize(int width, int height) {
                    L.logI("capture content resize " + width + " x " + height);
                }

                public void onCapturedContentVisibilityChanged(boolean isVisible) {
                    L.logI("capture content visibility change " + isVisible);
                    ResultReceiver target = captured;
                    if (target != null) {
                        Bundle args = new Bundle();
                        args.putBoolean("isVisible", isVisible);
                        target.send(2, args);
                    }
                }

                public void onStop() {
                    L.logD("projection callback");
                    ScreenProjectionService.this.stopStream();
                    ResultReceiver target = captured;
                    if (target != null) {
                        target.send(1, null);
                    }
                }
            });
        }
        this.capturer.setRenderer(this.stream);
    }

    /**
     * The field is cleared before stopping, so a second call, such as one from the projection
     * onStop callback, only detaches the renderer again and does not call stopSelf a second time.
     */
    public final void stopStream() {
        this.capturer.setRenderer(null);
        MirrorStreamController mirrorStreamController = this.stream;
        this.stream = null;

        if (mirrorStreamController != null) {
            L.logD("stopPushing");
            mirrorStreamController.stopStream();
            stopSelf();
        }
    }

    public final void removeSurface(Surface surface) {
        Intrinsics.checkNotNullParameter(surface, "surface");
        this.capturer.unregisterSurface(surface);
    }

    public final void updateStreamParams(Bundle params) {
        Intrinsics.checkNotNullParameter(params, "params");
        MirrorStreamController mirrorStreamController = this.stream;
        if (mirrorStreamController != null) {
            mirrorStreamController.updateParams(params);
        } else {
            throw new ErrorCodeException(-1002, "no pushing");
        }
    }

    public IBinder onBind(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        L.logD("onBind");
        // LifecycleService needs this super call to dispatch its lifecycle events; every client
        // gets the same binder instance.
        super.onBind(intent);
        return this.binder;
    }

    public void onCreate() {
        super.onCreate();
        L.logD("ScreenProjectionService onCreate");
        startForegroundNotification();
    }

    public void onDestroy() {
        running = false;
        // running is cleared before teardown, so isRunning already reports false while the
        // capturer is cleared.
        this.capturer.clear();
        super.onDestroy();
        L.logDF("service exit");
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        L.logD("onStartCommand: " + intent);
        // START_STICKY: after being killed, the system may recreate the service and call this
        // with a null intent.
        return START_STICKY;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        public final boolean isServiceRunning() {
            return ScreenProjectionService.isRunning();
        }

        /**
         * Polls isRunning every 50 ms until it is true or timeoutMs has passed, then returns the
         * flag. For example, if the service is already up it returns true at once, and with a
         * timeout of 0 or less it checks only once. An interrupt ends the wait early and returns
         * the current flag.
         */
        public final boolean waitForRunning(long timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            while (!isServiceRunning() && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    return isServiceRunning();
                }
            }
            return isServiceRunning();
        }
    }
}
