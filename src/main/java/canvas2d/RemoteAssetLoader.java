/*
 * Opens a URI as a streamed HTTP GET through OkHttp and ties the request to a CancellationToken2,
 * so closing the token cancels the call. The client is rebuilt by AssetErrors.withAssetTimeouts,
 * so redirects are not followed and the returned RemoteAssetResponse exposes the status code and
 * Location header. On success the response owns the token registration and releases it on close;
 * on failure open releases it itself.
 */
package canvas2d;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.OkHttpClient;

public final class RemoteAssetLoader implements UriFetcher {
    public final OkHttpClient client;

    // Cancels the wrapped HTTP call when invoked
    private static final class CancelCall extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
        CancelCall(Object call) {
            // The given call is bound as receiver, so invoke cancels that one call.
            super(0, call, Call.class, "cancel", "cancel()V", 0);
        }

        public final void cancelCall() {
            ((Call) this.receiver).cancel();
        }

        @Override
        public Object invoke() {
            cancelCall();
            return kotlin.Unit.INSTANCE;
        }
    }

    public RemoteAssetLoader(OkHttpClient httpClient) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(httpClient, "httpClient");
        this.client = AssetErrors.withAssetTimeouts(httpClient);
    }

    @Override
    public StreamSource open(URI uri, CancellationToken2 cancellation) throws IOException, AssetException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uri, "uri");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cancellation, "cancellation");
        // Checking first avoids creating a call for a token that is already closed.
        cancellation.throwIfClosed();
        OkHttpClient httpClient = this.client;
        Call call = httpClient.newCall(new Request.Builder().url(uri.toString()).get().build());
        // If the token closes after the check above, either addListener or the token's close
        // cancels the call, so execute fails instead of running to completion.
        Closeable registration = cancellation.addListener(new CancelCall(call));
        try {
            return new RemoteAssetResponse(call.execute(), registration);
        } catch (Throwable error) {
            // Unregisters the listener so the token no longer holds the failed call; the error is
            // rethrown unchanged.
            registration.close();
            throw error;
        }
    }
}
