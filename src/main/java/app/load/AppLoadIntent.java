/*
 * Carries the package to load and two flags: debugMode makes AppHost skip fetching the package,
 * and enableLog can turn on engine logging.
 */
package app.load;

public class AppLoadIntent {
    public boolean debugMode;
    public boolean enableLog;
    public String packageName;

    public static class Builder {
        public boolean debugMode;
        public boolean enableLog;
        public String packageName;

        /**
         * The builder sets only the package name, so intents it builds have debugMode and
         * enableLog false. The constructor is needed for debug or logging loads.
         */
        public AppLoadIntent build() {
            return new AppLoadIntent(this.packageName, this.debugMode, this.enableLog);
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public String toString() {
            return "AppLoadIntent.AppLoadIntentBuilder(packageName=" + this.packageName + ", debugMode=" + this.debugMode + ", enableLog=" + this.enableLog + ")";
        }
    }

    public AppLoadIntent(String packageName, boolean debugMode, boolean enableLog) {
        this.packageName = packageName;
        this.debugMode = debugMode;
        this.enableLog = enableLog;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPackageName() {
        return this.packageName;
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    /**
     * AppHost reads this flag only for normal loads that have an app record, where it sets engine
     * logging.
     */
    public boolean isEnableLog() {
        return this.enableLog;
    }
}
