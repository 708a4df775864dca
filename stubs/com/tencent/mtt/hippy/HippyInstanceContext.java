// Stand-in for the Hippy SDK (not served by any registry): the context of a loaded JS module that its native views are made with.
package com.tencent.mtt.hippy;

import android.content.Context;
import android.content.ContextWrapper;

import com.tencent.mtt.hippy.bridge.bundleloader.HippyBundleLoader;

public class HippyInstanceContext extends ContextWrapper {
    private final HippyEngineContext engineContext;
    private final HippyBundleLoader bundleLoader;

    HippyInstanceContext(Context base, HippyEngineContext engineContext, HippyBundleLoader bundleLoader) {
        super(base);
        this.engineContext = engineContext;
        this.bundleLoader = bundleLoader;
    }

    public HippyEngineContext getEngineContext() {
        return engineContext;
    }

    public HippyBundleLoader getBundleLoader() {
        return bundleLoader;
    }
}
