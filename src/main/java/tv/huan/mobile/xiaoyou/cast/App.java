/*
 * Runs startup work through an initializer picked by a stored boolean flag under the key isAgreed:
 * AcceptedInitializer when it is set, PendingInitializer otherwise. onCreate picks one and runs
 * it. updateAgreedPolicy saves the new flag. On agreement, if the current initializer is still
 * pending or absent, it replaces it with an accepted one and runs that once.
 */
package tv.huan.mobile.xiaoyou.cast;

import androidx.multidex.MultiDexApplication;

import com.talterio.toolkit.utils.SPUtils;

import app.bootstrap.AcceptedInitializer;
import app.bootstrap.AppInitializer;
import app.bootstrap.PendingInitializer;

public final class App extends MultiDexApplication {

    public AppInitializer policyHandler;

    public final void initPolicyHandler() {
        policyHandler = isAgreedPolicy() ? new AcceptedInitializer(this) : new PendingInitializer(this);
    }

    public final boolean isAgreedPolicy() {
        return SPUtils.getInstance().getBoolean("isAgreed");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initPolicyHandler();
        if (policyHandler != null) policyHandler.onInitialize();
    }

    public final void updateAgreedPolicy(boolean agreed) {
        SPUtils.getInstance().put("isAgreed", agreed);
        if (!agreed) return;
        if (policyHandler == null || policyHandler instanceof PendingInitializer) {
            policyHandler = new AcceptedInitializer(this);
            policyHandler.onInitialize();
        }
    }

}
