/*
 * Holds the HLog settings, with null in a boxed field meaning the value is still unset. The
 * Builder writes type, console, sub path, level and early-log caching into one instance.
 * fillNetWorkValue then fills level, maxAliveDay, maxFileSize and minSpaceSize from cached JSON
 * where they are still null. fillDefaultValue fills what remains. The order matters: defaults
 * leave no nulls, so network values applied after them would be skipped. checkPrams fills the two
 * path roots from the context.
 */
package dradelor.sdk.huan.log.base;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HLog settings. Values left unset by the Builder are filled from the cached network config
 * (fillNetWorkValue), then from the defaults (fillDefaultValue). Paths are directories; a writer
 * appends its sub path to them.
 */
public class LogConfig {
    /**
     * Boxed so that null marks "not set"; both fill methods write only into null fields.
     */
    private Integer type;
    private Boolean conOpen;
    private String subPath;
    private Integer level;
    /**
     * These primitives start false, and neither fill method touches them.
     */
    private boolean cacheEarlyLogs;
    private boolean jumpNetWorkConfig;
    private boolean agreePrivate;
    private String baseUrl;
    private Long maxAliveDay;
    private String cachePath;
    private String filePath;
    private String key;
    private String iv;
    private Long maxFileSize;
    private Long minSpaceSize;

    /**
     * Fills the cache and file roots from the context when they are not set.
     */
    public void checkPrams(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so an empty path also falls back to the
        // context's internal files or cache directory.
        if (TextUtils.isEmpty(filePath)) filePath = context.getFilesDir().getAbsolutePath();
        if (TextUtils.isEmpty(cachePath)) cachePath = context.getCacheDir().getAbsolutePath();
    }

    /**
     * Takes level, maxAliveDay, maxFileSize and minSpaceSize from a cached global-config JSON,
     * for the values the Builder left unset. A null or unparsable JSON changes nothing.
     */
    public static void fillNetWorkValue(LogConfig config, String json) {
        // A null config or an empty JSON string leaves everything unchanged.
        if (config == null || TextUtils.isEmpty(json)) return;
        try {
            JSONObject o = new JSONObject(json);
            // Each key is taken only when its field is null and the key is present: with
            // setLevel(3) and {"level":5}, level stays 3. If a value fails to convert, for example
            // "maxFileSize":"abc", the JSONException ends the method. Level and maxAliveDay keep
            // what was already assigned, and the two size fields stay unset.
            if (config.level == null && o.has("level")) config.level = o.getInt("level");
            if (config.maxAliveDay == null && o.has("maxAliveDay")) config.maxAliveDay = o.getLong("maxAliveDay");
            if (config.maxFileSize == null && o.has("maxFileSize")) config.maxFileSize = o.getLong("maxFileSize");
            if (config.minSpaceSize == null && o.has("minSpaceSize")) config.minSpaceSize = o.getLong("minSpaceSize");
        } catch (JSONException ignored) {
        }
    }

    /**
     * Defaults: xlog, console on, level 0, 7 days kept, 10 MB per file, 50 MB free space.
     */
    public static void fillDefaultValue(LogConfig config) {
        // Type 0 is the xlog writer according to the method comment. key and iv become empty
        // strings rather than null.
        if (config.type == null) config.type = 0;
        if (config.conOpen == null) config.conOpen = true;
        if (config.level == null) config.level = 0;
        if (config.maxAliveDay == null) config.maxAliveDay = 7L;
        // Both sizes are in MB, as the getters state.
        if (config.maxFileSize == null) config.maxFileSize = 10L;
        if (config.minSpaceSize == null) config.minSpaceSize = 50L;
        if (config.key == null) config.key = "";
        if (config.iv == null) config.iv = "";
    }

    public boolean isJumpNetWorkConfig() {
        return jumpNetWorkConfig;
    }

    public boolean isCacheEarlyLogs() {
        return cacheEarlyLogs;
    }

    public boolean isAgreePrivate() {
        return agreePrivate;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * These getters unbox their field, so reading one that is still null throws
     * NullPointerException. fillDefaultValue must run before they are read.
     */
    public long getMaxAliveDay() {
        return maxAliveDay;
    }

    public int getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    public boolean isConOpen() {
        return conOpen;
    }

    public String getSubPath() {
        return subPath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getKey() {
        return key;
    }

    public String getIv() {
        return iv;
    }

    /**
     * In MB.
     */
    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * In MB.
     */
    public long getMinSpaceSize() {
        return minSpaceSize;
    }

    @Override
    public String toString() {
        return "LogConfig{type=" + type + ", conOpen=" + conOpen + ", subPath=" + subPath
                + ", level=" + level + ", cacheEarlyLogs=" + cacheEarlyLogs
                + ", maxAliveDay=" + maxAliveDay + ", cachePath=" + cachePath
                + ", filePath=" + filePath + ", maxFileSize=" + maxFileSize
                + ", minSpaceSize=" + minSpaceSize + "}";
    }

    /**
     * All setters write into the same LogConfig instance the Builder created.
     */
    public static class Builder {
        private final LogConfig config = new LogConfig();

        public Builder setType(int type) {
            config.type = type;
            return this;
        }

        public Builder setConOpen(boolean conOpen) {
            config.conOpen = conOpen;
            return this;
        }

        public Builder setSubPath(String subPath) {
            config.subPath = subPath;
            return this;
        }

        public Builder setLevel(int level) {
            config.level = level;
            return this;
        }

        public Builder setCacheEarlyLogs(boolean cacheEarlyLogs) {
            config.cacheEarlyLogs = cacheEarlyLogs;
            return this;
        }

        /**
         * Returns that same instance on every call, so setter calls made after build still change
         * a config already handed out.
         */
        public LogConfig build() {
            return config;
        }
    }
}
