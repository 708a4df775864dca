/*
 * Writes a caller-chosen display cutout mode into the given WindowManager.LayoutParams, mutating
 * that object in place without validating the value.
 */
package com.talterio.toolkit.utils;

import android.view.WindowManager;

public final class DisplayCutoutUtils {

    /**
     * 设置layoutInDisplayCutoutMode
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp,
                                                    int layoutInDisplayCutoutMode) {
        lp.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
