package com.talterio.toolkit.utils;

import android.annotation.SuppressLint;
import android.app.Application;

/**
 * Holds the Application the toolkit helpers work with. Before init it is found through the
 * framework's current ActivityThread, so helpers also work in Application.onCreate before the
 * initializers run.
 */
public final class Utils {

    private static Application sApp;

    public static void init(Application app) {
        sApp = app;
    }

    public static Application getApp() {
        if (sApp == null) sApp = currentApplication();
        return sApp;
    }

    @SuppressLint("PrivateApi")
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
