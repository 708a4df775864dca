/*
 * Registers a Hippy view controller that builds AppIconView instances and passes two script-side
 * properties to them, logging each value before applying it. The framework calls createViewImpl to
 * make the view, then calls the setter whose annotation name matches each prop it receives.
 */
package com.jalrevio.sdk.core.extend.component;

import android.content.Context;
import android.view.View;

import com.talterio.toolkit.utils.log.L;
import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import widget.AppIconView;

@HippyController(name = AppIconViewController.CLASS_NAME, dispatchWithStandardType = true)
public class AppIconViewController extends HippyViewController<AppIconView> {
    public static final String CLASS_NAME = "AppIconViewController";

    @Override
    public View createViewImpl(Context context) {
        return new AppIconView(context);
    }

    /**
     * The "packageName" prop arrives as a string and is handed unchanged to the view.
     */
    @HippyControllerProps(name = "packageName", defaultType = HippyControllerProps.STRING)
    public void setPackageName(AppIconView iconView, String pkg) {
        L.logD("packageName: " + pkg);
        iconView.setPackageName(pkg);
    }

    @HippyControllerProps(name = "radius", defaultType = HippyControllerProps.NUMBER)
    public void setRadius(AppIconView iconView, int radius) {
        L.logD("radius: " + radius);
        iconView.setRadius(radius);
    }
}
