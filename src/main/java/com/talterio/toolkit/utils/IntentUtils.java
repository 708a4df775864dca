package com.talterio.toolkit.utils;

import android.content.Intent;

public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * The launcher intent of an installed package, or null when it has no launcher activity.
     */
    public static Intent getLaunchAppIntent(String pkgName) {
        return Utils.getApp().getPackageManager().getLaunchIntentForPackage(pkgName);
    }
}
