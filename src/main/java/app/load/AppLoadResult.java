/*
 * Holds the outcome of resolving an AppLoadIntent: the app record and version set by the loading
 * source, plus the intent itself.
 */
package app.load;

import dradelor.sdk.core.pm.db.AppRecord;

public final class AppLoadResult {
    public AppRecord app;
    public AppLoadIntent intent;
    public String version;

    public AppLoadResult(AppLoadIntent appLoadIntent) {
        this.intent = appLoadIntent;
    }

    public AppLoadIntent getIntent() {
        return this.intent;
    }

    public String getVersion() {
        return this.version;
    }

    public AppRecord getApp() {
        return this.app;
    }

    /**
     * Returns the intent's debug flag, not its enableLog flag, so debug loads count as logging
     * loads.
     */
    public boolean isEnableLog() {
        return this.intent.isDebugMode();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setApp(AppRecord appRecord) {
        this.app = appRecord;
    }
}
