package canvas2d;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;

import ta.b0_2;
import ta.e_2;
import ta.z_2;

/**
 * Fetches URIs over HTTP using a copy of the client that does not follow redirects.
 */
public final class RemoteAssetLoader implements UriFetcher {
    public final z_2 client;

    // Cancels the wrapped HTTP call when invoked
    private static final class CancelCall extends y9.k_2 implements x9.a_2 {
        CancelCall(Object call) {
            super(0, call, e_2.class, "cancel", "cancel()V", 0);
        }

        public final void cancelCall() {
            ((e_2) this.b).cancel();
        }

        @Override
        public Object c() {
            cancelCall();
            return h9.s_2.a;
        }
    }

    public RemoteAssetLoader(z_2 httpClient) {
        y9.l_2.e(httpClient, "httpClient");
        // The stored client is the redirect-free copy, not the one passed in.
        this.client = AssetErrors.withAssetTimeouts(httpClient);
    }

    @Override
    public StreamSource open(URI uri, CancellationToken2 cancellation) throws IOException, AssetException {
        y9.l_2.e(uri, "uri");
        y9.l_2.e(cancellation, "cancellation");
        // Fails with CANCELLED before any request is built.
        cancellation.throwIfClosed();
        z_2 httpClient = this.client;
        e_2 call = httpClient.a(new b0_2.a_2().j(uri.toString()).b().a());
        // Registering before execute lets a cancellation during the blocking call abort it. If the
        // token is already closed, the call is cancelled right here.
        Closeable registration = cancellation.addListener(new CancelCall(call));
        try {
            // On success the registration is handed to the response, which releases it on close.
            return new RemoteAssetResponse(call.execute(), registration);
        } catch (Throwable th) {
            // On any failure the listener is removed so the token does not keep the dead call.
            registration.close();
            throw th;
        }
    }
}
