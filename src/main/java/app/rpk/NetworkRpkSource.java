/*
 * Fetches the package's current info from the server and either reuses the locally installed
 * record when its MD5 matches, or downloads, decrypts and installs the package. select never calls
 * chain.proceed, so it ends the chain. Server problems surface as ServerException and install
 * problems as the installer's error, which fallback sources placed earlier in the chain can catch.
 * downloadPackage blocks the calling thread until the installer's listener completes a
 * TaskCompletionSource, then select rereads the record from EsPackageDB.
 */
package app.rpk;

import android.net.Uri;

import app.net.ApiHelper;
import bolts.Task;
import bolts.TaskCompletionSource;
import chain.Chain;
import com.jalrevio.sdk.core.net.entity.BaseEntity;
import com.jalrevio.sdk.core.net.entity.InfoEntity;
import com.talterio.toolkit.utils.FileUtils;
import java.util.Objects;
import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;

import crypto.FileDecryptor;
import download.FileDownloader;
import errors.ServerException;

import dradelor.sdk.core.pm.db.AppRecord;
import dradelor.sdk.core.pm.db.EsPackageDB;

import pm.InstallRegistry;

import install.InstallException;
import install.InstallTask;
import install.TaskListener;

import app.load.AppLoadIntent;
import app.load.AppLoadResult;

import lombok.SneakyThrows;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NetworkRpkSource extends RpkSource {

    /**
     * Registers the API services up front so select can call ApiHelper.requestTvInfo, and the
     * track services the load's OpenEvent is sent through.
     */
    public NetworkRpkSource() {
        ApiHelper.registerApiServices();
        ApiHelper.registerTrackServices();
    }

    @Override
    public Object load(Chain chain, Object args) {
        return select(chain, (AppLoadIntent) args);
    }

    /**
     * Writes the decrypted copy as "<name>.decrypt" beside the download and deletes the encrypted
     * original.
     */
    public final File decryptFile(File source) {
        File target = new File(source.getParentFile(), source.getName() + ".decrypt");
        FileDecryptor.decrypt(source, target);
        FileUtils.delete(source);
        return target;
    }

    /**
     * SneakyThrows lets the InterruptedException and the install error escape without being
     * declared.
     */
    @SneakyThrows
    public final void downloadPackage(String packageName, InfoEntity InfoEntity) {
        L.logD("download start");
        // Downloads into the app's cache directory from the URL given in the server info.
        final File rawZipFile = new FileDownloader().download(Utils.getApp().getCacheDir(), Uri.parse(InfoEntity.esUrl));
        L.logD("download end");

        final File srcZipFile = decryptFile(rawZipFile);
        L.logD("decrypt end");

        final TaskCompletionSource callback = new TaskCompletionSource();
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

        // The server's MD5 is passed to the installer along with the name and version.
        final InstallTask task = ((InstallTask.InstallTaskBuilder) InstallTask.builder()
                .setPackageName(packageName)
                .setUri(Uri.parse("file://" + srcZipFile.getAbsolutePath()))
                .setAppName(InfoEntity.esName)
                .setVersionName(InfoEntity.esVersion)
                .setMd5(InfoEntity.esMd5)
                .setListener(listener))
                .build();
        InstallRegistry.getInstance().install(task);

        // Blocks until the installer reports back.
        Task future = callback.getTask();
        try {
            // An interrupt ends the wait and is passed on to the caller, leaving the file in place.
            future.waitForCompletion();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        }
        // The decrypted file is removed after both success and failure, but not after an
        // interrupt.
        FileUtils.delete(srcZipFile);
        if (future.isFaulted()) {
            // The installer's error is rethrown, so select can log it and pass it up.
            throw future.getError();
        }
    }

    public AppLoadResult select(Chain chain, AppLoadIntent intent) {
        // The request carries a single parameter, the package name.
        Map<String, String> paramMap = new HashMap<>(1);
        paramMap.put("es_package", intent.getPackageName());

        BaseEntity baseEntity = ApiHelper.requestTvInfo(paramMap);
        if (baseEntity == null) {
            // -1000 marks a missing response and -1001 missing data, while a non-200 reply keeps
            // the server's own code and message.
            throw new ServerException(-1000, "server response error");
        }

        if (baseEntity.code != 200) {
            throw new ServerException(baseEntity.code, baseEntity.msg);
        }

        if (baseEntity.data == null) {
            throw new ServerException(-1001, "server response error");
        }

        final AppLoadResult result = new AppLoadResult(intent);
        final InfoEntity InfoEntity = (InfoEntity) baseEntity.data;
        AppRecord localApp = EsPackageDB.getInstance().getRecordDao().get(intent.getPackageName());
        L.logIF("rpk api target version=" + InfoEntity.esVersion + " md5=" + InfoEntity.esMd5);
        L.logIF("rpk api cache version=" + (localApp != null ? localApp.versionName : "null")
                + " md5=" + (localApp != null ? localApp.md5 : "null"));
        // Objects.equals counts two null MD5 values as a match, so a record without an MD5 is
        // reused when the server also sends none.
        if (localApp != null && Objects.equals(localApp.md5, InfoEntity.esMd5)) {
            result.setApp(localApp);
            result.setVersion("cache");
            L.logIF("rpk api select=cache reason=md5_match");
            L.logIF("load from cache");
        }
        // A still-empty app here means either no local record or an MD5 mismatch.
        if (result.getApp() == null) {
            L.logIF("rpk api select=network reason=" + (localApp == null ? "cache_missing" : "md5_mismatch"));
            try {
                downloadPackage(intent.getPackageName(), InfoEntity);
            } catch (Exception e) {
                String app = e instanceof InstallException ? " code=" + ((InstallException) e).getCode() : "";
                L.logWF("rpk api network install result=failure targetVersion=" + InfoEntity.esVersion
                        + " errorType=" + e.getClass().getSimpleName() + app);
                // The failure is logged and then rethrown unchanged.
                throw e;
            }
            // Rereads the record after the install. If it is still missing, the result carries a
            // null app but is tagged "network".
            localApp = EsPackageDB.getInstance().getRecordDao().get(intent.getPackageName());
            L.logIF("rpk api network install result=success dbVersion=" + (localApp != null ? localApp.versionName : "null")
                    + " dbMd5=" + (localApp != null ? localApp.md5 : "null"));
            result.setApp(localApp);
            result.setVersion("network");
            L.logIF("load from network");
        }
        return result;
    }
}
