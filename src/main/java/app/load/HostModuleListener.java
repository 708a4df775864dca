/*
 * Relays a Hippy module's load result to the owning AppHost. A successful load fires the host's
 * callback once; the other hooks do nothing and other statuses are ignored.
 */
package app.load;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyJsException;

public class HostModuleListener implements HippyEngine.ModuleListener {
    public final AppHost host;

    public HostModuleListener(AppHost appHost) {
        this.host = appHost;
    }

    @Override // com.tencent.mtt.hippy.HippyEngine.ModuleListener
    public void onFirstContentfulPaint() {
    }

    @Override // com.tencent.mtt.hippy.HippyEngine.ModuleListener
    public void onFirstViewAdded() {
    }

    @Override // com.tencent.mtt.hippy.HippyEngine.ModuleListener
    public boolean onJsException(HippyJsException hippyJsException) {
        return false;
    }

    @Override // com.tencent.mtt.hippy.HippyEngine.ModuleListener
    public void onLoadCompleted(HippyEngine.ModuleLoadStatus moduleLoadStatus, String str) {
        if (moduleLoadStatus == HippyEngine.ModuleLoadStatus.STATUS_OK) {
            AppHost.LoadCallback callback = AppHost.getLoadCallback(this.host);
            // The callback is cleared before it runs, so it fires at most once for each callback
            // set through loadApp, even if success is reported again.
            AppHost.setLoadCallback(this.host, null);
            if (callback != null) {
                callback.onLoaded();
            }
        }
    }
}
