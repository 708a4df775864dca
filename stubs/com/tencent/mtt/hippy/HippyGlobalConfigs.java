// Stand-in for the Hippy SDK (not served by any registry): the engine's adapters.
package com.tencent.mtt.hippy;

import com.tencent.mtt.hippy.adapter.http.HippyHttpAdapter;

public class HippyGlobalConfigs {
    /** None: AppHost gives the engine no HTTP adapter and the stand-in has no default one, so callers take their own fallback. */
    public HippyHttpAdapter getHttpAdapter() {
        return null;
    }
}
