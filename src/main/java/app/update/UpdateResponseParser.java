package app.update;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import k5.JsonElement;
import k5.JsonObject;
import k5.JsonParser;
import k5.JsonPrimitive;

import fa.StringsKt;

import x9.Function1;

import y9.Intrinsics;

public abstract class UpdateResponseParser {

    /**
     * The "dev" flavor passes only when preview is on. Every flavor also needs isEnabled, so
     * ("dev", false, true) gives false and ("yingyongbao", false, true) gives true.
     */
    public static final boolean isEnabledForFlavor(String flavor, boolean isPreview, boolean isEnabled) {
        Intrinsics.e(flavor, "flavor");
        return isEnabled && (!Intrinsics.a(flavor, "dev") || isPreview);
    }

    /**
     * Business skips (non-zero code, empty or mismatched channel) report a reason to onIgnored and
     * return null. A reply that offers nothing newer returns null silently. Malformed replies
     * throw ApkUpdateException. Channel checks run before the version checks, so a wrong channel
     * never yields a candidate.
     */
    public static final UpdateCandidate parseCandidate(String json, long currentVersionCode, String expectedChannel, Function1 onIgnored) throws ApkUpdateException {
        UpdateCandidate candidate;
        Intrinsics.e(json, "json");
        Intrinsics.e(expectedChannel, "expectedChannel");
        Intrinsics.e(onIgnored, "onIgnored");

        JsonObject json2 = new JsonParser().b(json).e();

        JsonElement element = json2.r("code");
        if (element == null || !element.l()) {
            throw new ApkUpdateException("MISSING_CODE");
        }

        int code = element.c();
        if (code != 0) {
            onIgnored.b("BUSINESS_CODE_" + code);
            return null;
        }

        JsonElement element2 = json2.r("data");
        JsonObject data = (element2 == null || !element2.k()) ? null : element2.e();
        if (data == null) {
            throw new ApkUpdateException("MISSING_DATA");
        }

        String channelCode = StringsKt.Q0(optStringField(data, "channelCode")).toString();
        String expectedChannelTrimmed = StringsKt.Q0(expectedChannel).toString();
        if (channelCode.length() == 0) {
            onIgnored.b("CHANNEL_EMPTY");
            return null;
        }
        if (!Intrinsics.a(channelCode, expectedChannelTrimmed)) {
            onIgnored.b("CHANNEL_MISMATCH");
            return null;
        }

        // needUpdate in data wins over the top-level field. When both are absent, parseNeedUpdate
        // treats the update as needed.
        JsonElement dataUpdateElement = data.r("needUpdate");
        if (dataUpdateElement == null) {
            dataUpdateElement = json2.r("needUpdate");
        }
        boolean needUpdate = parseNeedUpdate(dataUpdateElement);

        JsonElement versionCodeElement = data.r("versionCode");
        if (versionCodeElement == null) {
            throw new ApkUpdateException("MISSING_VERSION_CODE");
        }
        // A missing versionCode and a wrongly typed one produce different error codes.
        if (!versionCodeElement.l() || !versionCodeElement.f().q()) {
            throw new ApkUpdateException("INVALID_VERSION_CODE");
        }

        long versionCode = versionCodeElement.g();

        // Needs needUpdate and a strictly higher version. An equal versionCode returns null.
        if (!UpdatePolicy.INSTANCE.shouldOfferUpdate(currentVersionCode, versionCode, needUpdate)) {
            return null;
        }

        String downloadUrlString = optStringField(data, "downloadUrl");
        // The result is discarded, so only a failure from this call changes the outcome. The raw
        // string is what gets stored.
        HttpClientHolder.INSTANCE.parseDownloadUrl(downloadUrlString);

        String displayVersionName = optStringField(data, "versionName");
        String versionLabel = displayVersionName;
        // Falls back to the numeric version as the label, so 1203 becomes "1203".
        if (StringsKt.b0(displayVersionName)) {
            versionLabel = String.valueOf(versionCode);
        }

        String updateDescription = optStringField(data, "updateDescription");

        candidate = new UpdateCandidate(
                versionCode,
                versionLabel,
                downloadUrlString,
                updateDescription,
                channelCode
        );

        return candidate;
    }

