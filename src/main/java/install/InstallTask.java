/*
 * Installs one package described by a source Uri. The file is resolved into the temp directory,
 * checked against the expected MD5, handed to the installer chosen for it, installed under the
 * final directory, recorded in the package database, announced to the registry, and stripped of
 * older version directories. The steps run in that order inside execute. Any exception along the
 * way leaves the later steps undone and reaches the executor, which turns it into an error
 * callback. The builder's name, package and version values are used only when the V1 installer is
 * picked; otherwise the values from prepare are kept.
 */
package install;

import android.net.Uri;
import android.text.TextUtils;

import com.talterio.toolkit.utils.FileUtils;
import com.talterio.toolkit.utils.ThreadUtils;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.pm.db.AppRecord;
import dradelor.sdk.core.pm.db.EsPackageDB;

import pm.InstallRegistry;
import pm.TimeFormats;

import model.InstallInfo;

import installer.Installer;
import installer.InstallerSelector;
import installer.V1Installer;

import java.io.File;

import source.FileResolver;

public final class InstallTask extends Task {
    public final Uri uri;
    public final String md5;
    public final String appName;
    public final String packageName;
    public final String versionName;
    public final int versionCode;
    public File tempDir;
    public File finalDir;

    public static InstallTaskBuilder builder() {
        return new InstallTaskBuilderImpl();
    }

    public InstallTask(InstallTaskBuilder builder) {
        super(builder);
        this.uri = InstallTaskBuilder.getUri(builder);
        this.md5 = InstallTaskBuilder.getMd5(builder);
        this.appName = InstallTaskBuilder.getAppName(builder);
        this.packageName = InstallTaskBuilder.getPackageName(builder);
        this.versionName = InstallTaskBuilder.getVersionName(builder);
        this.versionCode = InstallTaskBuilder.getVersionCode(builder);
        this.tempDir = InstallTaskBuilder.getTempDir(builder);
        this.finalDir = InstallTaskBuilder.getFinalDir(builder);
    }

    /**
     * These static accessors let copyFields read a task's values when toBuilder fills a new
     * builder from it.
     */
    public static Uri getUri(InstallTask task) {
        return task.uri;
    }

    public static String getMd5(InstallTask task) {
        return task.md5;
    }

    public static String getAppName(InstallTask task) {
        return task.appName;
    }

    public static String getPackageName(InstallTask task) {
        return task.packageName;
    }

    public static String getVersionName(InstallTask task) {
        return task.versionName;
    }

    public static int getVersionCode(InstallTask task) {
        return task.versionCode;
    }

    public static File getTempDir(InstallTask task) {
        return task.tempDir;
    }

    public static File getFinalDir(InstallTask task) {
        return task.finalDir;
    }

    @Override
    public void execute() {
        L.logIF("install start");
        // The resolved file sits under tempDir, and clearOldVersions later deletes the directory
        // that holds it.
        File file = FileResolver.resolve(uri, tempDir);
        // Verification runs before any installer sees the file, so a bad download fails with code
        // 111 before anything is written under finalDir.
        verifyMd5(file, md5);
        Installer installer = InstallerSelector.selectInstaller(file);
        InstallInfo installInfo = installer.prepare(file);
        // Only V1 packages take their metadata from the task; for other installers the values set
        // by prepare stay in place.
        if (installer instanceof V1Installer) {
            installInfo.setAppName(appName);
            installInfo.setPackageName(packageName);
            installInfo.setVersionName(versionName);
            installInfo.setVersionCode(versionCode);
        }
        // The expected MD5, not a recomputed one, is stored with the record, and it may be null or
        // blank when verification was skipped.
        installInfo.setMd5(md5);
        forceStopApp(installInfo);
        installer.install(installInfo, finalDir);
        // The database record is written synchronously, before the registry update is posted to
        // the UI thread.
        saveDatabaseRecord(installInfo);
        updateInstallState(installInfo);
        // Cleanup runs last and swallows its own errors, so a failed deletion never turns a
        // completed install into a failure.
        clearOldVersions(installInfo);
        L.logIF("install end");
    }

