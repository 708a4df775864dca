/*
 * Exposes a native VideoView to Hippy as the XyVideoView component. The props src, autoplay,
 * paused, allowLandscape and rate are passed unchanged to the view, except that rate is narrowed
 * from double to float. Commands arrive through four dispatchFunction overloads: one pair takes a
 * HippyArray and the other a List, each with or without a Promise. Every overload reads the first
 * argument as a number and asks handleFunction to run the command. Names in SUPPORTED_FUNCTIONS
 * are handled here, and any other name is passed to the superclass dispatch.
 */
package tv.huan.mobile.xiaoyou.cast.component;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import preview.VideoView;

@HippyController(name = "XyVideoView", dispatchWithStandardType = true)
public final class XyVideoViewController extends HippyViewController<VideoView> {

    public static final Companion Companion = new Companion(null);
    public static final String CLASS_NAME = "XyVideoView";

    /**
     * This set decides what handleFunction handles. A name in it is always treated as handled
     * here, even when its argument is unusable, so none of these three names ever reaches the
     * superclass dispatch.
     */
    public static final Set<String> SUPPORTED_FUNCTIONS = SetsKt.setOf(
            "seek",
            "setSystemVolume",
            "setScreenBrightness"
        );

    @Override
    public View createViewImpl(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new VideoView(context);
    }

    @HippyControllerProps(
        name = "src",
        defaultType = HippyControllerProps.STRING
    )
    public final void setSrc(VideoView view, String src) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setSrc(src);
    }

    @HippyControllerProps(
        name = "autoplay",
        defaultType = HippyControllerProps.BOOLEAN
    )
    public final void setAutoplay(VideoView view, boolean autoplay) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setAutoplay(autoplay);
    }

    @HippyControllerProps(
        name = "paused",
        defaultType = HippyControllerProps.BOOLEAN
    )
    public final void setPaused(VideoView view, boolean paused) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setPaused(paused);
    }

    @HippyControllerProps(
        name = "allowLandscape",
        defaultType = HippyControllerProps.BOOLEAN
    )
    public final void setAllowLandscape(VideoView view, boolean allow) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setAllowLandscape(allow);
    }

    @HippyControllerProps(
        name = "rate",
        defaultType = HippyControllerProps.NUMBER
    )
    public final void setRate(VideoView view, double rate) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setRate((float) rate);
    }

    @Override
    public void dispatchFunction(VideoView view, String functionName, HippyArray params) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(params, "params");
        // A false result means the name is not one of ours, so the base controller receives the
        // original, unparsed params.
        if (!handleFunction(view, functionName, readNumber(params))) {
            super.dispatchFunction(view, functionName, params);
        }
    }

    @Override
    public void dispatchFunction(VideoView view, String functionName, HippyArray params, com.tencent.mtt.hippy.modules.Promise promise) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(params, "params");
        Intrinsics.checkNotNullParameter(promise, "promise");
        // A handled command resolves the promise with null whether or not the argument was numeric
        // and the view was actually called.
        if (handleFunction(view, functionName, readNumber(params))) {
            promise.resolve(null);
        } else {
            super.dispatchFunction(view, functionName, params, promise);
        }
    }

    @Override
    public void dispatchFunction(VideoView view, String functionName, List<Object> params) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(params, "params");
        if (!handleFunction(view, functionName, readNumberFromList(params))) {
            super.dispatchFunction(view, functionName, params);
        }
    }

    @Override
    public void dispatchFunction(VideoView view, String functionName, List<Object> params, com.tencent.mtt.hippy.modules.Promise promise) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(functionName, "functionName");
        Intrinsics.checkNotNullParameter(params, "params");
        Intrinsics.checkNotNullParameter(promise, "promise");
        if (handleFunction(view, functionName, readNumberFromList(params))) {
            promise.resolve(null);
        } else {
            super.dispatchFunction(view, functionName, params, promise);
        }
    }

    /**
     * Returns the first argument as a double, or NaN when the array is empty or the first item is
     * not a Number. For example, [12.5] gives 12.5, while ["12"] or [] gives NaN. NaN is the "no
     * usable value" marker that handleFunction checks.
     */
    public final double readNumber(HippyArray params) {
        if (params.size() <= 0) return Double.NaN;
        Object value = params.get(0);
        Double number = value instanceof Number ? ((Number) value).doubleValue() : null;
        return number != null ? number : Double.NaN;
    }

    /**
     * List counterpart of readNumber: getOrNull yields null for an empty list, so [] gives NaN,
     * [3] gives 3.0 and [true] gives NaN.
     */
    public final double readNumberFromList(List<?> params) {
        Object value = params != null ? CollectionsKt.getOrNull(params, 0) : null;
        Double number = value instanceof Number ? ((Number) value).doubleValue() : null;
        return number != null ? number : Double.NaN;
    }

    /**
     * Returns false only for names outside SUPPORTED_FUNCTIONS. For a supported name it returns
     * true even when firstParam is NaN, and in that case the view is not touched; for example,
     * seek with ["10"] reports handled but does not seek.
     */
    public final boolean handleFunction(VideoView view, String functionName, double firstParam) {
        if (!SUPPORTED_FUNCTIONS.contains(functionName)) return false;
        if (!Double.isNaN(firstParam)) {
            // The switch matches on the string hash, and each case confirms the name with equals,
            // so a colliding name cannot trigger the wrong action. seek passes the double
            // unchanged, while volume and brightness are narrowed to float.
            switch (functionName.hashCode()) {
                case 3526264 -> {
                    if (functionName.equals("seek")) {
                        view.seekTo(firstParam);
                    }
                }
                case 1930376107 -> {
                    if (functionName.equals("setSystemVolume")) {
                        view.setSystemVolume((float) firstParam);
                    }
                }
                case -1350947233 -> {
                    if (functionName.equals("setScreenBrightness")) {
                        view.setScreenBrightness((float) firstParam);
                    }
                }
            }
        }
        return true;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
