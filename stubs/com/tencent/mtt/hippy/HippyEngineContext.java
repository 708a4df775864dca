// Stand-in for the Hippy SDK (not served by any registry): what a native module sees of its engine.
package com.tencent.mtt.hippy;

import android.view.ViewGroup;

import com.tencent.mtt.hippy.modules.HippyModuleManager;

public class HippyEngineContext {
    private final HippyEngine engine;
    private final HippyModuleManager moduleManager;
    private final HippyGlobalConfigs globalConfigs = new HippyGlobalConfigs();

    HippyEngineContext(HippyEngine engine) {
        this.engine = engine;
        this.moduleManager = new HippyModuleManager(this);
    }

    public HippyModuleManager getModuleManager() {
        return moduleManager;
    }

    /** The root view of the loaded JS module, or null before a module is loaded. */
    public ViewGroup getRootView() {
        return engine.rootView;
    }

    public HippyGlobalConfigs getGlobalConfigs() {
        return globalConfigs;
    }

    public HippyEngine getEngine() {
        return engine;
    }
}