    public final void verifyMd5(File file, String md5) {
        // A null, empty or whitespace-only expected value disables the check rather than failing
        // it.
        if (TextUtils.isEmpty(md5) || md5.trim().isEmpty()) {
            L.logD("skip md5 verification - no md5 provided");
            return;
        }

        L.logDF("verify md5 start");

        String calculatedMd5 = FileUtils.getFileMD5ToString(file);
        // An empty result means the hash could not be computed. It is reported with the same code
        // 111 as a mismatch, but with a different message.
        if (TextUtils.isEmpty(calculatedMd5)) {
            throw new InstallException(111, "{111 MD5计算失败}");
        }

        // The comparison ignores case, so an expected "AB12" and a computed "ab12" count as equal.
        if (!md5.equalsIgnoreCase(calculatedMd5)) {
            L.logEF("md5 mismatch - expected: " + md5 + ", actual: " + calculatedMd5);
            throw new InstallException(111, "{111 MD5校验失败}");
        }

        L.logDF("md5 verification success - md5: " + calculatedMd5);
    }

    public final void forceStopApp(InstallInfo info) {
        L.logDF("force stop app");
    }

    public final void saveDatabaseRecord(InstallInfo info) {
        long now = System.currentTimeMillis();

        // The lookup by package name decides between updating an existing record and creating a
        // new one. For an existing record, the package name, first-install times and appPath are
        // left untouched.
        AppRecord record = EsPackageDB.getInstance().getRecordDao().get(info.getPackageName());
        if (record == null) {
            record = new AppRecord();
            record.packageName = info.getPackageName();
            record.firstInstallTime = now;
            record.firstInstallTimeF = TimeFormats.FORMAT.format(now);
            // appPath is the package's folder directly under finalDir: finalDir /data/pms with
            // package com.a gives /data/pms/com.a. appCodePath below holds the directory the
            // installer reported instead.
            record.appPath = new File(finalDir, info.getPackageName()).getAbsolutePath();
        }

        record.appName = info.getAppName();
        record.versionName = info.getVersionName();
        record.versionCode = info.getVersionCode();

        record.appCodePath = info.getInstallDir().getAbsolutePath();
        record.extra = info.getExtra();
        record.md5 = info.getMd5();

        // Without an entry, an existing record keeps its old entryPath. With appCodePath
        // /data/pms/com.a/2 and entry index.html, the result is /data/pms/com.a/2/index.html.
        if (!TextUtils.isEmpty(info.getEntry())) {
            record.entryPath = record.appCodePath + "/" + info.getEntry();
        }

        record.lastUpdateTime = now;
        record.lastUpdateTimeF = TimeFormats.FORMAT.format(now);

        // The record, whether new or changed, is written back through insertRecords in both cases.
        EsPackageDB.getInstance().getRecordDao().insertRecords(record);
    }

    public final void updateInstallState(InstallInfo installInfo) {
        // The registry is touched only on the UI thread. The choice between replaced and added is
        // made when the runnable runs, not at the moment of posting.
        ThreadUtils.runOnUiThread(() -> {
            String packageName = installInfo.getPackageName();
            if (InstallRegistry.getInstance().isInstalled(packageName)) {
                InstallRegistry.getInstance().onPackageReplaced(packageName);
            } else {
                InstallRegistry.getInstance().onPackageAdded(packageName);
            }
        });
    }

