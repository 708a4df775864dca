/*
 * Builds JSON descriptions of the platform's media codecs, mainly the encoders for one MIME type.
 * encodersFromRequest reads the type from a request object and passes it to getCachedEncoders.
 * That method returns a cached array or calls listEncoders, which describes each codec from
 * EncoderPolicy through describeCodec. describeCodec uses formatToJson, rangeToJson and
 * featuresToJson for the nested parts. The static cache, keyed by MIME string and shared by all
 * callers, holds soft references, so entries can vanish under memory pressure and are rebuilt on
 * the next request. Several fields depend on the API level read from Build.VERSION.SDK_INT.
 */
package app.media2;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.video.color.EncoderPolicy;

public final class CodecInfoJson {
    /**
     * Shared instance through which the methods reach each other's helpers.
     */
    public static final CodecInfoJson instance = new CodecInfoJson();
    /**
     * Maps a MIME type to its softly held result array. getCachedEncoders adds or replaces entries
     * and nothing removes them. LinkedHashMap is unsynchronized, and encodersFromRequest holds the
     * instance lock around its use.
     */
    public static final Map<String, SoftReference<JSONArray>> cache = new LinkedHashMap<>();

    /**
     * Collects one codec's identity, its capabilities for mime, encoder settings and video or
     * audio limits into one object. getCapabilitiesForType throws IllegalArgumentException when
     * the codec does not support mime, and that exception reaches the caller. Keys whose value is
     * null are left out because putOpt skips null values.
     */
    public final JSONObject describeCodec(MediaCodecInfo info, String mime) throws JSONException {
        MediaCodecInfo.CodecCapabilities capabilitiesForType = info.getCapabilitiesForType(mime);
        MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilitiesForType.getEncoderCapabilities();
        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilitiesForType.getVideoCapabilities();
        MediaCodecInfo.AudioCapabilities audioCapabilities = capabilitiesForType.getAudioCapabilities();
        JSONObject jSONObject = new JSONObject();
        jSONObject.putOpt("name", info.getName());
        // Both flags come from the helpers below, so below API 29 they are always opposites.
        jSONObject.putOpt("isHardwareAccelerated", instance.isHardwareAccelerated(info));
        jSONObject.putOpt("isSoftwareOnly", instance.isSoftwareOnly(info));
        JSONArray supportedTypesArray = new JSONArray();
        String[] supportedTypes = info.getSupportedTypes();
        Intrinsics.checkNotNullExpressionValue(supportedTypes, "getSupportedTypes(...)");
        for (String type : supportedTypes) {
            supportedTypesArray.put(type);
        }
        jSONObject.putOpt("supportedTypes", supportedTypesArray);
        int sdkInt = Build.VERSION.SDK_INT;
        // These accessors exist only from API 29, so on older devices the three keys are absent.
        if (sdkInt >= 29) {
            jSONObject.putOpt("canonicalName", info.getCanonicalName());
            jSONObject.putOpt("isAlias", info.isAlias());
            jSONObject.putOpt("isVendor", info.isVendor());
        }
        JSONObject capabilitiesJson = new JSONObject();
        // Below API 23 the value is null, so putOpt omits the key instead of writing null.
        capabilitiesJson.putOpt("maxSupportedInstances",
                sdkInt >= 23 ? Integer.valueOf(capabilitiesForType.getMaxSupportedInstances()) : null);
        MediaFormat defaultFormat = capabilitiesForType.getDefaultFormat();
        Intrinsics.checkNotNullExpressionValue(defaultFormat, "getDefaultFormat(...)");
        // formatToJson flattens the default format into string pairs.
        capabilitiesJson.putOpt("defaultFormat", instance.formatToJson(defaultFormat));
        capabilitiesJson.putOpt("mimeType", capabilitiesForType.getMimeType());
        // Colour formats and profile levels are written here inside capabilities and again at top
        // level below. A change to their shape has to be made in both places to keep the two keys
        // consistent.
        JSONArray capabilityColorFormats = new JSONArray();
        int[] colorFormats = capabilitiesForType.colorFormats;
        Intrinsics.checkNotNullExpressionValue(colorFormats, "colorFormats");
        for (int colorFormat : colorFormats) {
            capabilityColorFormats.put(colorFormat);
        }
        capabilitiesJson.putOpt("colorFormats", capabilityColorFormats);
        JSONArray capabilityProfileLevels = new JSONArray();
        MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilitiesForType.profileLevels;
        Intrinsics.checkNotNullExpressionValue(profileLevels, "profileLevels");
        for (MediaCodecInfo.CodecProfileLevel level : profileLevels) {
            capabilityProfileLevels.put(new JSONObject().putOpt("profile", Integer.valueOf(level.profile))
                    .putOpt("level", Integer.valueOf(level.level)));
        }
        capabilitiesJson.putOpt("profileLevels", capabilityProfileLevels);
        Intrinsics.checkNotNull(capabilitiesForType);
        capabilitiesJson.putOpt("features", instance.featuresToJson(capabilitiesForType));
        jSONObject.putOpt("capabilities", capabilitiesJson);
        JSONArray colorFormatsArray = new JSONArray();
        int[] topColorFormats = capabilitiesForType.colorFormats;
        Intrinsics.checkNotNullExpressionValue(topColorFormats, "colorFormats");
        for (int colorFormat : topColorFormats) {
            colorFormatsArray.put(colorFormat);
        }
        jSONObject.putOpt("colorFormats", colorFormatsArray);
        JSONArray profileLevelsArray = new JSONArray();
        MediaCodecInfo.CodecProfileLevel[] topProfileLevels = capabilitiesForType.profileLevels;
        Intrinsics.checkNotNullExpressionValue(topProfileLevels, "profileLevels");
        for (MediaCodecInfo.CodecProfileLevel level : topProfileLevels) {
            profileLevelsArray.put(new JSONObject().putOpt("profile", Integer.valueOf(level.profile))
                    .putOpt("level", Integer.valueOf(level.level)));
        }
        jSONObject.putOpt("profileLevels", profileLevelsArray);
        int sdk = Build.VERSION.SDK_INT;
        // Encoder-only block: getEncoderCapabilities returns null for decoders, so none of the
        // keys inside are written for them.
        if (encoderCapabilities != null) {
            JSONObject encoderJson = new JSONObject();
            // Bitrate modes: 2 = CBR, 1 = VBR, 0 = CQ
            encoderJson.putOpt("cbrSupported", encoderCapabilities.isBitrateModeSupported(2));
            encoderJson.putOpt("vbrSupported", encoderCapabilities.isBitrateModeSupported(1));
            encoderJson.putOpt("cqSupported", encoderCapabilities.isBitrateModeSupported(0));
            Range<Integer> complexityRange = encoderCapabilities.getComplexityRange();
            Intrinsics.checkNotNullExpressionValue(complexityRange, "getComplexityRange(...)");
            encoderJson.putOpt("complexityRange", instance.rangeToJson(complexityRange));
            // getQualityRange needs API 28, so below that the nested qualityRange key is missing.
            if (sdk >= 28) {
                Range<Integer> qualityRange = encoderCapabilities.getQualityRange();
                Intrinsics.checkNotNullExpressionValue(qualityRange, "getQualityRange(...)");
                encoderJson.putOpt("qualityRange", instance.rangeToJson(qualityRange));
            }
            jSONObject.putOpt("encoderCapabilities", encoderJson);
            // Video limits are copied to top level only for video encoders. The videoCapabilities
            // object below carries the same ranges for any video codec, encoder or decoder.
            if (videoCapabilities != null) {
                Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
                Intrinsics.checkNotNullExpressionValue(bitrateRange, "getBitrateRange(...)");
                jSONObject.putOpt("bitrateRange", instance.rangeToJson(bitrateRange));
                Range<Integer> supportedFrameRates = videoCapabilities.getSupportedFrameRates();
                Intrinsics.checkNotNullExpressionValue(supportedFrameRates, "getSupportedFrameRates(...)");
                jSONObject.putOpt("frameRateRange", instance.rangeToJson(supportedFrameRates));
                Range<Integer> supportedWidths = videoCapabilities.getSupportedWidths();
                Intrinsics.checkNotNullExpressionValue(supportedWidths, "getSupportedWidths(...)");
                jSONObject.putOpt("widthRange", instance.rangeToJson(supportedWidths));
                Range<Integer> supportedHeights = videoCapabilities.getSupportedHeights();
                Intrinsics.checkNotNullExpressionValue(supportedHeights, "getSupportedHeights(...)");
                jSONObject.putOpt("heightRange", instance.rangeToJson(supportedHeights));
            }
            Range<Integer> topComplexityRange = encoderCapabilities.getComplexityRange();
            Intrinsics.checkNotNullExpressionValue(topComplexityRange, "getComplexityRange(...)");
            jSONObject.putOpt("complexityRange", instance.rangeToJson(topComplexityRange));
        }
        // Top-level copy of the instance limit, present only from API 23, the same value as the
        // nested one.
        if (sdk >= 23) {
            jSONObject.putOpt("maxSupportedInstances", capabilitiesForType.getMaxSupportedInstances());
        }
        // The top-level qualityRange mirrors the nested one under the same API 28 and encoder
        // conditions.
        if (sdk >= 28 && encoderCapabilities != null) {
            Range<Integer> qualityRange = encoderCapabilities.getQualityRange();
            Intrinsics.checkNotNullExpressionValue(qualityRange, "getQualityRange(...)");
            jSONObject.putOpt("qualityRange", instance.rangeToJson(qualityRange));
        }
        if (videoCapabilities != null) {
            JSONObject videoJson = new JSONObject();
            Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
            Intrinsics.checkNotNullExpressionValue(bitrateRange, "getBitrateRange(...)");
            videoJson.putOpt("bitrateRange", instance.rangeToJson(bitrateRange));
            Range<Integer> supportedFrameRates = videoCapabilities.getSupportedFrameRates();
            Intrinsics.checkNotNullExpressionValue(supportedFrameRates, "getSupportedFrameRates(...)");
            videoJson.putOpt("frameRateRange", instance.rangeToJson(supportedFrameRates));
            Range<Integer> supportedWidths = videoCapabilities.getSupportedWidths();
            Intrinsics.checkNotNullExpressionValue(supportedWidths, "getSupportedWidths(...)");
            videoJson.putOpt("widthRange", instance.rangeToJson(supportedWidths));
            Range<Integer> supportedHeights = videoCapabilities.getSupportedHeights();
            Intrinsics.checkNotNullExpressionValue(supportedHeights, "getSupportedHeights(...)");
            videoJson.putOpt("heightRange", instance.rangeToJson(supportedHeights));
            // Alignments are single integers, not ranges: a width alignment of 2 means accepted
            // widths are multiples of 2.
            videoJson.putOpt("widthAlignment", videoCapabilities.getWidthAlignment());
            videoJson.putOpt("heightAlignment", videoCapabilities.getHeightAlignment());
            jSONObject.putOpt("videoCapabilities", videoJson);
        }
        // Audio block, written only when the codec has audio capabilities, so video codecs skip
        // it.
        if (audioCapabilities != null) {
            JSONObject audioJson = new JSONObject();
            Range<Integer> bitrateRange = audioCapabilities.getBitrateRange();
            Intrinsics.checkNotNullExpressionValue(bitrateRange, "getBitrateRange(...)");
            audioJson.putOpt("bitrateRange", instance.rangeToJson(bitrateRange));
            audioJson.putOpt("maxInputChannelCount", audioCapabilities.getMaxInputChannelCount());
            JSONArray sampleRatesArray = new JSONArray();
            int[] supportedSampleRates = audioCapabilities.getSupportedSampleRates();
            // getSupportedSampleRates returns null when rates are given only as ranges. The array
            // then stays empty while the ranges below are still listed.
            if (supportedSampleRates != null) {
                for (int sampleRate : supportedSampleRates) {
                    sampleRatesArray.put(sampleRate);
                }
            }
            audioJson.putOpt("supportedSampleRates", sampleRatesArray);
            JSONArray sampleRateRangesArray = new JSONArray();
            Range<Integer>[] supportedSampleRateRanges = audioCapabilities.getSupportedSampleRateRanges();
            Intrinsics.checkNotNullExpressionValue(supportedSampleRateRanges, "getSupportedSampleRateRanges(...)");
            for (Range<Integer> range : supportedSampleRateRanges) {
                Intrinsics.checkNotNull(range);
                sampleRateRangesArray.put(instance.rangeToJson(range));
            }
            audioJson.putOpt("supportedSampleRateRanges", sampleRateRangesArray);
            jSONObject.putOpt("audioCapabilities", audioJson);
        }
        return jSONObject;
    }

