package com.talterio.toolkit.utils;

import android.app.Application;

/**
 * Holds the Application the toolkit helpers work with. App's initializers call init first, so
 * getApp returns null only before that.
 */
public final class Utils {

    private static Application sApp;

    public static void init(Application app) {
        sApp = app;
    }

    public static Application getApp() {
        return sApp;
    }
}
