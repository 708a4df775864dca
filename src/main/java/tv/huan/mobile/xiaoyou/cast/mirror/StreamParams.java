/*
 * Aggregates the RTSP, video, audio and recording settings plus a cast protocol into one immutable
 * value. The no-argument constructor fills every part with its defaults through the masked
 * constructor. Companion.parse reads a Bundle and hands it, together with the matching part of a
 * current instance, to each part's own parser, then assembles the results. Keys absent from the
 * Bundle therefore keep their current values.
 */
package tv.huan.mobile.xiaoyou.cast.mirror;

import android.os.Bundle;

import app.media2.MirrorKt;

import app.mirror.CastProtocol;

import kotlin.ranges.RangesKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StreamParams {
    public static final Companion parser = new Companion(null);
    public final RtspParams rtsp;
    public final VideoParams video;
    public final AudioParams audio;
    public final RecordParams record;
    public final CastProtocol castProtocol;

    public StreamParams(RtspParams rtsp, VideoParams video, AudioParams audio, RecordParams record, CastProtocol castProtocol) {
        Intrinsics.checkNotNullParameter(rtsp, "rtsp");
        Intrinsics.checkNotNullParameter(video, "video");
        Intrinsics.checkNotNullParameter(audio, "audio");
        Intrinsics.checkNotNullParameter(record, "record");
        Intrinsics.checkNotNullParameter(castProtocol, "castProtocol");
        this.rtsp = rtsp;
        this.video = video;
        this.audio = audio;
        this.record = record;
        this.castProtocol = castProtocol;
    }

    public StreamParams() {
        // Mask 31 is the bits 1+2+4+8+16, so all five arguments are replaced by defaults and the
        // nulls passed here are never used.
        this(null, null, null, null, null, 31, null);
    }

    public AudioParams getAudio() { return audio; }
    public CastProtocol getCastProtocol() { return castProtocol; }
    public RecordParams getRecord() { return record; }
    public RtspParams getRtsp() { return rtsp; }
    public VideoParams getVideo() { return video; }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof StreamParams)) {
            return false;
        }
        StreamParams that = (StreamParams)other;
        if (!Intrinsics.areEqual(this.rtsp, that.rtsp)) {
            return false;
        } else if (!Intrinsics.areEqual(this.video, that.video)) {
            return false;
        } else if (!Intrinsics.areEqual(this.audio, that.audio)) {
            return false;
        } else if (!Intrinsics.areEqual(this.record, that.record)) {
            return false;
        } else if (this.castProtocol != that.castProtocol) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.rtsp.hashCode();
        result = result * 31 + this.video.hashCode();
        result = result * 31 + this.audio.hashCode();
        result = result * 31 + this.record.hashCode();
        // The castProtocol enum's hash is identity-based, so this hash can differ between process
        // runs, though it stays consistent with equals within one run.
        return result * 31 + this.castProtocol.hashCode();
    }

    @Override
    public String toString() {
        return "StreamParams(rtsp=" + this.rtsp + ", video=" + this.video + ", audio=" +
               this.audio + ", record=" + this.record + ", castProtocol=" + this.castProtocol + ")";
    }

    // each set bit in mask replaces the matching argument with its default value
    public StreamParams(RtspParams rtsp, VideoParams video, AudioParams audio, RecordParams record, CastProtocol castProtocol, int mask, DefaultConstructorMarker marker) {
        // Each default part is built through its own masked constructor. For RtspParams, 511 sets
        // all nine bits, and for VideoParams, 4095 sets all twelve, so those parts come purely
        // from their defaults. The cast protocol defaults to RUST_CAST.
        this(
            (mask & 1) != 0 ? new RtspParams(null, null, 0, false, 0, 0, 0, 0, false, 511, null) : rtsp,
            (mask & 2) != 0 ? new VideoParams(0, null, 0, 0, 0, 0, 0, 0, false, false, 0, 0, 4095, null) : video,
            (mask & 4) != 0 ? new AudioParams(0, 0, 0, false, false, 0, 0, false, 255, null) : audio,
            (mask & 8) != 0 ? new RecordParams(false, null, 0, 0, 15, null) : record,
            (mask & 16) != 0 ? CastProtocol.RUST_CAST : castProtocol
        );
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The cast protocol falls back to current's ordinal when the key is missing; a requested
         * value such as 99 is clamped to the last entry's index and -1 to 0 before the entry is
         * fetched.
         */
        public final StreamParams parse(Bundle params, StreamParams current) {
            Intrinsics.checkNotNullParameter(params, "params");
            Intrinsics.checkNotNullParameter(current, "current");
            // the requested cast protocol is range-checked before it is looked up
            CastProtocol castProtocol = CastProtocol.getEntries().get(RangesKt.coerceIn(
                MirrorKt.getIntOrDefault(params, "castProtocol", current.getCastProtocol().ordinal()),
                0, CollectionsKt.getLastIndex(CastProtocol.getEntries())
            ));
            // All part parsers read the same Bundle; RTSP keys are unprefixed and video keys carry
            // a "v_" prefix, so one Bundle can set both without collisions.
            RtspParams rtsp = RtspParams.Companion.parse(params, current.getRtsp());
            VideoParams video = VideoParams.Companion.parse(params, current.getVideo());
            AudioParams audio = AudioParams.Companion.fromBundle(params, current.getAudio());
            RecordParams record = RecordParams.Companion.fromBundle(params, current.getRecord());
            return new StreamParams(rtsp, video, audio, record, castProtocol);
        }

        public Companion() {}
    }
}
