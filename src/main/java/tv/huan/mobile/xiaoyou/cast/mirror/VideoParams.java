/*
 * Immutable video encoder settings: codec, output size, rotation, bitrate, key-frame interval,
 * frame rate, profile, level, the forceBt709 and stretchFill flags, encode type and timestamp
 * mode. Class initialisation picks a default size from the device screen via
 * Companion.chooseScreenSize and derives a default bitrate from it; the masked constructor uses
 * both for omitted arguments. Companion.parse builds a new instance from a Bundle of "v_"-prefixed
 * keys. Each key falls back to a current instance's field, and index-like values are clamped to
 * their enum ranges. equals, hashCode and toString cover all twelve fields.
 */
package tv.huan.mobile.xiaoyou.cast.mirror;

import android.os.Bundle;
import android.util.Size;

import com.talterio.toolkit.utils.ScreenUtils;

import com.pedro.common.VideoCodec;

import app.media2.MirrorKt;

import com.pedro.encoder.utils.CodecUtil;

import com.pedro.encoder.TimestampMode;

import kotlin.ranges.RangesKt;

import kotlin.collections.CollectionsKt;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class VideoParams {
    /**
     * Must stay declared before defaultSize: static fields initialise in source order, and
     * defaultSize calls through this Companion, which would still be null if this line came later.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Computed once at class load from the screen size at that moment; later screen changes do not
     * update it.
     */
    public static final Size defaultSize = Companion.getDefaultSize(Companion);
    /**
     * 1048576 is 2^20, so a 1920-wide default size gives 4 × 1048576 = 4194304, while the 1280 and
     * 854 widths give 2097152.
     */
    public static final int defaultBitrate = (defaultSize.getWidth() == 1920 ? 4 : 2) * 1048576;

    public final int codec;
    public final Size size;
    public final int rotation;
    public final int bitrate;
    public final int iFrameInterval;
    public final int fps;
    public final int profile;
    public final int level;
    public final boolean forceBt709;
    public final boolean stretchFill;
    public final int encodeType;
    public final int timestampMode;

    /**
     * Only size is null-checked; no range checks happen here, so out-of-range values are only
     * prevented by parse.
     */
    public VideoParams(int codec, Size size, int rotation, int bitrate, int iFrameInterval, int fps, int profile, int level, boolean forceBt709, boolean stretchFill, int encodeType, int timestampMode) {
        Intrinsics.checkNotNullParameter(size, "size");
        this.codec = codec;
        this.size = size;
        this.rotation = rotation;
        this.bitrate = bitrate;
        this.iFrameInterval = iFrameInterval;
        this.fps = fps;
        this.profile = profile;
        this.level = level;
        this.forceBt709 = forceBt709;
        this.stretchFill = stretchFill;
        this.encodeType = encodeType;
        this.timestampMode = timestampMode;
    }

    public int getBitrate() { return bitrate; }
    public int getCodec() { return codec; }
    public int getEncodeType() { return encodeType; }
    public boolean getForceBt709() { return forceBt709; }
    public int getFps() { return fps; }
    public int getIframeInterval() { return iFrameInterval; }
    public int getLevel() { return level; }
    public int getProfile() { return profile; }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof VideoParams)) {
            return false;
        }
        VideoParams that = (VideoParams)other;
        if (this.codec != that.codec) {
            return false;
        } else if (!Intrinsics.areEqual(this.size, that.size)) {
            return false;
        } else if (this.rotation != that.rotation) {
            return false;
        } else if (this.bitrate != that.bitrate) {
            return false;
        } else if (this.iFrameInterval != that.iFrameInterval) {
            return false;
        } else if (this.fps != that.fps) {
            return false;
        } else if (this.profile != that.profile) {
            return false;
        } else if (this.level != that.level) {
            return false;
        } else if (this.forceBt709 != that.forceBt709) {
            return false;
        } else if (this.stretchFill != that.stretchFill) {
            return false;
        } else if (this.encodeType != that.encodeType) {
            return false;
        } else if (this.timestampMode != that.timestampMode) {
            return false;
        }
        return true;
    }

    public int getRotation() { return rotation; }
    public Size getResolution() { return size; }
    public boolean isCropEnabled() { return stretchFill; }
    public int getTimestampMode() { return timestampMode; }

    @Override
    public int hashCode() {
        // Folded with factor 31 in the same field order that equals uses, keeping equal instances'
        // hashes equal.
        int result = this.codec;
        int sizeHash = this.size.hashCode();
        result = result * 31 + sizeHash;
        result = result * 31 + this.rotation;
        result = result * 31 + this.bitrate;
        result = result * 31 + this.iFrameInterval;
        result = result * 31 + this.fps;
        result = result * 31 + this.profile;
        result = result * 31 + this.level;
        result = result * 31 + Boolean.hashCode(this.forceBt709);
        result = result * 31 + Boolean.hashCode(this.stretchFill);
        result = result * 31 + this.encodeType;
        result = result * 31 + this.timestampMode;
        return result;
    }

    @Override
    public String toString() {
        return "VideoParams(codec=" + this.codec + ", size=" + this.size + ", rotation=" +
               this.rotation + ", bitrate=" + this.bitrate + ", iFrameInterval=" + this.iFrameInterval +
               ", fps=" + this.fps + ", profile=" + this.profile + ", level=" + this.level +
               ", forceBt709=" + this.forceBt709 + ", stretchFill=" + this.stretchFill +
               ", encodeType=" + this.encodeType + ", timestampMode=" + this.timestampMode + ")";
    }

    // each set bit in mask replaces the matching argument with its default value
    public VideoParams(int codec, Size size, int rotation, int bitrate, int iFrameInterval, int fps, int profile, int level, boolean forceBt709, boolean stretchFill, int encodeType, int timestampMode, int mask, DefaultConstructorMarker marker) {
        // Defaults by bit: codec 0, defaultSize, rotation 0, defaultBitrate, key-frame interval 1,
        // fps 25, profile -1, level -1, both flags false, encode type 2 and timestamp mode 0. Mask
        // 4095 sets all twelve bits.
        this(
            (mask & 1) != 0 ? 0 : codec,
            (mask & 2) != 0 ? defaultSize : size,
            (mask & 4) != 0 ? 0 : rotation,
            (mask & 8) != 0 ? defaultBitrate : bitrate,
            (mask & 16) != 0 ? 1 : iFrameInterval,
            (mask & 32) != 0 ? 25 : fps,
            (mask & 64) != 0 ? -1 : profile,
            (mask & 128) != 0 ? -1 : level,
            (mask & 256) != 0 ? false : forceBt709,
            (mask & 512) != 0 ? false : stretchFill,
            (mask & 1024) != 0 ? 2 : encodeType,
            (mask & 2048) != 0 ? 0 : timestampMode
        );
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * A static bridge through which the outer class's static initialiser reaches
         * chooseScreenSize on the Companion instance.
         */
        public static final Size getDefaultSize(Companion companion) {
            return companion.chooseScreenSize();
        }

        public final VideoParams parse(Bundle params, VideoParams current) {
            Intrinsics.checkNotNullParameter(params, "params");
            Intrinsics.checkNotNullParameter(current, "current");
            // Width and height are read independently, so a Bundle holding only "v_width" keeps
            // the current height; e.g. current 1920x1080 plus v_width=1280 yields 1280x1080.
            int width = MirrorKt.getPositiveIntOrDefault(params, "v_width", current.getResolution().getWidth());
            int height = MirrorKt.getPositiveIntOrDefault(params, "v_height", current.getResolution().getHeight());
            int rawRotation = MirrorKt.getIntOrDefault(params, "v_rotation", current.getRotation());
            // Only -90 is remapped, to 270; other values, including -180 or values above 360, pass
            // through unchanged.
            int adjustedRotation = rawRotation == -90 ? 270 : rawRotation;
            // Codec, encode type and timestamp mode are clamped to the ordinals of VideoCodec,
            // CodecType and TimestampMode. Profile and level are neither positive-checked nor
            // clamped, so -1 or any other integer from the Bundle is stored as is.
            return new VideoParams(
                RangesKt.coerceIn(
                    MirrorKt.getIntOrDefault(params, "v_codec", current.getCodec()),
                    0, VideoCodec.values().length - 1
                ),
                new Size(width, height),
                adjustedRotation,
                MirrorKt.getPositiveIntOrDefault(params, "v_bitrate", current.getBitrate()),
                MirrorKt.getPositiveIntOrDefault(params, "v_iframe", current.getIframeInterval()),
                MirrorKt.getPositiveIntOrDefault(params, "v_fps", current.getFps()),
                MirrorKt.getIntOrDefault(params, "v_profile", current.getProfile()),
                MirrorKt.getIntOrDefault(params, "v_level", current.getLevel()),
                MirrorKt.getBooleanOrDefault(params, "v_force_bt709", current.getForceBt709()),
                MirrorKt.getBooleanOrDefault(params, "v_stretch_fill", current.isCropEnabled()),
                RangesKt.coerceIn(
                    MirrorKt.getIntOrDefault(params, "v_encode_type", current.getEncodeType()),
                    0, CollectionsKt.getLastIndex(EncodeTypeTable.entries)
                ),
                RangesKt.coerceIn(
                    MirrorKt.getIntOrDefault(params, "v_timestamp_mode", current.getTimestampMode()),
                    0, TimestampMode.values().length - 1
                )
            );
        }

        public final Size chooseScreenSize() {
            // Using the shorter screen edge makes the choice independent of orientation. A
            // 1080x2400 or a 2400x1080 screen both give 1920x1080, 720x1600 gives 1280x720, and
            // any short edge below 720 gives 854x480; the result is always landscape.
            int shortEdge = Math.min(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
            if (shortEdge >= 1080) {
                return new Size(1920, 1080);
            } else if (shortEdge >= 720) {
                return new Size(1280, 720);
            } else {
                return new Size(854, 480);
            }
        }

        public Companion() {}

        // entries of CodecUtil.CodecType, used to clamp the encode type
        public abstract static class EncodeTypeTable {
            /**
             * Built once when this holder class is first used, so parse reads a ready list instead
             * of rebuilding it on each call.
             */
            public static final EnumEntries<CodecUtil.CodecType> entries = EnumEntriesKt.enumEntries(CodecUtil.CodecType.values());
        }
    }
}
