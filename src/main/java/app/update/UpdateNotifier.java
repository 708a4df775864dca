/*
 * Shows download and status notifications for the update on the apk_update channel, which the
 * constructor creates on API 26 and above. Progress, status and cancel all use notification id
 * 2102, so each new notification replaces the previous one and cancelNotification clears whichever
 * is showing. showProgress and createForegroundInfo share buildProgressNotification, which turns
 * byte counts into a percentage through UpdatePolicy.percentOf. The methods that post or cancel do
 * nothing when the system returns no NotificationManager.
 */
package app.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;


import tv.huan.mobile.xiaoyou.cast.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateNotifier {

    public static final Companion Companion = new Companion(null);

    public final Context context;
    public final android.app.NotificationManager notificationManager;

    public UpdateNotifier(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // Keeps the application context rather than the caller's context.
        this.context = context.getApplicationContext();
        this.notificationManager = this.context.getSystemService(android.app.NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26 && this.notificationManager != null) {
            this.notificationManager.createNotificationChannel(new android.app.NotificationChannel("apk_update", this.context.getString( R.string.apk_update_channel_name), 2));
        }
    }

    public final void cancelNotification() {
        android.app.NotificationManager notificationManager = this.notificationManager;
        if (notificationManager != null) {
            notificationManager.cancel(2102);
        }
    }

    public final PendingIntent buildLaunchIntent() {
        PendingIntent activity;
        android.content.Intent launchIntentForPackage = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
        // Returns null when the package has no launch intent, and the notifications then carry no
        // tap action.
        return (launchIntentForPackage == null || (activity = PendingIntent.getActivity(this.context, 0, launchIntentForPackage, 201326592)) == null) ? null : activity;
    }

    public final androidx.work.ForegroundInfo createForegroundInfo(long downloadedBytes, long totalBytes) {
        Notification impl = buildProgressNotification(downloadedBytes, totalBytes);
        // From API 29 the three-argument ForegroundInfo constructor also passes a foreground
        // service type; older versions use the two-argument form.
        return Build.VERSION.SDK_INT >= 29 ? new androidx.work.ForegroundInfo(2102, impl, 1) : new androidx.work.ForegroundInfo(2102, impl);
    }

    public final Notification buildProgressNotification(long downloadedBytes, long totalBytes) {
        UpdatePolicy impl = UpdatePolicy.INSTANCE;
        Integer percentOf = impl.percentOf(downloadedBytes, totalBytes);
        boolean hasProgress = percentOf != null;
        // Without a positive total, percentOf gives null, so the bar becomes indeterminate and the
        // pending text shows. Otherwise the percentage fills both bar and text, e.g. 25 for 512 of
        // 2048 bytes.
        int intValue = percentOf != null ? percentOf.intValue() : 0;
        // Ongoing keeps the notification from being swiped away, and only-alert-once keeps
        // repeated showProgress calls from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "apk_update")
            .setSmallIcon(R.mipmap.app_icon)
            .setContentTitle(this.context.getString( R.string.apk_update_downloading_title))
            .setContentText(hasProgress ? this.context.getString( R.string.apk_update_download_progress, Integer.valueOf(intValue)) : this.context.getString( R.string.apk_update_download_pending))
            .setContentIntent(buildLaunchIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, intValue, !hasProgress);
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        return notification;
    }

    public final void showStatusNotification() {
        android.app.NotificationManager notificationManager = this.notificationManager;
        if (notificationManager != null) {
            // Unlike the progress notification, this one is not ongoing and clears itself when
            // tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "apk_update")
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(this.context.getString( R.string.apk_update_status_title))
                .setContentText(this.context.getString( R.string.apk_update_status_text))
                .setContentIntent(buildLaunchIntent())
                .setAutoCancel(true);
            notificationManager.notify(2102, builder.build());
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    public final void showProgress(long downloadedBytes, long totalBytes) {
        android.app.NotificationManager notificationManager = this.notificationManager;
        if (notificationManager != null) {
            notificationManager.notify(2102, buildProgressNotification(downloadedBytes, totalBytes));
        }
    }

}
