/*
 * Supplies the already-installed package record from EsPackageDB when the later chain members fail
 * or return null. loadFromCache returns null when no record exists. In that case select rethrows
 * the original error on the exception path, or returns null on the null path.
 */
package app.rpk;

import chain.Chain;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.pm.db.AppRecord;
import dradelor.sdk.core.pm.db.EsPackageDB;

import app.load.AppLoadIntent;
import app.load.AppLoadResult;

public class CacheRpkSource extends RpkSource {

    @Override
    public Object load(Chain chain, Object args) {
        return select(chain, (AppLoadIntent) args);
    }

    // Falls back to the locally installed package when the rest of the chain fails or yields nothing.
    public AppLoadResult select(Chain chain, AppLoadIntent intent) {
        try {
            final AppLoadResult result = (AppLoadResult) chain.proceed(intent);
            // A null from the rest of the chain also falls back to the local record.
            return result != null ? result : loadFromCache(intent);
        } catch (Throwable e) {
            final AppLoadResult result = loadFromCache(intent);
            if (result != null) {
                L.logIF("load from cache");
                return result;
            }
            // Without a local record the chain's original error propagates unchanged.
            throw e;
        }
    }

    public final AppLoadResult loadFromCache(AppLoadIntent intent) {
        AppRecord localApp = EsPackageDB.getInstance().getRecordDao().get(intent.getPackageName());
        if (localApp != null) {
            final AppLoadResult result = new AppLoadResult(intent);
            result.setApp(localApp);
            result.setVersion("cache");
            // On the exception path, select logs this same message a second time.
            L.logIF("load from cache");
            return result;
        }
        return null;
    }
}
