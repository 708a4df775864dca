/*
 * Fits the video to the device screen's aspect ratio by cropping. computeCrop compares the screen
 * ratio, swapped for rotations of 90 and 270, with the video ratio and returns the trim for one
 * axis. applyCrop installs or updates one crop renderer per stream base, or removes it when crop
 * is disabled.
 */
package app.mirror;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import app.media2.MirrorKt;

import com.pedro.library.base.StreamBase;

import java.util.Map;
import java.util.WeakHashMap;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.ranges.RangesKt;

import tv.huan.mobile.xiaoyou.cast.mirror.StreamParams;

public abstract class PreviewScaler {
    /**
     * Weak keys let a base's renderer be dropped once the base is no longer referenced elsewhere.
     */
    public static final WeakHashMap rendererMap = new WeakHashMap();

    public static final Pair syncCrop(StreamBase receiver, StreamParams streamParams) {
        return applyCrop(receiver, streamParams);
    }

    /**
     * Returns the crop pair that was applied, or (0, 0) after removing the filter when crop is
     * off.
     */
    public static final Pair applyCrop(StreamBase receiver, StreamParams streamParams) {
        float zero = (float) 0;
        if (!streamParams.getVideo().isCropEnabled()) {
            removeRenderer(receiver);
            return TuplesKt.to(zero, zero);
        }
        Pair pair = computeCrop(receiver, streamParams);
        float floatValue = ((Number) pair.component1()).floatValue();
        float floatValue2 = ((Number) pair.component2()).floatValue();
        Map map = rendererMap;
        Object _renderer = map.get(receiver);
        // The renderer is created once per base and then reused; later calls only update its crop
        // values.
        if (_renderer == null) {
            _renderer = new CropFilterRenderer();
            map.put(receiver, _renderer);
        }
        CropFilterRenderer cropRenderer = (CropFilterRenderer) _renderer;
        cropRenderer.setCrop(floatValue, floatValue2);
        receiver.getGlInterface().setFilter(cropRenderer);
        return TuplesKt.to(floatValue, floatValue2);
    }

    /**
     * Example: a 1080x2400 screen at rotation 0 gives a ratio of 0.45, and 1280x720 video gives
     * 1.778. Since 0.45 < 1.778, x = (1 - 0.253)/2 ≈ 0.373. At rotation 90 the screen ratio
     * becomes 2.222, so y = (1 - 0.8)/2 = 0.1.
     */
    public static final Pair computeCrop(StreamBase receiver, StreamParams streamParams) {
        float zero = (float) 0;
        Point screenSize = getScreenSize(MirrorKt.appContext(receiver));
        // A zero-size screen, as returned when no WindowManager exists, means no crop.
        if (screenSize.x <= 0 || screenSize.y <= 0) {
            return TuplesKt.to(zero, zero);
        }
        boolean displayRotated = streamParams.getVideo().getRotation() == 90 || streamParams.getVideo().getRotation() == 270;
        float screenWidth = (float) (displayRotated ? screenSize.y : screenSize.x);
        float screenHeight = (float) (displayRotated ? screenSize.x : screenSize.y);
        float currentRatio = screenWidth / screenHeight;
        float currentRatio2 = (float) streamParams.getVideo().getResolution().getWidth() / (float) streamParams.getVideo().getResolution().getHeight();
        if (currentRatio <= zero || currentRatio2 <= zero) {
            return TuplesKt.to(zero, zero);
        }
        if (currentRatio < currentRatio2) {
            return TuplesKt.to(RangesKt.coerceIn((1.0f - (currentRatio / currentRatio2)) / 2.0f, 0.0f, 0.49f), zero);
        }
        if (currentRatio > currentRatio2) {
            return TuplesKt.to(zero, RangesKt.coerceIn((1.0f - (currentRatio2 / currentRatio)) / 2.0f, 0.0f, 0.49f));
        }
        // Equal ratios need no trim.
        return TuplesKt.to(zero, zero);
    }

    /**
     * API 30 and up uses the current window bounds; older versions use the default display's real
     * size. If no WindowManager is available, the result is (0, 0).
     */
    public static final Point getScreenSize(Context context) {
        Point point = new Point();
        Object systemService = context.getSystemService("window");
        WindowManager windowManager = systemService instanceof WindowManager ? (WindowManager) systemService : null;
        if (windowManager == null) {
            return point;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            point.x = bounds.width();
            point.y = bounds.height();
            return point;
        }
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            defaultDisplay.getRealSize(point);
            return point;
        }
        return point;
    }

    /**
     * The filter is detached from the GL interface only if this base had a renderer.
     */
    public static final void removeRenderer(StreamBase receiver) {
        CropFilterRenderer removeRenderer = (CropFilterRenderer) rendererMap.remove(receiver);
        if (removeRenderer != null) {
            receiver.getGlInterface().removeFilter(removeRenderer);
        }
    }
}
