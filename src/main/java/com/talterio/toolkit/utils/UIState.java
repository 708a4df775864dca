/*
 * Builds a window's system-bar appearance from a set of flags and colours and pushes it onto an
 * Android Window in one pass. Callers fill a Builder through its chained setters, call build, and
 * then call apply. apply reads the settings through the Builder's static getters, folds them into
 * the decor view's system-UI visibility bits and window flags, and writes the visibility once at
 * the end. The UIState keeps the Builder itself rather than a copy, so changing the Builder's
 * public fields later changes what the next apply call sets.
 */
package com.talterio.toolkit.utils;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * <pre>
 *     desc   : 表示窗体 ui 的可变数据
 * </pre>
 */

public final class UIState {
    public static UIState.Builder builder() {
        return new UIState.Builder();
    }

    /**
     * Starts from the decor view's current visibility bits, so flags that no branch touches keep
     * their existing values. The sections run in a fixed order and later ones can undo earlier
     * ones: with hideStatusBar and statusBarImmersion both true on SDK 28, FULLSCREEN is first set
     * and then cleared by the immersion section. Any Throwable, including one from an API missing
     * on the running SDK, is printed and swallowed, leaving whatever window changes were already
     * made.
     */
    public void apply(Window window) {
        if (window == null) return;

        try {
            View decorView = window.getDecorView();

            int sdkInt = Build.VERSION.SDK_INT;
            int visibility = decorView.getSystemUiVisibility();

            //隐藏状态栏
            if (Builder.getHideStatusBar(builder)) {
                // Below SDK 28, hiding the status bar changes nothing here, not even the flag
                // clearing that the else branch does.
                if (sdkInt >= 28) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Short-edges cutout mode lets the layout with the hidden bar extend into a
                    // display cutout.
                    DisplayCutoutUtils.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                    window.setAttributes(params);

                    visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
            } else {
                visibility &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                visibility &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                visibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            //StatusBar 沉浸
            if (Builder.getStatusBarImmersion(builder)) {
                // LIGHT_STATUS_BAR exists only from SDK 23; clearing it here lets the dark-icon
                // section below decide it afresh.
                if (sdkInt >= 23) {
                    visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }

                visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                visibility &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                visibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;

                // Drawing the bar backgrounds in the window and dropping the translucent flag are
                // what make setStatusBarColor take effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Builder.getStatusBarColor(builder));
            }

            //设置 StatusBarDarkIcon
            if (Builder.getStatusBarDarkIcon(builder)) {
                // Below SDK 23, asking for dark icons has no effect.
                if (sdkInt >= 23) {
                    visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
            } else {
                // Not asking for dark icons re-adds LAYOUT_STABLE, even if the immersion section
                // just cleared it.
                visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }

            //设置 hideNavigationBar
            if (Builder.getHideNavigationBar(builder)) {
                visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                visibility &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            //设置 NavigationBarColor（透明则半透明导航栏，白色则保持不变）
            if (Builder.getNavigationBarColor(builder) == Color.TRANSPARENT) {
                // A transparent colour requests a translucent navigation bar instead of setting a
                // colour, while WHITE, the Builder default, leaves the navigation bar entirely
                // untouched.
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            } else if (Builder.getNavigationBarColor(builder) != Color.WHITE) {
                // Any other value, for example 0xFF000000, is applied as the bar colour with
                // system bar backgrounds enabled.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(Builder.getNavigationBarColor(builder));
            }

            // noinspection deprecation
            decorView.setSystemUiVisibility(visibility);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Mutable holder whose public fields default to no hiding, no immersion, a transparent status
     * bar and a white navigation bar. The setters return this for chaining, and the static getters
     * are what apply reads.
     */
    public static final class Builder {
        public boolean hideStatusBar;
        public boolean statusBarImmersion;
        public int statusBarColor = Color.TRANSPARENT;
        public boolean statusBarDarkIcon;
        public boolean hideNavigationBar;
        /**
         * White works as a sentinel in apply meaning the navigation bar is not changed.
         */
        public int navigationBarColor = Color.WHITE;

        public UIState build() {
            return new UIState(this);
        }

        public static boolean getHideStatusBar(UIState.Builder builder) {
            return builder.hideStatusBar;
        }

        public UIState.Builder hideNavigationBar(boolean hideNavigationBar) {
            this.hideNavigationBar = hideNavigationBar;
            return this;
        }

        public UIState.Builder hideStatusBar(boolean hideStatusBar) {
            this.hideStatusBar = hideStatusBar;
            return this;
        }

        public static boolean getStatusBarImmersion(UIState.Builder builder) {
            return builder.statusBarImmersion;
        }

        public UIState.Builder navigationBarColor(int navigationBarColor) {
            this.navigationBarColor = navigationBarColor;
            return this;
        }

        public static int getStatusBarColor(UIState.Builder builder) {
            return builder.statusBarColor;
        }

        public UIState.Builder statusBarColor(int statusBarColor) {
            this.statusBarColor = statusBarColor;
            return this;
        }

        public static boolean getStatusBarDarkIcon(UIState.Builder builder) {
            return builder.statusBarDarkIcon;
        }

        public UIState.Builder statusBarDarkIcon(boolean statusBarDarkIcon) {
            this.statusBarDarkIcon = statusBarDarkIcon;
            return this;
        }

        public UIState.Builder statusBarImmersion(boolean statusBarImmersion) {
            this.statusBarImmersion = statusBarImmersion;
            return this;
        }

        public static boolean getHideNavigationBar(UIState.Builder builder) {
            return builder.hideNavigationBar;
        }

        public static int getNavigationBarColor(UIState.Builder builder) {
            return builder.navigationBarColor;
        }
    }

    /**
     * Stores the caller's Builder by reference, so the public builder field and the caller share
     * one object.
     */
    private UIState(UIState.Builder builder) {
        this.builder = builder;
    }

    public final UIState.Builder builder;
}
