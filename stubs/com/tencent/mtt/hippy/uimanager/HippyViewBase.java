// Stand-in for the Hippy SDK (not served by any registry): a native view that can carry the engine's gesture dispatcher.
package com.tencent.mtt.hippy.uimanager;

public interface HippyViewBase {
    NativeGestureDispatcher getGestureDispatcher();

    void setGestureDispatcher(NativeGestureDispatcher dispatcher);
}
