package canvas2d;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import ta.d0_2;
import ta.e0_2;

/**
 * Wraps one HTTP response together with the cancellation registration that must be released with
 * it.
 */
public final class RemoteAssetResponse implements StreamSource {
    public final Closeable cancellationRegistration;
    public final d0_2 response;

    public RemoteAssetResponse(d0_2 response, Closeable cancellationRegistration) {
        y9.l_2.e(response, "response");
        y9.l_2.e(cancellationRegistration, "cancellationRegistration");
        this.response = response;
        this.cancellationRegistration = cancellationRegistration;
    }

    @Override
    public void close() throws IOException {
        // The finally block releases the registration even if closing the response throws.
        try {
            this.response.close();
        } finally {
            this.cancellationRegistration.close();
        }
    }

    @Override
    public long getContentLength() {
        e0_2 body = this.response.a();
        // Returns -1 when the response has no body.
        return body != null ? body.j() : -1L;
    }

    @Override
    public String getContentType() {
        return d0_2.E(this.response, "Location", null, 2, null);
    }

    @Override
    public int getStatusCode() {
        return this.response.j();
    }

    @Override
    public InputStream openStream() {
        e0_2 body = this.response.a();
        // Returns null when there is no body, so callers must check.
        if (body != null) {
            return body.a();
        }
        return null;
    }
}
