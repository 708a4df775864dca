/*
 * Registers a Hippy view controller that creates XyCanvas2DView instances and passes five
 * script-side props to setters on the view. The Hippy framework calls createViewImpl once for each
 * view, then calls the prop methods when the props arrive. Each prop method checks only that the
 * view is non-null and passes the value through unchanged, so a null string reaches the view as
 * is.
 */
package tv.huan.mobile.xiaoyou.cast.component;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import preview.XyCanvas2DView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@HippyController(
        name = XyCanvas2DViewController.CLASS_NAME,
        dispatchWithStandardType = true
)
public final class XyCanvas2DViewController extends HippyViewController<XyCanvas2DView> {

    /**
     * The annotation above reads this constant, so changing it changes the component name that
     * scripts must use.
     */
    public static final String CLASS_NAME = "XyCanvas2DView";

    @Override
    public View createViewImpl(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new XyCanvas2DView(context);
    }

    @HippyControllerProps(name = "documentJson", defaultType = "string")
    public final void setDocumentJson(XyCanvas2DView view, String value) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setDocumentJson(value);
    }

    /**
     * Defaults to true when the prop is not given, so gestures stay on unless a script turns them
     * off.
     */
    @HippyControllerProps(name = "gestureEnabled", defaultType = "boolean", defaultBoolean = true)
    public final void setGestureEnabled(XyCanvas2DView view, boolean value) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setGestureEnabled(value);
    }

    @HippyControllerProps(name = "activeNodeId", defaultType = "string")
    public final void setActiveNodeId(XyCanvas2DView view, String value) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setActiveNodeId(value);
    }

    @HippyControllerProps(name = "interactionBarrierId", defaultType = "string")
    public final void setInteractionBarrierId(XyCanvas2DView view, String value) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setInteractionBarrierId(value);
    }

    /**
     * Also defaults to true, so the overlay shows unless a script hides it.
     */
    @HippyControllerProps(name = "selectionOverlayVisible", defaultType = "boolean", defaultBoolean = true)
    public final void setSelectionOverlayVisible(XyCanvas2DView view, boolean value) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setSelectionOverlayVisible(value);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {}
    }

    /**
     * The companion has no state or methods; it exists only as a static singleton.
     */
    public static final Companion Companion = new Companion(null);

}
