/*
 * Adapts an OkHttp Response to StreamSource, exposing its status code, Location header, content
 * length and body stream. close shuts the response and then the cancellation registration handed
 * over by RemoteAssetLoader.open. After close, the token no longer refers to this call.
 */
package canvas2d;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class RemoteAssetResponse implements StreamSource {
    public final Closeable cancellationRegistration;
    public final Response response;

    public RemoteAssetResponse(Response response, Closeable cancellationRegistration) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(response, "response");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cancellationRegistration, "cancellationRegistration");
        this.response = response;
        this.cancellationRegistration = cancellationRegistration;
    }

    @Override
    public void close() throws IOException {
        try {
            this.response.close();
        } finally {
            // Runs in finally so the registration is released even when closing the response
            // throws.
            this.cancellationRegistration.close();
        }
    }

    @Override
    public long getContentLength() {
        ResponseBody body = this.response.body();
        // -1 when there is no body; OkHttp's contentLength also returns -1 when the length is
        // unknown.
        return body != null ? body.contentLength() : -1L;
    }

    @Override
    public String getLocation() {
        // Null when the header is absent; with redirects turned off, this is how a caller learns a
        // redirect target.
        return this.response.header("Location");
    }

    @Override
    public int getStatusCode() {
        return this.response.code();
    }

    @Override
    public InputStream openStream() {
        ResponseBody body = this.response.body();
        if (body != null) {
            // The stream reads from the response body, so close above ends it; read it before
            // calling close.
            return body.byteStream();
        }
        return null;
    }
}
