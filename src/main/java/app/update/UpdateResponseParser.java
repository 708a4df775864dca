/*
 * Static helpers that gate the update channel and turn the server's update-info reply into an
 * UpdateCandidate. isEnabledForFlavor and validateEndpoint decide whether and where requests may
 * go, and decodeCredential supplies the request credentials. parseCandidate checks the reply step
 * by step using parseNeedUpdate and optStringField. A malformed reply throws ApkUpdateException
 * with a reason code. A nonzero business code or an empty or mismatched channel is reported
 * through onIgnored and yields null.
 */
package app.update;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kotlin.text.StringsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public abstract class UpdateResponseParser {

    public static final boolean isEnabledForFlavor(String flavor, boolean isPreview, boolean isEnabled) {
        Intrinsics.checkNotNullParameter(flavor, "flavor");
        // The dev flavor is enabled only in preview, so ("dev", false, true) gives false; any
        // other flavor follows isEnabled alone.
        return isEnabled && (!Intrinsics.areEqual(flavor, "dev") || isPreview);
    }

    public static final UpdateCandidate parseCandidate(String json, long currentVersionCode, String expectedChannel, Function1 onIgnored) throws ApkUpdateException {
        UpdateCandidate candidate;
        Intrinsics.checkNotNullParameter(json, "json");
        Intrinsics.checkNotNullParameter(expectedChannel, "expectedChannel");
        Intrinsics.checkNotNullParameter(onIgnored, "onIgnored");

        JsonObject json2;
        try {
            // Any parse failure becomes INVALID_RESPONSE, including a top-level array or primitive
            // that getAsJsonObject rejects.
            json2 = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApkUpdateException("INVALID_RESPONSE");
        }

        JsonElement element = json2.get("code");
        if (element == null || !element.isJsonPrimitive()) {
            throw new ApkUpdateException("MISSING_CODE");
        }

        int code;
        try {
            // getAsInt also accepts a numeric string such as "0"; text that does not parse as an
            // int becomes INVALID_CODE.
            code = element.getAsInt();
        } catch (RuntimeException e) {
            throw new ApkUpdateException("INVALID_CODE");
        }
        // A nonzero code is reported as a refusal, not thrown as an error: onIgnored gets
        // BUSINESS_CODE_ plus the code, e.g. BUSINESS_CODE_5, and null is returned.
        if (code != 0) {
            onIgnored.invoke("BUSINESS_CODE_" + code);
            return null;
        }

        JsonElement element2 = json2.get("data");
        JsonObject data = (element2 == null || !element2.isJsonObject()) ? null : element2.getAsJsonObject();
        if (data == null) {
            throw new ApkUpdateException("MISSING_DATA");
        }

        // Both sides are trimmed before comparing, so surrounding spaces do not cause a mismatch.
        // A missing or non-primitive channel reads as empty.
        String channelCode = StringsKt.trim((CharSequence) optStringField(data, "channelCode")).toString();
        String expectedChannelTrimmed = StringsKt.trim((CharSequence) expectedChannel).toString();
        if (channelCode.length() == 0) {
            onIgnored.invoke("CHANNEL_EMPTY");
            return null;
        }
        if (!Intrinsics.areEqual(channelCode, expectedChannelTrimmed)) {
            onIgnored.invoke("CHANNEL_MISMATCH");
            return null;
        }

        // needUpdate is looked up in data first, then in the top-level object; if it is absent
        // from both, parseNeedUpdate treats it as true.
        JsonElement dataUpdateElement = data.get("needUpdate");
        if (dataUpdateElement == null) {
            dataUpdateElement = json2.get("needUpdate");
        }
        boolean needUpdate = parseNeedUpdate(dataUpdateElement);

        JsonElement versionCodeElement = data.get("versionCode");
        if (versionCodeElement == null) {
            throw new ApkUpdateException("MISSING_VERSION_CODE");
        }
        // Only a JSON number is accepted, so a quoted "5" fails as INVALID_VERSION_CODE.
        if (!versionCodeElement.isJsonPrimitive() || !versionCodeElement.getAsJsonPrimitive().isNumber()) {
            throw new ApkUpdateException("INVALID_VERSION_CODE");
        }

        long versionCode = versionCodeElement.getAsLong();

        // A reply that offers nothing newer returns null without calling onIgnored.
        if (!UpdatePolicy.INSTANCE.shouldOfferUpdate(currentVersionCode, versionCode, needUpdate)) {
            return null;
        }

        String downloadUrlString = optStringField(data, "downloadUrl");
        // The URL string goes to parseDownloadUrl before the candidate is built, so anything that
        // call throws stops the parse. The candidate keeps the original string.
        HttpClientHolder.INSTANCE.parseDownloadUrl(downloadUrlString);

        String displayVersionName = optStringField(data, "versionName");
        String versionLabel = displayVersionName;
        // A blank versionName is replaced by the version code as text, e.g. 42 becomes "42".
        if (StringsKt.isBlank(displayVersionName)) {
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

    public static final boolean parseNeedUpdate(JsonElement jsonElement) throws ApkUpdateException {
        // An absent or JSON-null flag means an update is needed.
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return true;
        }

        if (!jsonElement.isJsonPrimitive()) {
            throw new ApkUpdateException("INVALID_NEED_UPDATE");
        }

        JsonPrimitive primitive = jsonElement.getAsJsonPrimitive();

        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Any nonzero number counts as true.
            return primitive.getAsInt() != 0;
        }
        if (!primitive.isString()) {
            throw new ApkUpdateException("INVALID_NEED_UPDATE");
        }

        String text = primitive.getAsString();
        Intrinsics.checkNotNullExpressionValue(text, "getAsString(...)");

        // Lower-casing with the root locale lets "TRUE" and "False" through. Only 0, 1, true and
        // false are accepted; anything else, such as "yes", throws.
        String lowerCase = text.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");

        // Each hash test only pre-selects the literal compared right after it; a different string
        // with that hash still ends in INVALID_NEED_UPDATE.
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

    public static final String decodeCredential(byte[] value) throws ApkUpdateException {
        Intrinsics.checkNotNullParameter(value, "value");
        Charset UTF_8 = StandardCharsets.UTF_8;
        Intrinsics.checkNotNullExpressionValue(UTF_8, "UTF_8");
        String str = new String(value, UTF_8);
        // Text that decodes to empty or whitespace throws CREDENTIALS_MISSING.
        if (StringsKt.isBlank(str)) {
            throw new ApkUpdateException("CREDENTIALS_MISSING");
        }
        return str;
    }

    /**
     * Returns the primitive's string form, so a number 3 reads as "3". A missing key, JSON null,
     * object or array reads as an empty string.
     */
    public static final String optStringField(JsonObject json, String key) {
        JsonElement element = json.get(key);
        String value = null;
        if (element != null) {
            JsonPrimitive primitive = element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;
            if (primitive != null) {
                value = primitive.getAsString();
            }
        }
        return value == null ? "" : value;
    }

    public static final void validateEndpoint(String flavor, boolean isPreview, okhttp3.HttpUrl url) throws ApkUpdateException {
        Intrinsics.checkNotNullParameter(flavor, "flavor");
        Intrinsics.checkNotNullParameter(url, "url");

        // Only scheme and host are compared, so port and path are not checked. The dev flavor must
        // also be in preview.
        if (Intrinsics.areEqual(flavor, "dev")) {
            if (!isPreview || !Intrinsics.areEqual(url.scheme(), "https") || !Intrinsics.areEqual(url.host(), "updates.service.example")) {
                throw new ApkUpdateException("INVALID_DEV_ENDPOINT");
            }
        } else if (!Intrinsics.areEqual(url.scheme(), "https") || !Intrinsics.areEqual(url.host(), "updates.service.example")) {
            throw new ApkUpdateException("INVALID_GENERAL_ENDPOINT");
        }
    }
}
