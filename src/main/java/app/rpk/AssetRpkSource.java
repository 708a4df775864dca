/*
 * Loads an app package from an .rpk file bundled in the APK assets, as a fallback step in a load
 * chain. select passes the intent down the chain first, and loadFromAssets runs only when the rest
 * of the chain returns null or throws. loadFromAssets picks an asset with findAssetFile and takes
 * its version from the file name with versionFromFileName. It then hands an install task to
 * InstallRegistry and blocks the calling thread until the task's listener completes a
 * TaskCompletionSource. On success it reads the installed record back from EsPackageDB and returns
 * it tagged "assets".
 */
package app.rpk;

import android.net.Uri;

import bolts.Task;
import bolts.TaskCompletionSource;
import chain.Chain;
import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.pm.db.AppRecord;
import dradelor.sdk.core.pm.db.EsPackageDB;

import pm.InstallRegistry;

import install.InstallException;
import install.InstallTask;
import install.TaskListener;

import app.load.AppLoadIntent;
import app.load.AppLoadResult;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssetRpkSource extends RpkSource {

    /**
     * Strips the "<package>-" prefix and the ".rpk" suffix, so "com.a.b-2.1.0.rpk" with package
     * "com.a.b" gives "2.1.0". A bare "com.a.b.rpk" lacks the dash prefix and falls through to the
     * default "1.0.0", as does a prefixed name that does not end in ".rpk".
     */
    public static String versionFromFileName(String fileName, String packageName) {
        String prefix = packageName + "-";
        if (fileName.startsWith(prefix)) {
            String ver = fileName.substring(prefix.length());
            if (ver.endsWith(".rpk")) {
                // 4 is the length of ".rpk".
                return ver.substring(0, ver.length() - 4);
            }
        }
        return "1.0.0";
    }

    // Prefers "<package>-<version>.rpk" over a plain "<package>.rpk".
    public static String findAssetFile(String packageName) {
        String bestVersioned = null;
        String barePkg = null;
        try {
            // Lists only the root of the assets folder, so .rpk files in subfolders are never
            // found.
            String[] files = Utils.getApp().getAssets().list("");
            if (files == null) {
                return null;
            }
            // Pattern.quote keeps the dots in the package name literal, and group 1 holds the
            // optional "-digits and dots" suffix. "com.a.b-1.2.rpk" matches with group 1 "-1.2",
            // while "com.a.b-beta.rpk" does not match at all.
            Pattern pattern = Pattern.compile("^" + Pattern.quote(packageName) + "(-[\\d.]+)?\\.rpk$");
            for (String file : files) {
                Matcher m = pattern.matcher(file);
                if (m.matches()) {
                    if (m.group(1) != null) {
                        // With several versioned files, the last one in listing order is kept;
                        // versions are not compared.
                        bestVersioned = file;
                    } else {
                        barePkg = file;
                    }
                }
            }
        } catch (IOException ignored) {
            // A listing failure is treated the same as having no matching asset.
            return null;
        }
        return bestVersioned != null ? bestVersioned : barePkg;
    }

    @Override
    public Object load(Chain chain, Object args) {
        return select(chain, (AppLoadIntent) args);
    }

    // Falls back to the bundled asset when the rest of the chain fails or yields nothing.
    public AppLoadResult select(Chain chain, AppLoadIntent intent) {
        try {
            final AppLoadResult result = (AppLoadResult) chain.proceed(intent);
            // A null from the rest of the chain also triggers the asset fallback, not only an
            // exception.
            return result != null ? result : loadFromAssets(intent);
        } catch (Throwable throwable) {
            final AppLoadResult result = loadFromAssets(intent);
            if (result != null) {
                L.logIF("load from assets");
                return result;
            }
            // When the assets also yield nothing, the chain's original error is rethrown rather
            // than a null being returned.
            throw throwable;
        }
    }

    public final AppLoadResult loadFromAssets(AppLoadIntent intent) {
        String packageName = intent.getPackageName();

        String assetFile = findAssetFile(packageName);
        if (assetFile == null) {
            return null;
        }

        String version = versionFromFileName(assetFile, packageName);
        L.logIF("rpk assets selected file=" + assetFile + " version=" + version);
        // Bridges the installer's listener callbacks into a Task that this thread can wait on.
        TaskCompletionSource callback = new TaskCompletionSource();
        final TaskListener listener = new TaskListener() {
            @Override
            public void onError(InstallException e) {
                callback.setError(e);
            }

            @Override
            public void onSuccess() {
                callback.setResult(null);
            }
        };

        InstallTask task = ((InstallTask.InstallTaskBuilder) InstallTask.builder()
                .setUri(Uri.parse("assets:///" + assetFile))
                .setPackageName(packageName)
                .setAppName("示例应用内置")
                .setVersionName(version)
                .setVersionCode(0)
                .setListener(listener))
                .build();

        InstallRegistry.getInstance().install(task);

        Task future = callback.getTask();
        try {
            // An interrupt ends the wait and gives null, the interrupt kept for the caller.
            future.waitForCompletion();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }

        // A failed install is logged with the error type, plus the code when it is an
        // InstallException. It returns null, so select either rethrows the chain's error or passes
        // the null on.
        if (future.isFaulted()) {
            Exception install = future.getError();
            String code = install instanceof InstallException ? " code=" + ((InstallException) install).getCode() : "";
            L.logWF("rpk assets install result=failure file=" + assetFile + " version=" + version
                    + " errorType=" + (install == null ? "unknown" : install.getClass().getSimpleName()) + code);
            return null;
        }

        // The app is read back from the database after the install, and it may be null if no
        // record exists, which is logged as "null".
        AppRecord installed = EsPackageDB.getInstance().getRecordDao().get(packageName);
        L.logIF("rpk assets install result=success dbVersion=" + (installed != null ? installed.versionName : "null"));
        AppLoadResult result = new AppLoadResult(intent);
        result.setApp(installed);
        result.setVersion("assets");
        return result;
    }
}
