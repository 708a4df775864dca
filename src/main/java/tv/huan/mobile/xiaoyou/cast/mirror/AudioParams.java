/*
 * Holds one immutable set of audio encoding settings: codec, sample rate, bitrate, echo canceler
 * and noise suppressor flags, encode type, timestamp mode and stereo. Companion.fromBundle builds
 * the next set from a Bundle and takes each missing key from the current set, so an update can
 * change just some fields. equals, hashCode and toString cover all eight fields, so two sets built
 * from the same values compare equal.
 */
package tv.huan.mobile.xiaoyou.cast.mirror;

import android.os.Bundle;

import app.media2.MirrorKt;

import com.pedro.common.AudioCodec;
import com.pedro.encoder.TimestampMode;
import com.pedro.encoder.utils.CodecUtil;

import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AudioParams {

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public final int bitrate;

    public final int codec;

    public final boolean echoCanceler;

    public final int encodeType;

    public final boolean noiseSuppressor;

    public final int sampleRate;

    public final boolean stereo;

    public final int timestampMode;

    public final int getBitrate() {
        return this.bitrate;
    }

    public final int getCodec() {
        return this.codec;
    }

    public final boolean isEchoCanceler() {
        return this.echoCanceler;
    }

    public final int getEncodeType() {
        return this.encodeType;
    }

    public final boolean isNoiseSuppressor() {
        return this.noiseSuppressor;
    }

    public final int getSampleRate() {
        return this.sampleRate;
    }

    public final boolean isStereo() {
        return this.stereo;
    }

    public final int getTimestampMode() {
        return this.timestampMode;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioParams)) {
            return false;
        }
        AudioParams audioParams = (AudioParams) other;
        // All eight fields are compared, so a single difference, such as bitrate alone, makes two
        // sets unequal.
        if (this.codec != audioParams.codec) {
            return false;
        }
        if (this.sampleRate != audioParams.sampleRate) {
            return false;
        }
        if (this.bitrate != audioParams.bitrate) {
            return false;
        }
        if (this.echoCanceler != audioParams.echoCanceler) {
            return false;
        }
        if (this.noiseSuppressor != audioParams.noiseSuppressor) {
            return false;
        }
        if (this.encodeType != audioParams.encodeType) {
            return false;
        }
        if (this.timestampMode != audioParams.timestampMode) {
            return false;
        }
        return this.stereo == audioParams.stereo;
    }

    public int hashCode() {
        // Folds the fields in the same order as equals, with the usual multiply-by-31 step; int
        // overflow simply wraps.
        return (((((((((((((this.codec * 31) + this.sampleRate) * 31) + this.bitrate) * 31) + Boolean.hashCode(this.echoCanceler)) * 31) + Boolean.hashCode(this.noiseSuppressor)) * 31) + this.encodeType) * 31) + this.timestampMode) * 31) + Boolean.hashCode(this.stereo);
    }

    public String toString() {
        return "AudioParams(codec=" + this.codec + ", sampleRate=" + this.sampleRate + ", bitrate=" + this.bitrate + ", echoCanceler=" + this.echoCanceler + ", noiseSuppressor=" + this.noiseSuppressor + ", encodeType=" + this.encodeType + ", timestampMode=" + this.timestampMode + ", stereo=" + this.stereo + ")";
    }

    public AudioParams(int codec, int sampleRate, int bitrate, boolean echoCanceler, boolean noiseSuppressor, int encodeType, int timestampMode, boolean stereo) {
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.bitrate = bitrate;
        this.echoCanceler = echoCanceler;
        this.noiseSuppressor = noiseSuppressor;
        this.encodeType = encodeType;
        this.timestampMode = timestampMode;
        this.stereo = stereo;
    }

    /**
     * Default-argument constructor: each set bit in mask replaces the matching argument with its
     * default. Bit 1 gives codec 1, bit 2 sample rate 44100, bit 4 bitrate 65536, bits 8 and 16
     * set echo canceler and noise suppressor to false, bit 32 gives encode type 0, bit 64
     * timestamp mode 0, and bit 128 stereo true. For example, mask 6 keeps the given codec but
     * uses 44100 and 65536; the marker argument is ignored.
     */
    public AudioParams(int codec, int sampleRate, int bitrate, boolean echoCanceler, boolean noiseSuppressor, int encodeType, int timestampMode, boolean stereo, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this((mask & 1) != 0 ? 1 : codec, (mask & 2) != 0 ? 44100 : sampleRate, (mask & 4) != 0 ? 65536 : bitrate, (mask & 8) != 0 ? false : echoCanceler, (mask & 16) != 0 ? false : noiseSuppressor, (mask & 32) != 0 ? 0 : encodeType, (mask & 64) != 0 ? 0 : timestampMode, (mask & 128) != 0 ? true : stereo);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        /**
         * Each value is read from params with the matching field of current as fallback, then
         * range-limited, so an out-of-range index is pinned rather than rejected. For example,
         * a_codec of -3 becomes 0, and a value past the last AudioCodec entry becomes the last
         * index. The booleans are stored exactly as read.
         */
        public final AudioParams fromBundle(Bundle params, AudioParams current) {
            Intrinsics.checkNotNullParameter(params, "params");
            Intrinsics.checkNotNullParameter(current, "current");

            int codec = MirrorKt.getIntOrDefault(params, "a_codec", current.getCodec());

            // Highest valid AudioCodec index; codec is stored as that int position rather than as
            // the enum.
            int codecMax = AudioCodec.values().length - 1;

            // Sample rate and bitrate use the positive-int reader. Codec, encode type and
            // timestamp mode each pass through RangesKt.coerceIn with 0 and their last index.
            return new AudioParams(RangesKt.coerceIn(codec, 0, codecMax), MirrorKt.getPositiveIntOrDefault(params, "a_sample_rate", current.getSampleRate()), MirrorKt.getPositiveIntOrDefault(params, "a_bitrate", current.getBitrate()), MirrorKt.getBooleanOrDefault(params, "a_echo_canceler", current.isEchoCanceler()), MirrorKt.getBooleanOrDefault(params, "a_noise_suppressor", current.isNoiseSuppressor()), RangesKt.coerceIn(MirrorKt.getIntOrDefault(params, "a_encode_type", current.getEncodeType()), 0, CollectionsKt.getLastIndex(EncodeTypes.ENTRIES)), RangesKt.coerceIn(MirrorKt.getIntOrDefault(params, "a_timestamp_mode", current.getTimestampMode()), 0, TimestampMode.values().length - 1), MirrorKt.getBooleanOrDefault(params, "a_stereo", current.isStereo()));
        }

        /**
         * Wraps the CodecUtil.CodecType values as EnumEntries so that fromBundle can take their
         * last index as the upper bound for encode type.
         */
        public abstract static class EncodeTypes {
            public static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(CodecUtil.CodecType.values());
        }
    }
}
