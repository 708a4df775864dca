// Stand-in for the Hippy SDK (not served by any registry): base of a view controller that makes the native view for a JS component and takes the UI functions JS calls on it.
package com.tencent.mtt.hippy.uimanager;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.modules.Promise;

import java.util.List;

public abstract class HippyViewController<T extends View> {
    protected abstract View createViewImpl(Context context);

    /** A function JS calls on the view; the base handles none. */
    public void dispatchFunction(T view, String functionName, HippyArray params) {
    }

    /** The same with a promise: the base handles none and leaves it unsettled. */
    public void dispatchFunction(T view, String functionName, HippyArray params, Promise promise) {
    }

    /** The standard-type forms, used when the controller's annotation asks for them. */
    public void dispatchFunction(T view, String functionName, List<Object> params) {
    }

    public void dispatchFunction(T view, String functionName, List<Object> params, Promise promise) {
    }
}
