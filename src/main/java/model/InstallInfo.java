/*
 * Carries what one install run gathers about a package as plain mutable properties. No setter
 * checks its argument, so each reference field stays null and versionCode stays zero until some
 * step sets it.
 */
package model;

import java.io.File;

/**
 * What an installer learns about a package on its way in: the source archive, the package's
 * identity, and where it was unpacked and installed.
 */
public class InstallInfo {
    private File srcFile;
    /**
     * The array is stored and returned as the same reference, so changes made through one holder
     * are seen by every other.
     */
    private byte[] signature;
    private String appName;
    private String packageName;
    private String versionName;
    /**
     * Zero until set, so a zero here cannot be told apart from a package whose code really is
     * zero.
     */
    private int versionCode;
    private String iconPath;
    private File sourceDir;
    private File installDir;
    private String md5;
    private String extra;
    private String entry;

    public File getSrcFile() {
        return srcFile;
    }

    /**
     * Passing null clears the field; nothing checks that the file exists.
     */
    public void setSrcFile(File srcFile) {
        this.srcFile = srcFile;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public File getSourceDir() {
        return sourceDir;
    }

    public void setSourceDir(File sourceDir) {
        this.sourceDir = sourceDir;
    }

    public File getInstallDir() {
        return installDir;
    }

    public void setInstallDir(File installDir) {
        this.installDir = installDir;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getExtra() {
        return extra;
    }

    public String getEntry() {
        return entry;
    }
}
