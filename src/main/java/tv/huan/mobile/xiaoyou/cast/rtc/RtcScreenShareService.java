/*
 * Runs a foreground service that keeps screen sharing alive and shows an ongoing notification
 * while it runs. Callers go through the static ServiceController: each startService call adds one
 * to a shared reference count and starts the service, and each stopService call removes one. The
 * service is stopped only when the count reaches zero. onCreate promotes the service to the
 * foreground and then sets the running flag, which waitUntilRunning polls.
 */
package tv.huan.mobile.xiaoyou.cast.rtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

import tv.huan.mobile.xiaoyou.cast.R;

import kotlin.jvm.internal.Intrinsics;

public final class RtcScreenShareService extends Service {

    public static final ServiceController controller = new ServiceController();

    /**
     * Volatile so that threads polling in waitUntilRunning see the value written in onCreate and
     * onDestroy.
     */
    public static volatile boolean running;

    // Number of callers that requested the service; it stops when this drops to zero
    public static final AtomicInteger refCount = new AtomicInteger(0);

    public static final AtomicInteger getRefCount() {
        return refCount;
    }

    public static final boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final static class ServiceController {

        public final boolean isRunning() {
            return RtcScreenShareService.isRunning();
        }

        public final boolean waitUntilRunning(long timeoutMs) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            // Checks every 50 ms. For example, a 500 ms timeout gives about ten checks. An
            // interrupt ends the wait early, and the result is whatever the flag holds at that
            // point.
            while (!isRunning() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
            return isRunning();
        }

        public final void startService(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Each start must be matched by one stopService call for the service to end.
            getRefCount().incrementAndGet();
            Intent intent = new Intent(context, RtcScreenShareService.class);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

        public final void stopService(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // With two starts the count is 2: the first stop leaves 1 and the service keeps
            // running, and the second reaches 0 and stops it. Extra stops would push the count
            // below zero; resetting it to 0 means the next start counts from 1 again.
            if (getRefCount().decrementAndGet() <= 0) {
                getRefCount().set(0);
                context.stopService(new Intent(context, RtcScreenShareService.class));
            }
        }
    }
    /**
     * On API 26 and above, the channel is created before the builder uses its ID. IMPORTANCE_MIN
     * keeps the notification as unobtrusive as possible.
     */
    public final Notification buildNotification() {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(
                    new NotificationChannel(
                        "rtc_screen_share_channel",
                        "屏幕共享",
                        NotificationManager.IMPORTANCE_MIN
                    )
                );
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "rtc_screen_share_channel");
        notificationBuilder.setContentTitle("屏幕共享中");
        notificationBuilder.setContentText("正在通过 P2P 共享屏幕");
        notificationBuilder.setSmallIcon(R.mipmap.notification_icon);
        Notification notification = notificationBuilder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");

        return notification;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            // Uses the media-projection foreground type on API 29 and above. running is set only
            // after the service is in the foreground.
            startForeground(1002, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1002, buildNotification());
        }
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service if it kills it.
        return START_NOT_STICKY;
    }
}
