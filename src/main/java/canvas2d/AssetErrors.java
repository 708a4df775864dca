/*
 * Builds the AssetException values used for asset failures, each with a fixed error code
 * (ASSET_DOWNLOAD_FAILED, OUT_OF_MEMORY or CANCELLED) and null details, and adapts an OkHttpClient
 * for asset downloads. The short public names forward to the matching ...Error factories. The
 * $default variants fill omitted arguments from a bit mask before forwarding.
 */
package canvas2d;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class AssetErrors {
    public static final AssetException downloadFailed(String message, Throwable cause) {
        return downloadFailedError(message, cause);
    }

    public static final AssetException outOfMemory(OutOfMemoryError error) {
        return outOfMemoryError(error);
    }

    public static final AssetException cancelled(String message, Throwable cause) {
        return cancelledError(message, cause);
    }

    /**
     * Bit 1 of mask replaces the message with "operation was cancelled" and bit 2 drops the cause;
     * CancellationToken2.throwIfClosed passes mask 3, so it gets both defaults.
     */
    public static AssetException cancelledError$default(String message, Throwable cause, int mask, Object marker) {
        if ((mask & 1) != 0) {
            message = "operation was cancelled";
        }
        if ((mask & 2) != 0) {
            cause = null;
        }
        return cancelledError(message, cause);
    }

    // Copies the client's timeouts and retry setting but turns off redirect following
    public static final OkHttpClient withAssetTimeouts(OkHttpClient base) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(base, "base");
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        // A fresh builder is used rather than one taken from the base client, so only the settings
        // listed here carry over; with redirects off, a 3xx response reaches the caller, who can
        // read its Location header.
        return new OkHttpClient.Builder().callTimeout(base.callTimeoutMillis(), timeUnit).connectTimeout(base.connectTimeoutMillis(), timeUnit).readTimeout(base.readTimeoutMillis(), timeUnit).writeTimeout(base.writeTimeoutMillis(), timeUnit).pingInterval(base.pingIntervalMillis(), timeUnit).retryOnConnectionFailure(base.retryOnConnectionFailure()).followRedirects(false).followSslRedirects(false).build();
    }

    public static AssetException downloadFailedError$default(String message, Throwable cause, int mask, Object marker) {
        // Only bit 2 is checked, so the message is always the one passed in.
        if ((mask & 2) != 0) {
            cause = null;
        }
        return downloadFailedError(message, cause);
    }

    public static final AssetException downloadFailedError(String message, Throwable cause) {
        // Mask 4 sets details to null through AssetException's mask constructor.
        return new AssetException("ASSET_DOWNLOAD_FAILED", message, null, cause, 4, null);
    }

    public static final AssetException outOfMemoryError(OutOfMemoryError error) {
        // The OutOfMemoryError is kept as the cause, and the message is fixed.
        return new AssetException("OUT_OF_MEMORY", "not enough memory to load the remote canvas asset", null, error, 4, null);
    }

    public static final AssetException cancelledError(String message, Throwable cause) {
        return new AssetException("CANCELLED", message, null, cause, 4, null);
    }
}
