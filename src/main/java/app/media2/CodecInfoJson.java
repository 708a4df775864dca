package app.media2;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Range;

import fa.c0_2;
import fa.z_2;

import i9.o_2;
import i9.x_2;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import y9.l_2;

import app.video.color.EncoderPolicy;

/**
 * Builds JSON descriptions of MediaCodecInfo entries and caches them per MIME type. Calls go
 * through the shared instance.
 */
public final class CodecInfoJson {
    public static final CodecInfoJson instance = new CodecInfoJson();
    /**
     * Soft references let the collector drop a cached list under memory pressure, and a cleared
     * entry is rebuilt on the next lookup. Keys are never removed. The map itself is not
     * synchronized, so concurrent use needs the lock that encodersFromRequest takes.
     */
    public static final Map<String, SoftReference<JSONArray>> cache = new LinkedHashMap<>();

    /**
     * Describes one codec for one MIME type. mime must be one of the codec's supported types, or
     * getCapabilitiesForType throws IllegalArgumentException. Encoder, video and audio
     * capabilities are each null when they do not apply, and their sections are then left out.
     */
    public final JSONObject describeCodec(MediaCodecInfo info, String mime) throws JSONException {
        MediaCodecInfo.CodecCapabilities capabilitiesForType = info.getCapabilitiesForType(mime);
        MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilitiesForType.getEncoderCapabilities();
        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilitiesForType.getVideoCapabilities();
        MediaCodecInfo.AudioCapabilities audioCapabilities = capabilitiesForType.getAudioCapabilities();
        JSONObject jSONObject = new JSONObject();
        jSONObject.putOpt("name", info.getName());
        jSONObject.putOpt("isHardwareAccelerated", instance.isHardwareAccelerated(info));
        jSONObject.putOpt("isSoftwareOnly", instance.isSoftwareOnly(info));
        JSONArray supportedTypesArray = new JSONArray();
        String[] supportedTypes = info.getSupportedTypes();
        l_2.d(supportedTypes, "getSupportedTypes(...)");
        for (String type : supportedTypes) {
            supportedTypesArray.put(type);
        }
        jSONObject.putOpt("supportedTypes", supportedTypesArray);
        int sdkInt = Build.VERSION.SDK_INT;
        // canonicalName, isAlias and isVendor exist only from API 29, and calling them on an older
        // platform fails at run time.
        if (sdkInt >= 29) {
            jSONObject.putOpt("canonicalName", info.getCanonicalName());
            jSONObject.putOpt("isAlias", info.isAlias());
            jSONObject.putOpt("isVendor", info.isVendor());
        }
        JSONObject capabilitiesJson = new JSONObject();
        // putOpt skips a null value, so below API 23 this key is absent rather than null.
        capabilitiesJson.putOpt("maxSupportedInstances",
                sdkInt >= 23 ? Integer.valueOf(capabilitiesForType.getMaxSupportedInstances()) : null);
        MediaFormat defaultFormat = capabilitiesForType.getDefaultFormat();
        l_2.d(defaultFormat, "getDefaultFormat(...)");
        capabilitiesJson.putOpt("defaultFormat", instance.formatToJson(defaultFormat));
        capabilitiesJson.putOpt("mimeType", capabilitiesForType.getMimeType());
        JSONArray capabilityColorFormats = new JSONArray();
        int[] colorFormats = capabilitiesForType.colorFormats;
        l_2.d(colorFormats, "colorFormats");
        for (int colorFormat : colorFormats) {
            capabilityColorFormats.put(colorFormat);
        }
        capabilitiesJson.putOpt("colorFormats", capabilityColorFormats);
        JSONArray capabilityProfileLevels = new JSONArray();
        MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilitiesForType.profileLevels;
        l_2.d(profileLevels, "profileLevels");
        for (MediaCodecInfo.CodecProfileLevel level : profileLevels) {
            capabilityProfileLevels.put(new JSONObject().putOpt("profile", Integer.valueOf(level.profile))
                    .putOpt("level", Integer.valueOf(level.level)));
        }
        capabilitiesJson.putOpt("profileLevels", capabilityProfileLevels);
        l_2.b(capabilitiesForType);
        capabilitiesJson.putOpt("features", instance.featuresToJson(capabilitiesForType));
        jSONObject.putOpt("capabilities", capabilitiesJson);
        // The color formats and profile levels are written a second time at top level. Keep the
        // nested and top-level copies in step when changing either.
        JSONArray colorFormatsArray = new JSONArray();
        int[] topColorFormats = capabilitiesForType.colorFormats;
        l_2.d(topColorFormats, "colorFormats");
        for (int colorFormat : topColorFormats) {
            colorFormatsArray.put(colorFormat);
        }
        jSONObject.putOpt("colorFormats", colorFormatsArray);
        JSONArray profileLevelsArray = new JSONArray();
        MediaCodecInfo.CodecProfileLevel[] topProfileLevels = capabilitiesForType.profileLevels;
        l_2.d(topProfileLevels, "profileLevels");
        for (MediaCodecInfo.CodecProfileLevel level : topProfileLevels) {
            profileLevelsArray.put(new JSONObject().putOpt("profile", Integer.valueOf(level.profile))
                    .putOpt("level", Integer.valueOf(level.level)));
        }
        jSONObject.putOpt("profileLevels", profileLevelsArray);
        int sdk = Build.VERSION.SDK_INT;
        // Top-level bitrate, frame-rate and size ranges are written only for video encoders. A
        // video decoder gets them only in the videoCapabilities section below.
        if (encoderCapabilities != null) {
            JSONObject encoderJson = new JSONObject();
            // Bitrate modes: 2 = CBR, 1 = VBR, 0 = CQ
            encoderJson.putOpt("cbrSupported", encoderCapabilities.isBitrateModeSupported(2));
            encoderJson.putOpt("vbrSupported", encoderCapabilities.isBitrateModeSupported(1));
            encoderJson.putOpt("cqSupported", encoderCapabilities.isBitrateModeSupported(0));
            Range<Integer> complexityRange = encoderCapabilities.getComplexityRange();
            l_2.d(complexityRange, "getComplexityRange(...)");
            encoderJson.putOpt("complexityRange", instance.rangeToJson(complexityRange));
            // getQualityRange exists only from API 28.
            if (sdk >= 28) {
                Range<Integer> qualityRange = encoderCapabilities.getQualityRange();
                l_2.d(qualityRange, "getQualityRange(...)");
                encoderJson.putOpt("qualityRange", instance.rangeToJson(qualityRange));
            }
            jSONObject.putOpt("encoderCapabilities", encoderJson);
            if (videoCapabilities != null) {
                Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
                l_2.d(bitrateRange, "getBitrateRange(...)");
                jSONObject.putOpt("bitrateRange", instance.rangeToJson(bitrateRange));
                Range<Integer> supportedFrameRates = videoCapabilities.getSupportedFrameRates();
                l_2.d(supportedFrameRates, "getSupportedFrameRates(...)");
                jSONObject.putOpt("frameRateRange", instance.rangeToJson(supportedFrameRates));
                Range<Integer> supportedWidths = videoCapabilities.getSupportedWidths();
                l_2.d(supportedWidths, "getSupportedWidths(...)");
                jSONObject.putOpt("widthRange", instance.rangeToJson(supportedWidths));
                Range<Integer> supportedHeights = videoCapabilities.getSupportedHeights();
                l_2.d(supportedHeights, "getSupportedHeights(...)");
                jSONObject.putOpt("heightRange", instance.rangeToJson(supportedHeights));
            }
            Range<Integer> topComplexityRange = encoderCapabilities.getComplexityRange();
            l_2.d(topComplexityRange, "getComplexityRange(...)");
            jSONObject.putOpt("complexityRange", instance.rangeToJson(topComplexityRange));
        }
        // Same value as the nested capabilities entry, written here as a plain int.
        if (sdk >= 23) {
            jSONObject.putOpt("maxSupportedInstances", capabilitiesForType.getMaxSupportedInstances());
        }
        if (sdk >= 28 && encoderCapabilities != null) {
            Range<Integer> qualityRange = encoderCapabilities.getQualityRange();
            l_2.d(qualityRange, "getQualityRange(...)");
            jSONObject.putOpt("qualityRange", instance.rangeToJson(qualityRange));
        }
        if (videoCapabilities != null) {
            JSONObject videoJson = new JSONObject();
            Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
            l_2.d(bitrateRange, "getBitrateRange(...)");
            videoJson.putOpt("bitrateRange", instance.rangeToJson(bitrateRange));
            Range<Integer> supportedFrameRates = videoCapabilities.getSupportedFrameRates();
            l_2.d(supportedFrameRates, "getSupportedFrameRates(...)");
            videoJson.putOpt("frameRateRange", instance.rangeToJson(supportedFrameRates));
            Range<Integer> supportedWidths = videoCapabilities.getSupportedWidths();
            l_2.d(supportedWidths, "getSupportedWidths(...)");
            videoJson.putOpt("widthRange", instance.rangeToJson(supportedWidths));
            Range<Integer> supportedHeights = videoCapabilities.getSupportedHeights();
            l_2.d(supportedHeights, "getSupportedHeights(...)");
            videoJson.putOpt("heightRange", instance.rangeToJson(supportedHeights));
            videoJson.putOpt("widthAlignment", videoCapabilities.getWidthAlignment());
            videoJson.putOpt("heightAlignment", videoCapabilities.getHeightAlignment());
            jSONObject.putOpt("videoCapabilities", videoJson);
        }
        if (audioCapabilities != null) {
            JSONObject audioJson = new JSONObject();
            Range<Integer> bitrateRange = audioCapabilities.getBitrateRange();
            l_2.d(bitrateRange, "getBitrateRange(...)");
            audioJson.putOpt("bitrateRange", instance.rangeToJson(bitrateRange));
            audioJson.putOpt("maxInputChannelCount", audioCapabilities.getMaxInputChannelCount());
            JSONArray sampleRatesArray = new JSONArray();
            int[] supportedSampleRates = audioCapabilities.getSupportedSampleRates();
            l_2.d(supportedSampleRates, "getSupportedSampleRates(...)");
            for (int sampleRate : supportedSampleRates) {
                sampleRatesArray.put(sampleRate);
            }
            audioJson.putOpt("supportedSampleRates", sampleRatesArray);
            JSONArray sampleRateRangesArray = new JSONArray();
            Range<Integer>[] supportedSampleRateRanges = audioCapabilities.getSupportedSampleRateRanges();
            l_2.d(supportedSampleRateRanges, "getSupportedSampleRateRanges(...)");
            for (Range<Integer> range : supportedSampleRateRanges) {
                l_2.b(range);
                sampleRateRangesArray.put(instance.rangeToJson(range));
            }
            audioJson.putOpt("supportedSampleRateRanges", sampleRateRangesArray);
            jSONObject.putOpt("audioCapabilities", audioJson);
        }
        return jSONObject;
    }

