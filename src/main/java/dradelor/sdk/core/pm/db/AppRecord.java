package dradelor.sdk.core.pm.db;

/**
 * One installed package, a row of the `record` table (packageName is the key).
 */
public class AppRecord {
    public String packageName;
    public String appName;
    public String versionName;
    public int versionCode;
    public byte[] signatureSha256;
    public String md5;
    public String appPath;
    public String appCodePath;
    public String appIconPath;
    public long firstInstallTime;
    public String firstInstallTimeF;
    public long lastUpdateTime;
    public String lastUpdateTimeF;
    public long lastStartTime;
    public String lastStartTimeF;

    // Set by the installer but not columns of the record table, so they are not stored.
    public String extra;
    public String entryPath;
}
