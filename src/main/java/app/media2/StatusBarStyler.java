/*
 * Styles an Android Window's status and navigation bars from a Builder's fields. apply reads the
 * decor view's current system UI visibility bits, adjusts them in turn for full screen, status bar
 * tint, light status bar and navigation hiding, sets window flags and colours along the way, and
 * writes the combined bits back in one call at the end. Later steps override bits set by earlier
 * ones, so their order decides the result. Any exception is printed and swallowed.
 */
package app.media2;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class StatusBarStyler {

    public final Builder config;

    public StatusBarStyler(Builder config) {
        this.config = config;
    }

    public static Builder create() {
        return new Builder();
    }

    @SuppressWarnings("deprecation")
    public void apply(Window window) {
        if (window == null) {
            return;
        }

        try {
            View decorView = window.getDecorView();
            int vis = decorView.getSystemUiVisibility();
            // full screen / 全屏
            if (Builder.isFullScreen(config)) {
                // Below API 28 fullScreen changes nothing; only from P on are the short-edges
                // cutout mode and the fullscreen and immersive-sticky bits set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams attr = window.getAttributes();
                    attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(attr);

                    vis |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
            } else {
                // Clearing these bits when fullScreen is off undoes a full-screen state left by an
                // earlier apply.
                vis &= ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            // 染色
            if (Builder.isStatusBarTinted(config)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The light bit is cleared here and set again by the next step only if
                    // lightStatusBar is true.
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }

                // Tinting clears FULLSCREEN after the full-screen step has set it, so with
                // fullScreen and statusBarTinted both true the status bar stays visible while the
                // layout still extends beneath it.
                vis = (vis & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN))
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                // The window's status bar colour only shows with DRAWS_SYSTEM_BAR_BACKGROUNDS set
                // and TRANSLUCENT_STATUS cleared.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Builder.getStatusBarColor(config));
            }

            // 白底黑字（Android6.0+）
            if (Builder.isLightStatusBar(config)) {
                // Below API 23 lightStatusBar has no effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    vis = vis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
            } else {
                // A non-light bar gets LAYOUT_STABLE back after the tint step removed it; a light
                // bar leaves it cleared.
                vis |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }

            // hide navigation / 隐藏底部导航条
            if (Builder.isHideNavigation(config)) {
                vis = vis | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            // navigationBarColor has three cases: 0 (Color.TRANSPARENT) adds the translucent flag,
            // -1 leaves the bar untouched, anything else becomes the bar colour. Opaque white is
            // 0xFFFFFFFF, which as an int is -1, so it falls in the untouched case.
            if (Builder.getNavigationBarColor(config) == 0) {
                // translucent / 沉浸式
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            } else if (Builder.getNavigationBarColor(config) != -1) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(Builder.getNavigationBarColor(config));
            }

            // Only this call applies the visibility bits; the window flags above are already in
            // effect.
            decorView.setSystemUiVisibility(vis);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static final class Builder {

        /**
         * full screen
         */
        public boolean fullScreen;

        /**
         * status bar tint
         */
        public boolean statusBarTinted;

        /**
         * Used only when statusBarTinted is true.
         */
        public int statusBarColor = Color.TRANSPARENT;

        public boolean lightStatusBar;

        public boolean hideNavigation;

        // -1 leaves the navigation bar untouched
        public int navigationBarColor = -1;

        public Builder() {

        }

        /**
         * apply reads the configuration only through these static accessors. fullScreen and
         * hideNavigation are set through the public fields.
         */
        public static boolean isFullScreen(Builder b) {
            return b.fullScreen;
        }

        public static boolean isStatusBarTinted(Builder b) {
            return b.statusBarTinted;
        }

        public static int getStatusBarColor(Builder b) {
            return b.statusBarColor;
        }

        public static boolean isLightStatusBar(Builder b) {
            return b.lightStatusBar;
        }

        public static boolean isHideNavigation(Builder b) {
            return b.hideNavigation;
        }

        public static int getNavigationBarColor(Builder b) {
            return b.navigationBarColor;
        }

        public Builder setStatusBarTinted(boolean statusBarTinted) {
            this.statusBarTinted = statusBarTinted;
            return this;
        }

        public Builder setStatusBarColor(int statusBarColor) {
            this.statusBarColor = statusBarColor;
            return this;
        }

        public Builder setLightStatusBar(boolean lightStatusBar) {
            this.lightStatusBar = lightStatusBar;
            return this;
        }

        public Builder setNavigationBarColor(int navigationBarColor) {
            this.navigationBarColor = navigationBarColor;
            return this;
        }

        /**
         * The styler keeps this builder itself, so later setter calls change what its next apply
         * does.
         */
        public StatusBarStyler build() {
            return new StatusBarStyler(this);
        }
    }
}
