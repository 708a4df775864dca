package com.talterio.toolkit.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * App-level helpers of the toolkit.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Finishes every task of this app and ends the process.
     */
    public static void exitApp() {
        Context app = Utils.getApp();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            for (ActivityManager.AppTask task : tasks) {
                task.finishAndRemoveTask();
            }
        }
        System.exit(0);
    }
}
