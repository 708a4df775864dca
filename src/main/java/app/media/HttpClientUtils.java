package app.media;

import kotlin.NoWhenBranchMatchedException;

import okio.Buffer;
import okio.BufferedSource;

import java.io.IOException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

/**
 * OkHttp client configuration and request building factory functions.
 */
public abstract class HttpClientUtils {

    /**
     * Returns a copy of {@code client} rebuilt with {@code retryOnConnectionFailure(true)}.
     */
    public static final OkHttpClient withRetryOnFailure(OkHttpClient client) {
        Intrinsics.checkNotNullParameter(client, "client");
        return client.newBuilder()
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Builds a request for {@code url} whose multipart body holds a single form-data part
     * with the given field name, file name and file body. Custom headers are added to the
     * built request.
     */
    public static final Request buildMultipartRequest(String url, String fieldName, String fileName, RequestBody fileBody, Map headers) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(fieldName, "fieldName");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(fileBody, "fileBody");
        Intrinsics.checkNotNullParameter(headers, "headers");
        // The body always holds exactly one file part, with the given field and file names.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(fieldName, fileName, fileBody)
                .build();
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(body);
        // Headers are added after the body is set. A non-String key or value throws
        // ClassCastException.
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            builder.addHeader((String) entry.getKey(), (String) entry.getValue());
        }
        return builder.build();
    }

    /**
     * Builds a client with fixed time settings (15 s, two of 5 min, 0 ms) with retry on
     * connection failure and both kinds of redirect following disabled.
     */
    public static final OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(5L, TimeUnit.MINUTES)
                .readTimeout(5L, TimeUnit.MINUTES)
                .callTimeout(0L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    /**
     * Same settings as {@link #createClient()}, except that redirect following keeps
     * its builder default.
     */
    public static final OkHttpClient createBasicClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(5L, TimeUnit.MINUTES)
                .readTimeout(5L, TimeUnit.MINUTES)
                .callTimeout(0L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    /**
     * Reads {@code source} into a buffer and returns its UTF-8 text at end of stream, or
     * throws {@link ReadLimitException} once more than {@code limit} bytes have been read.
     * Each read asks for at most 8192 bytes and never goes past {@code limit + 1} bytes.
     */
    public static final String readBoundedString(BufferedSource source, long limit)
            throws ReadLimitException, IOException {
        Intrinsics.checkNotNullParameter(source, "source");
        Buffer buffer = new Buffer();
        long total = 0L;
        // With limit 10, each read asks for at most 11 bytes. A total of 11 throws, and exactly 10
        // bytes then end of stream returns the text.
        while (total <= limit) {
            // Reading one byte past the limit is how an oversize stream is told apart from one
            // that ends exactly at the limit.
            long room = 1L + limit - total;
            long read = source.read(buffer, Math.min((long) 8192, room));
            // A negative read means end of stream, and everything buffered so far is decoded as
            // UTF-8. An empty source with limit 0 returns "".
            if (read < 0) return buffer.readUtf8();
            total += read;
        }
        // A negative limit skips the loop and always throws.
        throw new ReadLimitException();
    }

    /** Default-argument form: bit 2 of {@code mask} selects a limit of 65536 bytes. */
    public static String readBoundedString(BufferedSource source, long limit, int mask, Object marker) throws ReadLimitException, IOException {
        // When mask has the 2 bit set, the limit argument is ignored. The marker is never read.
        return readBoundedString(source, (mask & 2) != 0 ? 65_536L : limit);
    }

    /**
     * At most one of the callbacks runs across all concurrent callers, because each move into
     * SETTLED succeeds only once.
     */
    public static final void settleTerminal(TerminalState terminal,
                                           Function0 onSettled,
                                           Function0 onCancelled) {
        Intrinsics.checkNotNullParameter(terminal, "terminal");
        Intrinsics.checkNotNullParameter(onSettled, "onSettled");
        Intrinsics.checkNotNullParameter(onCancelled, "onCancelled");
        while (true) {
            switch (terminal.getState()) {
                case ACTIVE:
                    if (terminal.trySettle()) {
                        onSettled.invoke();
                        return;
                    }
                    // A failed compare-and-set means another thread changed the state, so the loop
                    // reads it again.
                    break;
                case CANCELLED:
                    if (terminal.trySettleAfterCancel()) {
                        onCancelled.invoke();
                        return;
                    }
                    break;
                // The state is already settled, so neither callback runs.
                case SETTLED:
                    return;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }
}
