/*
 * Keeps the app in the foreground with an ongoing, low-importance notification while direct
 * streaming runs, and runs a one-shot callback once foreground status is held. Callers go through
 * Companion. startRequest stores the callback in the shared static pendingCallback and then starts
 * the service. onCreate and each non-stop onStartCommand call startProjectionForeground, which
 * creates the channel, builds the notification, enters the foreground and then invokes and clears
 * the callback. stopRequest sends the stop action, which removes the notification and stops the
 * service.
 */
package tv.huan.mobile.xiaoyou.cast.mirror.direct;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import tv.huan.mobile.xiaoyou.cast.R;

public final class DirectStreamingForegroundService extends Service {
    private static final String TAG = "DirectStreamingFGS";
    private static final int NOTIFICATION_ID = 1201;

    /**
     * Shared between the service and the launcher. It is set before the start intent goes out and
     * consumed by startProjectionForeground, so a later start without a new callback runs nothing.
     */
    public static Function0<Unit> pendingCallback;
    public static final ServiceLauncher Companion = new ServiceLauncher();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        startProjectionForeground();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand action=" + (intent != null ? intent.getAction() : null));
        // The action is read null-safely, so a null intent, as delivered when a sticky service is
        // recreated, takes the start path instead of stopping.
        if ("direct_streaming_stop".equals(intent != null ? intent.getAction() : null)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        startProjectionForeground();
        // START_STICKY asks the system to recreate the service if it is killed. The stop branch
        // returns START_NOT_STICKY so that a requested stop is not undone by a restart.
        return START_STICKY;
    }

    public final void startProjectionForeground() {
        Log.i(TAG, "startProjectionForeground");
        // The channel must exist before the notification is posted on API 26 and later. Creating a
        // channel with an existing id does not add a second one, so this can run on every call.
        createNotificationChannel();
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // data sync | media projection | microphone
            startForeground(NOTIFICATION_ID, notification, 161);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // The callback runs only after startForeground, so dependent work starts once the service
        // is foreground. Copying it to a local and nulling the field afterwards means each stored
        // callback fires at most once.
        Function0<Unit> callback = pendingCallback;
        if (callback != null) {
            callback.invoke();
        }
        pendingCallback = null;
    }

    public final Notification buildNotification() {
        // An application icon id of 0 means none is declared, and the platform play icon is used
        // instead.
        int smallIcon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_media_play;
        return new NotificationCompat.Builder(this, "direct_streaming_capture_channel")
            .setContentTitle(getString(R.string.notification_title_projecting))
            .setContentText(getString(R.string.notification_text_projecting))
            .setSmallIcon(smallIcon)
            .setOngoing(true)
            .build();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (O), and older versions post the
        // notification without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
            "direct_streaming_capture_channel",
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        );
        manager.createNotificationChannel(channel);
    }

    public static final class ServiceLauncher {
        public ServiceLauncher() {}

        public final void setPendingCallback(Function0<Unit> callback) {
            pendingCallback = callback;
        }

        /**
         * The callback is stored before the intent is sent, so it is already in place whenever
         * onCreate runs.
         */
        public final void startRequest(Context context, Function0<Unit> callback) {
            Log.i(TAG, "start foreground service request");
            setPendingCallback(callback);
            Intent intent = new Intent(context, DirectStreamingForegroundService.class);
            intent.setAction("direct_streaming_start");
            ContextCompat.startForegroundService(context, intent);
        }

        public final void stopRequest(Context context) {
            Log.i(TAG, "stop foreground service request");
            Intent intent = new Intent(context, DirectStreamingForegroundService.class);
            intent.setAction("direct_streaming_stop");
            // The intent is delivered to onStartCommand, whose stop branch removes the
            // notification and ends the service.
            context.startService(intent);
        }
    }
}
