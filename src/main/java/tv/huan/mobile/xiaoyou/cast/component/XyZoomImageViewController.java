/*
 * Exposes a native ZoomImageView to Hippy as the XyZoomImageView component. It creates one view
 * per instance and forwards its only prop, src, straight to that view.
 */
package tv.huan.mobile.xiaoyou.cast.component;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import preview.ZoomImageView;

@HippyController(name = "XyZoomImageView", dispatchWithStandardType = true)
public final class XyZoomImageViewController extends HippyViewController<ZoomImageView> {

    public static final Companion Companion = new Companion(null);
    public static final String CLASS_NAME = "XyZoomImageView";

    @Override
    public View createViewImpl(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new ZoomImageView(context);
    }

    @HippyControllerProps(
        name = "src",
        defaultType = HippyControllerProps.STRING
    )
    public final void setSrc(ZoomImageView view, String src) {
        // Only the view is null-checked; src itself is not checked and is passed on as received.
        Intrinsics.checkNotNullParameter(view, "view");
        view.setSrc(src);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
