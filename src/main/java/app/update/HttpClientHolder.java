/*
 * Holds one lazily built OkHttpClient for update downloads, along with URL checks. Both the
 * initial download URL and any redirect target must be https and carry no username or password.
 * Otherwise ApkUpdateException is thrown with INVALID_DOWNLOAD_URL or INVALID_REDIRECT.
 */
package app.update;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class HttpClientHolder {

    public static final HttpClientHolder INSTANCE = new HttpClientHolder();

    /**
     * Built on first getClient call and shared afterwards.
     */
    public static final Lazy clientHolder = LazyKt.lazy(() -> buildClient());

    public static final OkHttpClient buildClient() {
        // Redirects are not followed automatically, so a caller sees each 3xx and can check its
        // Location with resolveRedirect. The 15-minute call timeout bounds a whole download, while
        // the per-read limit is 45 seconds.
        return new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(45L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).callTimeout(15L, TimeUnit.MINUTES).followRedirects(false).followSslRedirects(false).build();
    }

    public final OkHttpClient getClient() {
        return (OkHttpClient) clientHolder.getValue();
    }

    public final HttpUrl parseDownloadUrl(String value) throws ApkUpdateException {
        Intrinsics.checkNotNullParameter(value, "value");
        HttpUrl httpUrl = HttpUrl.parse(value);
        if (httpUrl == null) {
            throw new ApkUpdateException("INVALID_DOWNLOAD_URL");
        }
        if (!Intrinsics.areEqual(httpUrl.scheme(), "https") || httpUrl.username().length() > 0 || httpUrl.password().length() > 0) {
            throw new ApkUpdateException("INVALID_DOWNLOAD_URL");
        }
        return httpUrl;
    }

    public final HttpUrl resolveRedirect(HttpUrl current, String location) throws ApkUpdateException {
        Intrinsics.checkNotNullParameter(current, "current");
        Intrinsics.checkNotNullParameter(location, "location");
        HttpUrl resolved = current.resolve(location);
        if (resolved == null) {
            throw new ApkUpdateException("INVALID_REDIRECT");
        }
        if (!Intrinsics.areEqual(resolved.scheme(), "https") || resolved.username().length() > 0 || resolved.password().length() > 0) {
            throw new ApkUpdateException("INVALID_REDIRECT");
        }
        return resolved;
    }
}