    /**
     * Keeps the full toString text under description, then takes the text between the first '{'
     * and the last '}' and splits it on ", " into key=value pairs. For the text "{a=1, b=x}" the
     * result is {"description":"{a=1, b=x}","a":"1","b":"x"}. Values stay strings, and a text
     * without braces gives only description.
     */
    public final JSONObject formatToJson(MediaFormat mediaFormat) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        String description = mediaFormat.toString();
        Intrinsics.checkNotNullExpressionValue(description, "toString(...)");
        jSONObject.putOpt("description", description);
        // Strip the surrounding braces and split the "key=value, ..." body
        String body = StringsKt.substringBeforeLast(StringsKt.substringAfter(description, '{', ""), '}', "");
        if (!StringsKt.isBlank(body)) {
            for (String str : StringsKt.split(body, new String[]{", "}, false, 0)) {
                int separator = StringsKt.indexOf(str, '=', 0, false);
                // Pieces with no '=', or with '=' first (an empty key), are skipped. A repeated
                // key keeps its last value because putOpt replaces.
                if (separator > 0) {
                    String key = str.substring(0, separator);
                    Intrinsics.checkNotNullExpressionValue(key, "substring(...)");
                    String value = str.substring(separator + 1);
                    Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
                    jSONObject.putOpt(key, value);
                }
            }
        }
        return jSONObject;
    }

    /**
     * Writes the bounds under lower and upper, as the boxed objects the range holds. For example,
     * a range of 1 to 60 gives {"lower":1,"upper":60}.
     */
    public final JSONObject rangeToJson(Range<?> range) throws JSONException {
        JSONObject lowerJson = new JSONObject().putOpt("lower", range.getLower());
        Intrinsics.checkNotNullExpressionValue(lowerJson, "putOpt(...)");
        JSONObject rangeJson = lowerJson.putOpt("upper", range.getUpper());
        Intrinsics.checkNotNullExpressionValue(rangeJson, "putOpt(...)");
        return rangeJson;
    }

    /**
     * Reports every listed feature with its supported and required flags, not only the supported
     * ones. The name list grows with the API level: 5 names below 29, 10 from 30, and 11 from 33.
     */
    public final JSONArray featuresToJson(MediaCodecInfo.CodecCapabilities capabilities) throws JSONException {
        JSONArray jSONArray = new JSONArray();
        Collection collection = CollectionsKt.mutableListOf(new String[]{"adaptive-playback", "intra-refresh", "partial-frame",
                "secure-playback", "tunneled-playback"});
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 29) {
            collection.add("encoding-statistics");
            collection.add("multiple-frames");
            collection.add("dynamic-timestamp");
        }
        if (sdkInt >= 30) {
            collection.add("frame-parsing");
            collection.add("low-latency");
        }
        if (sdkInt >= 33) {
            collection.add("hdr-editing");
        }
        // distinct keeps first-seen order and drops repeats, so a name added by more than one
        // branch is reported once.
        for (String feature : (List<String>) CollectionsKt.distinct(collection)) {
            jSONArray.put(new JSONObject().putOpt("name", feature)
                    .putOpt("supported", Boolean.valueOf(capabilities.isFeatureSupported(feature)))
                    .putOpt("required", Boolean.valueOf(capabilities.isFeatureRequired(feature))));
        }
        return jSONArray;
    }

    /**
     * Describes each codec EncoderPolicy returns for mime, in that order. An exception from
     * describeCodec stops the loop and propagates, so no partial array is returned.
     */
    public final JSONArray listEncoders(String mime) throws JSONException {
        Iterable encoders = EncoderPolicy.getAllEncoders(mime);
        Intrinsics.checkNotNullExpressionValue(encoders, "getAllEncoders(...)");
        JSONArray jSONArray = new JSONArray();
        for (MediaCodecInfo info : (Iterable<MediaCodecInfo>) encoders) {
            jSONArray.put(instance.describeCodec(info, mime));
        }
        return jSONArray;
    }

    /**
     * Returns the cached array while its soft reference is still live, and otherwise builds a new
     * one and replaces the entry. Every caller gets the same array object until it is collected,
     * so one caller's changes to it are seen by later ones. When listEncoders throws, nothing is
     * cached.
     */
    public final JSONArray getCachedEncoders(String mime) throws JSONException {
        Intrinsics.checkNotNullParameter(mime, "mime");
        JSONArray jSONArray;
        SoftReference<JSONArray> softReference = cache.get(mime);
        if (softReference != null && (jSONArray = softReference.get()) != null) {
            return jSONArray;
        }
        JSONArray jSONArray2 = listEncoders(mime);
        cache.put(mime, new SoftReference<>(jSONArray2));
        return jSONArray2;
    }

    /**
     * From API 29 the platform flag is used. Earlier it is the negation of the name heuristic.
     */
    public final boolean isHardwareAccelerated(MediaCodecInfo mediaCodecInfo) {
        return Build.VERSION.SDK_INT >= 29 ? mediaCodecInfo.isHardwareAccelerated() : !isSoftwareOnly(mediaCodecInfo);
    }

    public final boolean isSoftwareOnly(MediaCodecInfo mediaCodecInfo) {
        if (Build.VERSION.SDK_INT >= 29) {
            return mediaCodecInfo.isSoftwareOnly();
        }
        // Older platforms: guess from the codec name
        String name = mediaCodecInfo.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        String lowerCase = name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // The name is lowercased with Locale.ROOT first, so case does not matter. Worked cases:
        // "arc.x" is false whatever follows; "c2.android.x" is true; "omx.sec.x" is true only when
        // it also contains ".sw."; "omx.abc.avc" is false, since it has the omx. prefix but none
        // of the listed software prefixes; and a name with neither an omx. nor a c2. prefix, such
        // as "abc.avc", counts as software-only.
        return !StringsKt.startsWith(lowerCase, "arc.", false) && (StringsKt.startsWith(lowerCase, "omx.google.", false) || StringsKt.startsWith(lowerCase, "omx.ffmpeg.", false) || (StringsKt.startsWith(lowerCase, "omx.sec.", false) && StringsKt.contains(lowerCase, ".sw.", false)) || Intrinsics.areEqual(lowerCase, "omx.qcom.video.decoder.hevcswvdec") || StringsKt.startsWith(lowerCase, "c2.android.", false) || StringsKt.startsWith(lowerCase, "c2.google.", false) || (!StringsKt.startsWith(lowerCase, "omx.", false) && !StringsKt.startsWith(lowerCase, "c2.", false)));
    }

    /**
     * Synchronized on the shared instance, so concurrent requests through here do not build or
     * store cache entries at the same time. A missing mime key falls back to video/avc, and an
     * empty string is passed on as is.
     */
    public final synchronized JSONArray encodersFromRequest(JSONObject json) throws JSONException {
        Intrinsics.checkNotNullParameter(json, "json");
        String mime = json.optString("mime", "video/avc");
        Intrinsics.checkNotNull(mime);
        return getCachedEncoders(mime);
    }
}
