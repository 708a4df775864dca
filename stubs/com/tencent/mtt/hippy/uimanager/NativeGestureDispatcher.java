// Stand-in for the Hippy SDK (not served by any registry): the engine's touch-to-JS dispatcher of a view; the stand-in gives views none.
package com.tencent.mtt.hippy.uimanager;

public class NativeGestureDispatcher {
}
