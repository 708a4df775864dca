// Stand-in for the Hippy SDK (not served by any registry): where a module's JS bundle was loaded from.
package com.tencent.mtt.hippy.bridge.bundleloader;

public interface HippyBundleLoader {
    String getPath();
}
