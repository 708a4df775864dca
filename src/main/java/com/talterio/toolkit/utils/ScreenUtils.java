package com.talterio.toolkit.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Full width of the default display in pixels, system bars included.
     */
    public static int getScreenWidth() {
        return getRealSize().x;
    }

    /**
     * Full height of the default display in pixels, system bars included.
     */
    public static int getScreenHeight() {
        return getRealSize().y;
    }

    /**
     * Density of the display in dots per inch.
     */
    public static int getScreenDensityDpi() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    private static Point getRealSize() {
        WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        if (wm != null) {
            wm.getDefaultDisplay().getRealSize(point);
        }
        return point;
    }
}
