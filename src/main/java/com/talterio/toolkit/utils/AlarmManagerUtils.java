/*
 * Builds and schedules one-shot RTC_WAKEUP alarms that either start a service or send a broadcast.
 * A factory method wraps an explicit Intent for the target class in an AlarmInfo and sets its
 * mode. Callers then chain setters for action, extras, request code and trigger time, and finish
 * with register or unRegister. Both of those first turn the mode into a PendingIntent, so the
 * Intent and request code must be set before that call.
 */
package com.talterio.toolkit.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talterio.toolkit.utils.log.SLog;

import java.text.SimpleDateFormat;

/**
 * Alarm调度类
 */
@SuppressWarnings("unused")
public class AlarmManagerUtils {


    public static class AlarmInfo {
        /**
         * 1 selects a broadcast PendingIntent and 0 a service one. Any other value builds none and
         * leaves pendingIntent as it was, which is null on a fresh object.
         */
        public int mode;
        public PendingIntent pendingIntent;
        /**
         * Wall-clock trigger time in milliseconds since the epoch, as RTC_WAKEUP expects.
         */
        public long time;
        /**
         * When this is 0, a fixed per-mode code is used instead as the PendingIntent is built.
         */
        public int requestCode;
        public Context context;
        public Intent intent;

        public AlarmInfo(Context context, Class<?> receiver) {
            this.context = context;
            intent = new Intent(this.context, receiver);
            // The factory methods add this flag again, which changes nothing.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        public AlarmInfo addFlags(int flag) {
            intent.addFlags(flag);
            return this;
        }

        public AlarmInfo setAction(String action) {
            intent.setAction(action);
            return this;
        }

        public AlarmInfo putExtra(String name, String value) {
            intent.putExtra(name, value);
            return this;
        }

        public AlarmInfo putExtra(String name, int value) {
            intent.putExtra(name, value);
            return this;
        }

        public AlarmInfo putExtra(String name, boolean value) {
            intent.putExtra(name, value);
            return this;
        }

        public AlarmInfo putExtra(String name, Parcelable value) {
            intent.putExtra(name, value);
            return this;
        }

        public AlarmInfo setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AlarmInfo setTime(long time) {
            this.time = time;
            return this;
        }

        public static AlarmInfo withMode(AlarmInfo alarmInfo, int mode) {
            return alarmInfo.setMode(mode);
        }

        public final AlarmInfo setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public final AlarmInfo buildBroadcastPendingIntent() {
            // A request code of 0 becomes 0x101 here and 0x100 for services. FLAG_UPDATE_CURRENT
            // replaces the extras of a matching existing PendingIntent, while the service variant
            // passes only FLAG_IMMUTABLE and keeps them.
            pendingIntent = PendingIntent.getBroadcast(this.context, requestCode == 0 ? 0x101 : requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            return this;
        }

        public final AlarmInfo buildServicePendingIntent() {
            pendingIntent = PendingIntent.getService(this.context, requestCode == 0 ? 0x100 : requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
            return this;
        }

        /**
         * The mode must be set first; with an unknown mode, pendingIntent keeps its previous
         * value.
         */
        public final void buildPendingIntent() {
            switch (mode) {
                case 1: // broadcast
                    buildBroadcastPendingIntent();
                    break;
                case 0: // service
                    buildServicePendingIntent();
                    break;
                default:
                    break;
            }

        }

        @SuppressLint("SimpleDateFormat")
        public void register() {
            // The PendingIntent is rebuilt on every call, so setters used before register take
            // effect. An earlier alarm with the same request code and a filter-equal Intent
            // (extras are ignored) is matched, so cancel drops it before the new one is set.
            buildPendingIntent();
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.cancel(pendingIntent);
            // set is inexact on newer Android versions, so the system may delay delivery.
            manager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            // The date is only formatted when debug logging is on.
            if (SLog.DEBUG) {
                SLog.logD("\u6ce8\u518c\u5b9a\u65f6\u5668\u6210\u529f \u65f6\u95f4:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
            }
        }

        public void unRegister() {
            // Cancelling only hits the registered alarm if this AlarmInfo has the same mode,
            // request code, action and target class as when it was registered.
            buildPendingIntent();
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.cancel(pendingIntent);
            SLog.logD("\u53d6\u6d88\u5b9a\u65f6\u542f\u52a8");
        }
    }

    /**
     * Throws ClassNotFoundException when the fully qualified name cannot be loaded.
     */
    public static AlarmInfo obtainServiceAlarm(Context context, String serviceName) throws ClassNotFoundException {
        return obtainServiceAlarm(context, Class.forName(serviceName));
    }

    public static AlarmInfo obtainServiceAlarm(Context context, Class<?> service) {
        AlarmInfo info = new AlarmInfo(context, service);
        info.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        AlarmInfo.withMode(info, 0);
        return info;
    }

    public static AlarmInfo obtainBroadcastAlarm(Context context, Class<?> receiver) {
        AlarmInfo info = new AlarmInfo(context, receiver);
        info.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        AlarmInfo.withMode(info, 1);
        return info;
    }


}
