/*
 * Exposes an OkHttp Response through the file-transfer ResponseBody interface. It holds the token
 * registration that can cancel the underlying call until close.
 */
package app.media;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpResponse implements app.filetransfer.ResponseBody {
    public final Response response;

    public final Closeable cancellationRegistration;

    public OkHttpResponse(Response response, Closeable cancellationRegistration) {
        Intrinsics.checkNotNullParameter(response, "response");
        Intrinsics.checkNotNullParameter(cancellationRegistration, "cancellationRegistration");
        this.response = response;
        this.cancellationRegistration = cancellationRegistration;
    }

    @Override
    public int getStatusCode() {
        return response.code();
    }

    @Override
    public String getLocation() {
        return response.header("Location");
    }

    @Override
    public String getContentType() {
        // Returns null when there is no body or when the body declares no media type.
        ResponseBody body = response.body();
        if (body != null) {
            MediaType type = body.contentType();
            if (type != null) return type.toString();
        }
        return null;
    }

    @Override
    public long getContentLength() {
        ResponseBody body = response.body();
        // With no body this returns -1, and OkHttp also reports -1 when the length is unknown.
        if (body != null) return body.contentLength();
        return -1L;
    }

    @Override
    public InputStream openStream() {
        ResponseBody body = response.body();
        // Returns null when there is no body. The stream belongs to the response, so close below
        // also ends it.
        if (body != null) return body.byteStream();
        return null;
    }

    @Override
    public void close() throws IOException {
        // The registration is released first, so a later cancellation of the token no longer
        // reaches the call being closed.
        cancellationRegistration.close();
        response.close();
    }

}
