// Stand-in for the Hippy SDK (not served by any registry): the JS module native code sends events through.
package com.tencent.mtt.hippy.modules.javascriptmodules;

public interface EventDispatcher extends HippyJavaScriptModule {
    void receiveNativeEvent(String eventName, Object params);
}
