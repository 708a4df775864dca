// Stand-in for the Hippy SDK (not served by any registry): base of a view controller that makes the native view for a JS component.
package com.tencent.mtt.hippy.uimanager;

import android.content.Context;
import android.view.View;

public abstract class HippyViewController<T extends View> {
    protected abstract View createViewImpl(Context context);
}
