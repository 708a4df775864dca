package network;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The HTTP side of DLNA control: UPnP GENA SUBSCRIBE / UNSUBSCRIBE (methods HttpURLConnection
 * refuses), SOAP POSTs and plain GETs. A status other than 2xx fails the call.
 */
public final class SimpleHttpClient implements HttpService {
    public static final MediaType XML = MediaType.get("text/xml; charset=\"utf-8\"");
    public final OkHttpClient client;

    public SimpleHttpClient(int connectTimeoutMs, int readTimeoutMs, OkHttpClient client) {
        this.client = client != null ? client : new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    // Mask bits 1 and 2 default the connect and read timeouts to 5000 ms, bit 4 the client.
    public SimpleHttpClient(int connectTimeoutMs, int readTimeoutMs, OkHttpClient client, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 5000 : connectTimeoutMs, (mask & 2) != 0 ? 5000 : readTimeoutMs, (mask & 4) != 0 ? null : client);
    }

    /** SUBSCRIBE to eventSubUrl with the callback URL; returns the response headers (SID, TIMEOUT). */
    @Override
    public Map fetchHeaders(String eventSubUrl, String callbackUrl, int timeoutSeconds) throws IOException {
        Request request = new Request.Builder().url(eventSubUrl).method("SUBSCRIBE", null)
                .header("CALLBACK", "<" + callbackUrl + ">")
                .header("NT", "upnp:event")
                .header("TIMEOUT", "Second-" + timeoutSeconds)
                .build();
        try (Response response = execute(request)) {
            Map<String, String> headers = new LinkedHashMap<>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            return headers;
        }
    }

    /** POSTs a SOAP body with its SOAPACTION; returns the response body. */
    @Override
    public String encode(String controlUrl, String soapAction, String body) {
        Request request = new Request.Builder().url(controlUrl)
                .post(RequestBody.create(body, XML))
                .header("SOAPACTION", "\"" + soapAction + "\"")
                .build();
        try (Response response = execute(request)) {
            return response.body().string();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** UNSUBSCRIBE the subscription sid from eventSubUrl. */
    @Override
    public void upload(String eventSubUrl, String sid) throws IOException {
        Request request = new Request.Builder().url(eventSubUrl).method("UNSUBSCRIBE", null).header("SID", sid).build();
        execute(request).close();
    }

    @Override
    public String get(String url) throws IOException {
        try (Response response = execute(new Request.Builder().url(url).build())) {
            return response.body().string();
        }
    }

    private Response execute(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException(request.method() + " " + request.url() + " failed: HTTP " + response.code());
        }
        return response;
    }
}
