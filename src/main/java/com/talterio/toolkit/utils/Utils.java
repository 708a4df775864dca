package com.talterio.toolkit.utils;

import android.annotation.SuppressLint;
import android.app.Application;

/**
 * The Application the toolkit helpers work with: the framework's current one (found through
 * ActivityThread), so helpers also work in Application.onCreate before the initializers run;
 * the one given to init where the framework has none.
 */
public final class Utils {

    private static Application sApp;

    public static void init(Application app) {
        sApp = app;
    }

    public static Application getApp() {
        Application current = currentApplication();
        return current != null ? current : sApp;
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
