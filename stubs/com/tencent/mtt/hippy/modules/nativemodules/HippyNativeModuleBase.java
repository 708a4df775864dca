// Stand-in for the Hippy SDK (not served by any registry): base of a native module JS calls.
package com.tencent.mtt.hippy.modules.nativemodules;

import com.tencent.mtt.hippy.HippyEngineContext;

public class HippyNativeModuleBase {
    protected HippyEngineContext mContext;

    public HippyNativeModuleBase(HippyEngineContext context) {
        this.mContext = context;
    }

    /** Called when the engine is destroyed. */
    public void destroy() {
    }
}
