/*
 * Fetches update metadata over HTTP. buildRequestJson assembles the request body from decoded
 * credentials, the package name and device fields. fetchCandidate posts that body to the URL from
 * UpdateChannel, then checkResponse and a size check gate the reply before UpdateResponseParser
 * turns it into a candidate. Every call goes through one OkHttpClient per instance, built in the
 * constructor with fixed timeouts and redirects off. Replies the parser ignores are logged through
 * logIgnored, and every failure reaches the caller as an exception.
 */
package app.update;

import android.content.Context;
import android.os.Build;

import com.talterio.toolkit.utils.log.L;

import kotlin.Unit;

import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import config.EncodedStrings;

import kotlin.text.StringsKt;


import kotlin.io.CloseableKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateApiClient {

    public static final Companion Companion = new Companion(null);

    /**
     * Serves both as the Accept header value and as the request body's media type.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    public final Context context;
    public final OkHttpClient httpClient;

    public UpdateApiClient(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        this.context = context;
        OkHttpClient.Builder dispatcher = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // Timeouts are 8 s to connect, 15 s per read, 8 s per write and 20 s for the whole call.
        // Redirects are not followed, so a 3xx reply reaches checkResponse and fails there, for
        // example as HTTP_302.
        this.httpClient = dispatcher.connectTimeout(8L, timeUnit).readTimeout(15L, timeUnit).writeTimeout(8L, timeUnit).callTimeout(20L, timeUnit).followRedirects(false).followSslRedirects(false).build();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * Returns Unit so it can serve as the onIgnored callback that parseCandidate invokes with a
     * reason such as CHANNEL_MISMATCH.
     */
    public static final Unit logIgnored(String reason) {
        L.logW("apk update ignored: " + reason);
        return Unit.INSTANCE;
    }

    public final JsonObject buildRequestJson() throws ApkUpdateException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("action", "updateinfo");
        JsonObject jsonObject2 = new JsonObject();
        // decodeCredential throws CREDENTIALS_MISSING when the key or the secret decodes to blank
        // text, so no body is built without both.
        byte[] apiKey = EncodedStrings.APK_UPDATE_API_KEY;
        Intrinsics.checkNotNullExpressionValue(apiKey, "APK_UPDATE_API_KEY");
        jsonObject2.addProperty("apikey", UpdateResponseParser.decodeCredential(apiKey));
        byte[] apiSecret = EncodedStrings.APK_UPDATE_API_SECRET;
        Intrinsics.checkNotNullExpressionValue(apiSecret, "APK_UPDATE_API_SECRET");
        jsonObject2.addProperty("secretkey", UpdateResponseParser.decodeCredential(apiSecret));
        jsonObject2.addProperty("packagename", this.context.getPackageName());
        Unit unit = Unit.INSTANCE;
        jsonObject.add("developer", jsonObject2);
        jsonObject.add("user", null);
        JsonObject device = new JsonObject();
        device.addProperty("mac", "");
        device.addProperty("ethMac", "");
        device.addProperty("dnum", "");
        // Build fields can be null, so each one falls back to an empty string before it is stored.
        String clientType = Build.DEVICE;
        if (clientType == null) {
            clientType = "";
        }
        device.addProperty("clientType", clientType);
        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }
        device.addProperty("model", model);
        String brand = Build.BRAND;
        if (brand == null) {
            brand = "";
        }
        device.addProperty("brand", brand);
        jsonObject.add("device", device);
        JsonObject param = new JsonObject();
        // This channel code is the same fixed value that parseCandidate later expects back in
        // data.channelCode.
        param.addProperty("channelCode", "yingyongbao");
        param.addProperty("start", 0);
        param.addProperty("rows", 20);
        jsonObject.add("param", param);
        return jsonObject;
    }

    /**
     * Synchronous network call. The result is a candidate, or null when the reply is ignored or
     * offers nothing newer. Any throwable, including network errors and ApkUpdateException, is
     * thrown to the caller, which wraps the call in runCatching.
     */
    public final UpdateCandidate fetchCandidate(long currentVersionCode) throws Exception {
        {
            // Resolved before the request is built, so a disabled channel or a rejected URL throws
            // without touching the network.
            HttpUrl metadataUrl = UpdateChannel.INSTANCE.getMetadataUrl();

            JsonElement jsonElementBuildRequestJson = buildRequestJson();
            String requestJson = jsonElementBuildRequestJson.toString();

            Request request = new Request.Builder()
                    .url(metadataUrl)
                    .header("Accept", JSON_MEDIA_TYPE.toString())
                    .post(RequestBody.create(requestJson, JSON_MEDIA_TYPE))
                    .build();

            // execute blocks the calling thread until the reply arrives or one of the
            // constructor's timeouts fires.
            Response response = this.httpClient.newCall(request).execute();

            UpdateCandidate parseCandidate;
            // From here on the response is closed on every path: the catch closes it with the
            // failure attached and rethrows, and the normal path closes it after parsing.
            try {
                checkResponse(response);
                ResponseBody body = response.body();
                if (body == null) {
                    throw new ApkUpdateException("EMPTY_RESPONSE");
                }
                // The check uses the declared length: a body announcing more than 1048576 bytes (1
                // MiB) is refused before body.string reads it into memory.
                if (body.contentLength() > 1048576L) {
                    throw new ApkUpdateException("RESPONSE_TOO_LARGE");
                }
                // The expected channel matches the one sent in the request. A null result covers
                // both ignored replies, which are logged, and replies offering nothing newer.
                parseCandidate = UpdateResponseParser.parseCandidate(body.string(), currentVersionCode, "yingyongbao", reason -> logIgnored((String) reason));
                if (parseCandidate != null) {
                    L.logD("apk update candidate accepted: versionCode=" + parseCandidate.getVersionCode() + ", channel=" + parseCandidate.getChannelCode());
                }
            } catch (Throwable error) {
                try {
                    throw error;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(response, error);
                    throw rethrown;
                }
            }

            CloseableKt.closeFinally(response, null);

            return parseCandidate;
        }
    }

    /**
     * Success means an HTTP 2xx code; any other code throws with the code appended, e.g. 404
     * becomes HTTP_404.
     */
    public final void checkResponse(Response response) throws ApkUpdateException {
        if (!response.isSuccessful()) {
            throw new ApkUpdateException("HTTP_" + response.code());
        }

        MediaType mediaType = response.body() != null ? response.body().contentType() : null;

        // Only the subtype is tested, case-insensitively, for json. application/json and
        // application/problem+json pass and text/html fails; a missing body or content type
        // becomes an empty string, which fails.
        String contentType = mediaType != null ? mediaType.subtype() : null;
        if (contentType == null) {
            contentType = "";
        }

        if (!StringsKt.contains(contentType, "json", true)) {
            throw new ApkUpdateException("UNEXPECTED_CONTENT_TYPE");
        }
    }
}
