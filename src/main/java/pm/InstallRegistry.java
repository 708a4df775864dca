package pm;

import android.app.Application;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import install.InitTask;
import install.InstallTask;
import install.TaskExecutor;
import install.TaskThread;

/**
 * The JS package manager. init starts the "PMS" task thread under the work directory and queues
 * the start-up task, which syncs the installed-package list from the database and clears
 * leftovers; tasks then run one at a time on that thread. Packages are unpacked under
 * workDir/apps, downloads and copies wait in workDir/temp.
 */
public final class InstallRegistry {
    private static final InstallRegistry instance = new InstallRegistry();

    private final List<PackageListener> listeners = new CopyOnWriteArrayList<>();
    private final AppCache appCache = new AppCache();
    private Config config;
    private TaskThread thread;
    private File tempDir;
    private File finalDir;

    public static InstallRegistry getInstance() {
        return instance;
    }

    /**
     * Only the first call takes effect.
     */
    public synchronized void init(Config config) {
        if (this.config != null) return;
        this.config = config;
        tempDir = new File(config.workDir, "temp");
        finalDir = new File(config.workDir, "apps");
        tempDir.mkdirs();
        finalDir.mkdirs();
        thread = new TaskThread(new TaskExecutor());
        // The task thread must not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
        thread.submit(InitTask.builder().setTempDir(tempDir).setFinalDir(finalDir).build());
    }

    /**
     * Queues the task with this registry's temp and install directories.
     */
    public void install(InstallTask task) {
        if (thread == null) throw new IllegalStateException("InstallRegistry.init not called");
        thread.submit(task.toBuilder().setTempDir(tempDir).setFinalDir(finalDir).build());
    }

    public void addListener(PackageListener listener) {
        listeners.add(listener);
    }

    public AppCache getAppCache() {
        return appCache;
    }

    public boolean isInstalled(String packageName) {
        return appCache.contains(packageName);
    }

    public void onPackageAdded(String packageName) {
        appCache.add(packageName);
        for (PackageListener listener : listeners) {
            listener.onPackageAdded(packageName);
        }
    }

    public void onPackageReplaced(String packageName) {
        for (PackageListener listener : listeners) {
            listener.onPackageChanged(packageName);
        }
    }

    /**
     * The names of the installed packages, as last synced from the database plus those installed
     * since.
     */
    public static final class AppCache {
        private final Set<String> packages = new HashSet<>();

        public synchronized void sync(List<String> packageNames) {
            packages.clear();
            packages.addAll(packageNames);
        }

        synchronized void add(String packageName) {
            packages.add(packageName);
        }

        synchronized boolean contains(String packageName) {
            return packages.contains(packageName);
        }
    }

    public static final class Config {
        final Application application;
        final File workDir;

        private Config(Application application, File workDir) {
            this.application = application;
            this.workDir = workDir;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private Application application;
            private File workDir;

            public Builder application(Application application) {
                this.application = application;
                return this;
            }

            public Builder workDir(File workDir) {
                this.workDir = workDir;
                return this;
            }

            public Config build() {
                return new Config(application, workDir);
            }
        }
    }
}
