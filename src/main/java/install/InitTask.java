/*
 * Startup housekeeping task: it first copies the package names held in the package database into
 * the registry's app cache, then empties the temporary install directory and removes entries of
 * the final install directory that no database record accounts for. The database drives both
 * steps. A failure in the sync stops the task before cleanup, while cleanup errors are only
 * printed, so the task still counts as successful.
 */
package install;

import com.talterio.toolkit.utils.FileUtils;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.pm.db.EsPackageDB;

import pm.InstallRegistry;

import java.io.File;
import java.util.List;

public final class InitTask extends Task {
    public final File tempDir;
    public final File finalDir;

    public static InitTaskBuilder builder() {
        return new InitTaskBuilderImpl();
    }

    public InitTask(InitTaskBuilder builder) {
        super(builder);
        this.tempDir = InitTaskBuilder.getTempDir(builder);
        this.finalDir = InitTaskBuilder.getFinalDir(builder);
    }

    @Override
    public void execute() {
        // Runs outside the try, so a database or registry failure propagates to the executor,
        // which reports it as an error, and cleanup is skipped.
        syncPackageList();
        try {
            cleanInstallDirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 同步安装包列表到 InstallRegistry
     */
    public final void syncPackageList() {
        // The raw list of names is handed unchanged to the cache's sync.
        List records = EsPackageDB.getInstance().getRecordDao().getAllPackageNames();
        InstallRegistry.getInstance().getAppCache().sync(records);
    }

    /**
     * 清理临时目录和无效安装目录
     */
    public final void cleanInstallDirs() {

        // 清空临时目录
        File[] tempFiles = tempDir.listFiles();
        // listFiles returns null when the directory is missing or is not a directory, which leaves
        // nothing to delete.
        if (tempFiles != null) {
            for (File file : tempFiles) {
                L.logDF("delete install residue: " + file.getName());
                FileUtils.delete(file);
            }
        }

        List records = EsPackageDB.getInstance().getRecordDao().getAllRecords();

        File[] fileList = finalDir.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                String name = file.getName();
                // 这里会存在一个问题，假如安装目录下的文件不是从PMS安装的，则可能会被删除
                if (!name.startsWith(".")) {
                    // An entry survives only if its absolute path appears in the list from
                    // getAllRecords, e.g. "/apps/com.a" is deleted when no element of that list
                    // equals it.
                    if (!records.contains(file.getAbsolutePath())) {
                        L.logDF("delete install app: " + file);
                        FileUtils.delete(file);
                    }
                }
            }
        }
    }

    /**
     * InitTask's constructor reads these fields through the static accessors. Both directories
     * must be set before execute, because cleanup calls listFiles on them.
     */
    public static abstract class InitTaskBuilder extends TaskBuilder {
        public File tempDir;
        public File finalDir;

        public static File getTempDir(InitTaskBuilder $this) {
            return $this.tempDir;
        }

        public static File getFinalDir(InitTaskBuilder $this) {
            return $this.finalDir;
        }

        public InitTaskBuilder setTempDir(File tempDir) {
            this.tempDir = tempDir;
            return this.selfBuilder();
        }

        public InitTaskBuilder setFinalDir(File finalDir) {
            this.finalDir = finalDir;
            return this.selfBuilder();
        }

        public abstract InitTaskBuilder selfBuilder();

        public abstract InitTask build();

        @Override
        public String toString() {
            return "InitTask.InitTaskBuilder(super=" + super.toString() + ", tempDir=" + this.tempDir + ", finalDir=" + this.finalDir + ")";
        }
    }

    public static final class InitTaskBuilderImpl extends InitTaskBuilder {

        @Override
        public InitTaskBuilder selfBuilder() {
            return self();
        }

        @Override
        public InitTaskBuilderImpl self() {
            return this;
        }

        @Override
        public InitTask build() {
            return new InitTask(this);
        }
    }
}
