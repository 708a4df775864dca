package app.update;

import android.content.Context;
import android.os.Build;

import com.talterio.toolkit.utils.log.L;

import h9.Unit;

import java.util.concurrent.TimeUnit;

import k5.JsonElement;
import k5.JsonObject;

import ta.HttpUrl;
import ta.MediaType;
import ta.OkHttpClient;
import ta.Request;
import ta.RequestBody;
import ta.Response;
import ta.ResponseBody;

import config.EncodedStrings;

import fa.StringsKt;

import h9.Result;
import h9.ResultKt;

import t9.CloseableKt;

import y9.DefaultConstructorMarker;
import y9.Intrinsics;

/**
 * Fetches update metadata with one JSON POST and turns the reply into at most one UpdateCandidate.
 */
public final class UpdateApiClient {

    public static final Companion Companion = new Companion(null);

    /**
     * Used for both the Accept header and the request body.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.e.a("application/json; charset=utf-8");

    public final Context context;
    public final OkHttpClient httpClient;

    public UpdateApiClient(Context context) {
        Intrinsics.e(context, "context");

        this.context = context;
        OkHttpClient.Builder dispatcher = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        this.httpClient = dispatcher.e(8L, timeUnit).S(15L, timeUnit).V(8L, timeUnit).d(20L, timeUnit).j(false).k(false).c();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * Returns Unit so it can serve as the Function1 callback given to parseCandidate.
     */
    public static final Unit logIgnored(String reason) {
        L.logW("apk update ignored: " + reason);
        return Unit.a;
    }

    /**
     * Throws ApkUpdateException when either stored credential decodes to a blank string. Device
     * MAC fields and dnum are always sent empty, and null Build fields become empty strings. The
     * channel code here must equal the expectedChannel passed to the parser, or every reply is
     * ignored as CHANNEL_MISMATCH.
     */
    public final JsonObject buildRequestJson() throws ApkUpdateException {
        JsonObject jsonObject = new JsonObject();
        jsonObject.o("action", "updateinfo");
        JsonObject jsonObject2 = new JsonObject();
        byte[] apiKey = EncodedStrings.APK_UPDATE_API_KEY;
        Intrinsics.d(apiKey, "APK_UPDATE_API_KEY");
        jsonObject2.o("apikey", UpdateResponseParser.decodeCredential(apiKey));
        byte[] apiSecret = EncodedStrings.APK_UPDATE_API_SECRET;
        Intrinsics.d(apiSecret, "APK_UPDATE_API_SECRET");
        jsonObject2.o("secretkey", UpdateResponseParser.decodeCredential(apiSecret));
        jsonObject2.o("packagename", this.context.getPackageName());
        Unit unit = Unit.a;
        jsonObject.m("developer", jsonObject2);
        jsonObject.m("user", null);
        JsonObject jsonObject3 = new JsonObject();
        jsonObject3.o("mac", "");
        jsonObject3.o("ethMac", "");
        jsonObject3.o("dnum", "");
        String str = Build.DEVICE;
        if (str == null) {
            str = "";
        }
        jsonObject3.o("clientType", str);
        String str2 = Build.MODEL;
        if (str2 == null) {
            str2 = "";
        }
        jsonObject3.o("model", str2);
        String str3 = Build.BRAND;
        if (str3 == null) {
            str3 = "";
        }
        jsonObject3.o("brand", str3);
        jsonObject.m("device", jsonObject3);
        JsonObject jsonObject4 = new JsonObject();
        jsonObject4.o("channelCode", "yingyongbao");
        jsonObject4.n("start", 0);
        jsonObject4.n("rows", 20);
        jsonObject.m("param", jsonObject4);
        return jsonObject;
    }

    /**
     * Synchronous network call. The result is a Result holding a candidate, or null when the reply
     * is ignored or offers nothing newer. Any throwable, including network errors and
     * ApkUpdateException, comes back as a failure Result instead of propagating.
     */
    public final Object fetchCandidate(long currentVersionCode) {
        try {
            Result.Companion companion = Result.b;
            HttpUrl metadataUrl = UpdateChannel.INSTANCE.getMetadataUrl();

            JsonElement jsonElementBuildRequestJson = buildRequestJson();
            String requestJson = jsonElementBuildRequestJson.toString();

            Request request = new Request.Builder()
                    .k(metadataUrl)
                    .c("Accept", JSON_MEDIA_TYPE.toString())
                    .f(RequestBody.a.c(requestJson, JSON_MEDIA_TYPE))
                    .a();

            Response response = this.httpClient.a(request).execute();

            UpdateCandidate parseCandidate;
            try {
                checkResponse(response);
                ResponseBody body = response.a();
                if (body == null) {
                    throw new ApkUpdateException("EMPTY_RESPONSE");
                }
                // 1048576 bytes is 1 MiB. Oversized replies are rejected before the body is turned
                // into a string.
                if (body.j() > 1048576L) {
                    throw new ApkUpdateException("RESPONSE_TOO_LARGE");
                }
                parseCandidate = UpdateResponseParser.parseCandidate(body.U(), currentVersionCode, "yingyongbao", reason -> logIgnored((String) reason));
                if (parseCandidate != null) {
                    L.logD("apk update candidate accepted: versionCode=" + parseCandidate.getVersionCode() + ", channel=" + parseCandidate.getChannelCode());
                }
            } catch (Throwable error) {
                try {
                    throw error;
                } catch (Throwable rethrown) {
                    CloseableKt.a(response, error);
                    throw rethrown;
                }
            }

            // Success path closes the response only after parsing has finished reading the body.
            CloseableKt.a(response, null);

            Result.Companion companion2 = Result.b;
            return Result.b(parseCandidate);

        } catch (Throwable failure) {
            Result.Companion companion3 = Result.b;
            return Result.b(ResultKt.a(failure));
        }
    }

    /**
     * Throws HTTP_ plus the code when the response fails the success check. It also throws when
     * the media type does not match "json" ignoring case. A missing media type becomes empty and
     * fails that check too.
     */
    public final void checkResponse(Response response) throws ApkUpdateException {
        if (!response.O()) {
            throw new ApkUpdateException("HTTP_" + response.j());
        }

        MediaType mediaType = response.a() != null ? response.a().l() : null;

        String contentType = mediaType != null ? mediaType.h() : null;
        if (contentType == null) {
            contentType = "";
        }

        if (!StringsKt.L(contentType, "json", true)) {
            throw new ApkUpdateException("UNEXPECTED_CONTENT_TYPE");
        }
    }
}
