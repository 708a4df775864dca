// Stand-in for the Hippy SDK (not served by any registry): marks an interface whose calls go to JS.
package com.tencent.mtt.hippy.modules.javascriptmodules;

public interface HippyJavaScriptModule {
}
