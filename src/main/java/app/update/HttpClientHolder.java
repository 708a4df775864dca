package app.update;

import h9.Lazy;
import h9.LazyKt;

import ta.HttpUrl;
import ta.OkHttpClient;

import java.util.concurrent.TimeUnit;

import y9.Intrinsics;

public final class HttpClientHolder {

    public static final HttpClientHolder INSTANCE = new HttpClientHolder();

    /**
     * The client is built once, on the first getClient call, and that instance is shared by every
     * caller.
     */
    public static final Lazy clientHolder = LazyKt.b(() -> buildClient());

    public static final OkHttpClient buildClient() {
        // Every caller shares these fixed builder settings, so changing them affects all requests
        // made through the holder.
        return new OkHttpClient.Builder().e(10L, TimeUnit.SECONDS).S(45L, TimeUnit.SECONDS).V(10L, TimeUnit.SECONDS).d(15L, TimeUnit.MINUTES).j(false).k(false).c();
    }

    public final OkHttpClient getClient() {
        return (OkHttpClient) clientHolder.getValue();
    }

    /**
     * Throws INVALID_DOWNLOAD_URL when the value does not parse, when the scheme is not https, or
     * when v() or m() is non-empty.
     */
    public final HttpUrl parseDownloadUrl(String value) throws ApkUpdateException {
        Intrinsics.e(value, "value");
        HttpUrl httpUrl = HttpUrl.k.f(value);
        if (httpUrl == null) {
            throw new ApkUpdateException("INVALID_DOWNLOAD_URL");
        }
        if (!Intrinsics.a(httpUrl.s(), "https") || httpUrl.v().length() > 0 || httpUrl.m().length() > 0) {
            throw new ApkUpdateException("INVALID_DOWNLOAD_URL");
        }
        return httpUrl;
    }

    /**
     * A relative location is resolved against current. The same checks are applied afterwards, so
     * a redirect cannot leave https.
     */
    public final HttpUrl resolveRedirect(HttpUrl current, String location) throws ApkUpdateException {
        Intrinsics.e(current, "current");
        Intrinsics.e(location, "location");
        HttpUrl resolved = current.r(location);
        if (resolved == null) {
            throw new ApkUpdateException("INVALID_REDIRECT");
        }
        if (!Intrinsics.a(resolved.s(), "https") || resolved.v().length() > 0 || resolved.m().length() > 0) {
            throw new ApkUpdateException("INVALID_REDIRECT");
        }
        return resolved;
    }
}
