package app.media;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.filetransfer.CancellationToken;
import app.filetransfer.DownloadException;
import app.filetransfer.ResponseBody;
import app.filetransfer.ResponseFetcher;

/** Adapts an {@link OkHttpClient} to {@link ResponseFetcher}. */
public final class OkHttpFetcher implements ResponseFetcher {
    public final OkHttpClient client;

    public OkHttpFetcher(OkHttpClient client) {
        Intrinsics.checkNotNullParameter(client, "client");
        this.client = client;
    }

    @Override
    public ResponseBody fetch(URI uri, Map headers, CancellationToken token)
            throws IOException, DownloadException {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(headers, "headers");
        Intrinsics.checkNotNullParameter(token, "token");
        // Checking first means no request is built or sent for a token that is already cancelled.
        token.throwIfCancelled();
        Request.Builder builder = new Request.Builder().url(uri.toString()).get();
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            builder.addHeader((String) entry.getKey(), (String) entry.getValue());
        }
        Set<String> headerKeys = headers.keySet();
        boolean hasAcceptHeader = false;
        if (!Objects.nonNull(headerKeys) || !headerKeys.isEmpty()) {
            Iterator it = headerKeys.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                // Header names compare without regard to case, so "accept" or "ACCEPT" also
                // suppresses the default.
                if (StringsKt.equals(key, "Accept", true)) {
                    hasAcceptHeader = true;
                    break;
                }
            }
        }
        if (!hasAcceptHeader) {
            builder.addHeader("Accept", "image/*");
        }
        Call call = client.newCall(builder.build());
        // On success, ownership of the registration passes to OkHttpResponse, whose close releases
        // it. On any failure the registration is closed here and the throwable is rethrown
        // unchanged.
        Closeable registration = token.register(new CancelCall(call));
        try {
            return new OkHttpResponse(call.execute(), registration);
        } catch (Throwable throwable) {
            registration.close();
            throw throwable;
        }
    }
}