    public final void clearOldVersions(InstallInfo info) {
        try {
            // Removes the whole directory that holds the resolved source file, not just the file
            // itself.
            FileUtils.delete(info.getSrcFile().getParentFile());

            File newVersionDir = info.getInstallDir();
            File appDir = newVersionDir.getParentFile();
            if (appDir != null) {
                File[] versions = appDir.listFiles();
                if (versions != null) {
                    for (File version : versions) {
                        // Every sibling of the new install directory is deleted. With versions 1,
                        // 2 and 3 under the app directory and 3 just installed, 1 and 2 are
                        // removed.
                        if (!version.equals(newVersionDir)) {
                            L.logDF("delete " + version);
                            FileUtils.delete(version);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error is logged as a warning and not rethrown, so the executor still reports
            // success.
            L.logWF("clear install", e);
        }
    }

    /**
     * Copies the base fields (priority, listener) and then every install field into a fresh
     * builder, so a task can be rebuilt with a few values changed.
     */
    public InstallTaskBuilder toBuilder() {
        return new InstallTaskBuilderImpl().from(this);
    }

    /**
     * Mutable holder read by the InstallTask constructor. Unset fields stay null or 0, and a zero
     * versionCode is passed on as it is.
     */
    public static abstract class InstallTaskBuilder extends TaskBuilder {
        public Uri uri;
        public String md5;
        public String appName;
        public String packageName;
        public String versionName;
        public int versionCode;
        public File tempDir;
        public File finalDir;

        public static void copyFields(InstallTask task, InstallTaskBuilder builder) {
            builder.setUri(InstallTask.getUri(task));
            builder.setMd5(InstallTask.getMd5(task));
            builder.setAppName(InstallTask.getAppName(task));
            builder.setPackageName(InstallTask.getPackageName(task));
            builder.setVersionName(InstallTask.getVersionName(task));
            builder.setVersionCode(InstallTask.getVersionCode(task));
            builder.setTempDir(InstallTask.getTempDir(task));
            builder.setFinalDir(InstallTask.getFinalDir(task));
        }

        public static Uri getUri(InstallTaskBuilder $this) {
            return $this.uri;
        }

        public static String getMd5(InstallTaskBuilder $this) {
            return $this.md5;
        }

        public static String getAppName(InstallTaskBuilder $this) {
            return $this.appName;
        }

        public static String getPackageName(InstallTaskBuilder $this) {
            return $this.packageName;
        }

        public static String getVersionName(InstallTaskBuilder $this) {
            return $this.versionName;
        }

        public static int getVersionCode(InstallTaskBuilder $this) {
            return $this.versionCode;
        }

        public static File getTempDir(InstallTaskBuilder $this) {
            return $this.tempDir;
        }

        public static File getFinalDir(InstallTaskBuilder $this) {
            return $this.finalDir;
        }

        public InstallTaskBuilder setUri(Uri uri) {
            this.uri = uri;
            return this.selfBuilder();
        }

        public InstallTaskBuilder setMd5(String md5) {
            this.md5 = md5;
            return this.selfBuilder();
        }

        public InstallTaskBuilder setAppName(String appName) {
            this.appName = appName;
            return this.selfBuilder();
        }

        public InstallTaskBuilder setPackageName(String packageName) {
            this.packageName = packageName;
            return this.selfBuilder();
        }

        public InstallTaskBuilder setVersionName(String versionName) {
            this.versionName = versionName;
            return this.selfBuilder();
        }

        public InstallTaskBuilder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this.selfBuilder();
        }

        public InstallTaskBuilder setTempDir(File tempDir) {
            this.tempDir = tempDir;
            return this.selfBuilder();
        }

        public InstallTaskBuilder setFinalDir(File finalDir) {
            this.finalDir = finalDir;
            return this.selfBuilder();
        }

        public abstract InstallTaskBuilder selfBuilder();

        /**
         * Base fields are copied first through TaskBuilder.from, then this class's fields, and the
         * same builder is returned for chaining.
         */
        public InstallTaskBuilder from(InstallTask task) {
            super.from(task);
            InstallTaskBuilder.copyFields(task, this);
            return selfBuilder();
        }

        public abstract InstallTask build();

        @Override
        public String toString() {
            return "InstallTask.InstallTaskBuilder(super=" + super.toString() + ", uri=" + this.uri + ", md5=" + this.md5 + ", appName=" + this.appName + ", packageName=" + this.packageName + ", versionName=" + this.versionName + ", versionCode=" + this.versionCode + ", tempDir=" + this.tempDir + ", finalDir=" + this.finalDir + ")";
        }
    }

    public static final class InstallTaskBuilderImpl extends InstallTaskBuilder {

        @Override
        public InstallTaskBuilder selfBuilder() {
            return self();
        }

        @Override
        public InstallTaskBuilderImpl self() {
            return this;
        }

        @Override
        public InstallTask build() {
            return new InstallTask(this);
        }
    }
}