    /**
     * Parses MediaFormat.toString, which has the form {key=value, key=value}. Every value stays a
     * string. For example, "{mime=video/avc, width=1280}" yields mime "video/avc" and width
     * "1280", plus the full text under description. A format key named description would overwrite
     * that text.
     */
    public final JSONObject formatToJson(MediaFormat mediaFormat) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        String description = mediaFormat.toString();
        l_2.d(description, "toString(...)");
        jSONObject.putOpt("description", description);
        // Strip the surrounding braces and split the "key=value, ..." body
        String body = c0_2.N0(c0_2.D0(description, '{', ""), '}', "");
        if (!c0_2.b0(body)) {
            for (String str : (List<String>) c0_2.x0(body, new String[]{", "}, false, 0, 6, null)) {
                // Splits at the first '=', so a value may itself contain '='. An entry with no
                // '=', or with '=' first (an empty key), is dropped. A value that contains ", " is
                // cut at that point by the split above.
                int separator = c0_2.Y(str, '=', 0, false, 6, null);
                if (separator > 0) {
                    String key = str.substring(0, separator);
                    l_2.d(key, "substring(...)");
                    String value = str.substring(separator + 1);
                    l_2.d(value, "substring(...)");
                    jSONObject.putOpt(key, value);
                }
            }
        }
        return jSONObject;
    }

    /**
     * Writes the bounds under "lower" and "upper". Both are inclusive, as Range defines them.
     */
    public final JSONObject rangeToJson(Range<?> range) throws JSONException {
        JSONObject lowerJson = new JSONObject().putOpt("lower", range.getLower());
        l_2.d(lowerJson, "putOpt(...)");
        JSONObject rangeJson = lowerJson.putOpt("upper", range.getUpper());
        l_2.d(rangeJson, "putOpt(...)");
        return rangeJson;
    }

    /**
     * Each feature reports both whether it is supported and whether it is required. The later
     * groups are queried only on newer API levels.
     */
    public final JSONArray featuresToJson(MediaCodecInfo.CodecCapabilities capabilities) throws JSONException {
        JSONArray jSONArray = new JSONArray();
        Collection collection = o_2.p(new String[]{"adaptive-playback", "intra-refresh", "partial-frame",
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
        for (String feature : (List<String>) x_2.K(collection)) {
            jSONArray.put(new JSONObject().putOpt("name", feature)
                    .putOpt("supported", Boolean.valueOf(capabilities.isFeatureSupported(feature)))
                    .putOpt("required", Boolean.valueOf(capabilities.isFeatureRequired(feature))));
        }
        return jSONArray;
    }

    /**
     * One entry per encoder, in the order getAllEncoders yields them. A JSONException on any codec
     * aborts the whole list, and nothing is cached.
     */
    public final JSONArray listEncoders(String mime) throws JSONException {
        Iterable encoders = EncoderPolicy.getAllEncoders(mime);
        l_2.d(encoders, "getAllEncoders(...)");
        JSONArray jSONArray = new JSONArray();
        for (MediaCodecInfo info : (Iterable<MediaCodecInfo>) encoders) {
            jSONArray.put(instance.describeCodec(info, mime));
        }
        return jSONArray;
    }

    /**
     * A cache hit returns the same array object every time, so a change a caller makes to it shows
     * up in later results.
     */
    public final JSONArray getCachedEncoders(String mime) throws JSONException {
        l_2.e(mime, "mime");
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
     * Below API 29 this is just the negation of the name check in isSoftwareOnly.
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
        l_2.d(name, "getName(...)");
        // Locale.ROOT keeps lowercasing independent of the device locale. Under a Turkish locale,
        // for example, "I" would lower to a dotless i and the name would no longer match.
        String lowerCase = name.toLowerCase(Locale.ROOT);
        l_2.d(lowerCase, "toLowerCase(...)");
        // The "arc." test is joined with && ahead of every other test, so a match there returns
        // false whatever else the name contains.
        return !z_2.H(lowerCase, "arc.", false, 2, null) && (z_2.H(lowerCase, "omx.google.", false, 2, null) || z_2.H(lowerCase, "omx.ffmpeg.", false, 2, null) || (z_2.H(lowerCase, "omx.sec.", false, 2, null) && c0_2.N(lowerCase, ".sw.", false, 2, null)) || l_2.a(lowerCase, "omx.qcom.video.decoder.hevcswvdec") || z_2.H(lowerCase, "c2.android.", false, 2, null) || z_2.H(lowerCase, "c2.google.", false, 2, null) || (!z_2.H(lowerCase, "omx.", false, 2, null) && !z_2.H(lowerCase, "c2.", false, 2, null)));
    }

    /**
     * Synchronized on the shared instance, which serializes cache reads and writes made through
     * this entry point. A missing "mime" falls back to "video/avc".
     */
    public final synchronized JSONArray encodersFromRequest(JSONObject json) throws JSONException {
        l_2.e(json, "json");
        String mime = json.optString("mime", "video/avc");
        l_2.b(mime);
        return getCachedEncoders(mime);
    }
}