    /**
     * An absent element or JSON null means an update is needed. As text, only "0", "1", "true" and
     * "false" are accepted, in any letter case. Anything else throws INVALID_NEED_UPDATE.
     */
    public static final boolean parseNeedUpdate(JsonElement jsonElement) throws ApkUpdateException {
        if (jsonElement == null || jsonElement.j()) {
            return true;
        }

        if (!jsonElement.l()) {
            throw new ApkUpdateException("INVALID_NEED_UPDATE");
        }

        JsonPrimitive primitive = jsonElement.f();

        if (primitive.o()) {
            return primitive.a();
        }
        if (primitive.q()) {
            return primitive.c() != 0;
        }
        if (!primitive.s()) {
            throw new ApkUpdateException("INVALID_NEED_UPDATE");
        }

        String text = primitive.h();
        Intrinsics.d(text, "getAsString(...)");

        // Locale.ROOT keeps "TRUE" lowering to "true" whatever the device locale.
        String lowerCase = text.toLowerCase(Locale.ROOT);
        Intrinsics.d(lowerCase, "toLowerCase(...)");

        // Matches on hashCode first and then confirms with equals. "0".hashCode() is 48 and
        // "1".hashCode() is 49, and a colliding string still reaches a throw.
        int hash = lowerCase.hashCode();
        if (hash == 48) {
            if (lowerCase.equals("0")) {
                return false;
            }
            throw new ApkUpdateException("INVALID_NEED_UPDATE");
        }
        if (hash == 49) {
            if (lowerCase.equals("1")) {
                return true;
            }
            throw new ApkUpdateException("INVALID_NEED_UPDATE");
        }
        if (hash == 3569038) {
            if (lowerCase.equals("true")) {
                return true;
            }
            throw new ApkUpdateException("INVALID_NEED_UPDATE");
        }
        if (hash != 97196323 || !lowerCase.equals("false")) {
            throw new ApkUpdateException("INVALID_NEED_UPDATE");
        }
        return false;
    }

    /**
     * Decodes the bytes as UTF-8. A result that fails the blank check throws CREDENTIALS_MISSING.
     */
    public static final String decodeCredential(byte[] value) throws ApkUpdateException {
        Intrinsics.e(value, "value");
        Charset UTF_8 = StandardCharsets.UTF_8;
        Intrinsics.d(UTF_8, "UTF_8");
        String str = new String(value, UTF_8);
        if (StringsKt.b0(str)) {
            throw new ApkUpdateException("CREDENTIALS_MISSING");
        }
        return str;
    }

    /**
     * Never returns null. A missing key or a non-primitive value gives an empty string.
     */
    public static final String optStringField(JsonObject json, String key) {
        JsonElement element = json.r(key);
        String value = null;
        if (element != null) {
            JsonPrimitive primitive = element.l() ? element.f() : null;
            if (primitive != null) {
                value = primitive.h();
            }
        }
        return value == null ? "" : value;
    }

    /**
     * Scheme and host must match exactly. The dev flavor additionally requires preview, whatever
     * the URL.
     */
    public static final void validateEndpoint(String flavor, boolean isPreview, ta.HttpUrl url) throws ApkUpdateException {
        Intrinsics.e(flavor, "flavor");
        Intrinsics.e(url, "url");

        if (Intrinsics.a(flavor, "dev")) {
            if (!isPreview || !Intrinsics.a(url.s(), "https") || !Intrinsics.a(url.i(), "updates.service.example")) {
                throw new ApkUpdateException("INVALID_DEV_ENDPOINT");
            }
        } else if (!Intrinsics.a(url.s(), "https") || !Intrinsics.a(url.i(), "updates.service.example")) {
            throw new ApkUpdateException("INVALID_GENERAL_ENDPOINT");
        }
    }
}
