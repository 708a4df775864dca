package tv.huan.mobile.xiaoyou.cast.component;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;

/**
 * Hippy ViewController for XySvgImage component
 * Bridges SVG display functionality between JavaScript and native Android
 * <p>
 * Supports:
 * - src: SVG source
 * - tintColor: Color tint to apply to SVG
 * - vectorMode: vector rendering mode
 */
@HippyController(name = "XySvgImage")
public class XySvgImageViewController extends HippyViewController<XySvgImageViewController.HippySvgImageView> {

    /**
     * Creates the wrapper subclass rather than a plain XySvgImageView, because this controller's
     * view type must implement HippyViewBase.
     */
    @Override
    public View createViewImpl(Context context) {
        return new HippySvgImageView(context);
    }

    /**
     * Set SVG source from JavaScript
     * @param view The XySvgImageView instance
     * @param src SVG source
     */
    @HippyControllerProps(name = "src", defaultType = HippyControllerProps.STRING)
    public void setSrc(HippySvgImageView view, String src) {
        // A null src leaves the image already loaded in place instead of clearing it.
        if (src != null) {
            view.loadSource(src);
        }
    }

    /**
     * Set tint color from JavaScript
     * @param view The XySvgImageView instance
     * @param tintColor Color string (hex format like "#FF5C6B48" or color name)
     */
    @HippyControllerProps(name = "tintColor", defaultType = HippyControllerProps.STRING)
    public void setTintColor(HippySvgImageView view, String tintColor) {
        L.logI("XySvgImageViewController setTintColor called with value: " + tintColor);
        // Null, empty and unparsable values all end in clearTint, so JS can remove a tint by
        // sending an empty string.
        if (tintColor != null && !tintColor.isEmpty()) {
            try {
                // Parse color based on format
                int color;
                if (tintColor.startsWith("#")) {
                    color = android.graphics.Color.parseColor(tintColor);
                } else if (tintColor.startsWith("rgb")) {
                    color = android.graphics.Color.parseColor(tintColor);
                } else {
                    // Try to parse as color name
                    color = android.graphics.Color.parseColor(tintColor);
                }
                view.setSvgTintColor(color);
            } catch (Exception e) {
                // Color.parseColor throws IllegalArgumentException on unknown names or malformed
                // hex. The error is logged and the tint removed rather than kept at its old color.
                L.logE("XySvgImageViewController Failed to parse tintColor: " + tintColor, e);
                view.clearTint();
            }
        } else {
            view.clearTint();
        }
    }

    /**
     * Set vector rendering mode from JavaScript
     * @param view The XySvgImageView instance
     * @param vectorMode Enable vector rendering mode
     */
    @HippyControllerProps(name = "vectorMode", defaultType = HippyControllerProps.BOOLEAN, defaultBoolean = true)
    public void setVectorMode(HippySvgImageView view, boolean vectorMode) {
        // When JS omits vectorMode, the declared default of true is passed here.
        view.setVectorMode(vectorMode);
    }

    /**
     * Hippy-compatible wrapper for XySvgImageView
     * Implements HippyViewBase to work with Hippy framework
     */
    public static class HippySvgImageView extends XySvgImageView implements HippyViewBase {

        public HippySvgImageView(Context context) {
            super(context);
        }

        /**
         * Get gesture dispatcher - not used for SVG images
         */
        @Override
        public NativeGestureDispatcher getGestureDispatcher() {
            // No dispatcher is kept, and the setter below discards whatever it is given, so this
            // always returns null.
            return null;
        }

        /**
         * Set gesture dispatcher - not used for SVG images
         */
        @Override
        public void setGestureDispatcher(NativeGestureDispatcher nativeGestureDispatcher) {
            // Not used for SVG images
        }
    }
}
