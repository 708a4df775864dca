package app.media;

import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;

import java.io.Closeable;

import okhttp3.OkHttpClient;

/**
 * The HTTP client of FileTransferModule and its two resources to close: primary, the dispatcher's
 * threads, and secondary, the pooled connections. The client follows no redirect itself, so
 * ImageDownloader checks each one.
 */
public final class MediaEngines {
    public final OkHttpClient client;
    public final Closeable primary;
    public final Closeable secondary;

    private MediaEngines(OkHttpClient client) {
        this.client = client;
        this.primary = () -> client.dispatcher().executorService().shutdown();
        this.secondary = () -> client.connectionPool().evictAll();
    }

    public static MediaEngines create() {
        return new MediaEngines(new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build());
    }

    /**
     * The FileTransferModule contract, built anew on each call.
     */
    public static HippyMap capabilities() {
        HippyMap result = new HippyMap();
        result.pushString("moduleName", "FileTransferModule");
        result.pushInt("contractVersion", 1);
        result.pushArray("methods", strings("download", "cancel", "releaseFile"));
        HippyMap features = new HippyMap();
        features.pushArray("schemes", strings("https"));
        features.pushArray("mimeTypes", strings("image/png", "image/jpeg", "image/webp", "image/gif"));
        features.pushString("ownership", "nativeManaged");
        result.pushMap("features", features);
        HippyMap limits = new HippyMap();
        limits.pushLong("maxBytes", 31457280L);
        limits.pushInt("maxRedirects", 5);
        limits.pushInt("maxHeaders", 32);
        result.pushMap("limits", limits);
        return result;
    }

    private static HippyArray strings(String... values) {
        HippyArray result = new HippyArray();
        for (String value : values) result.pushString(value);
        return result;
    }
}
