/*
 * Holds one immutable recording request: whether it stops by itself, the output path, a duration
 * in milliseconds and a tracks code. Companion.fromBundle merges a Bundle into the current
 * request. getTrackKind and getFileExtension translate the tracks code into a
 * RecordController.RecordTracks value and a file extension.
 */
package tv.huan.mobile.xiaoyou.cast.mirror;

import android.os.Bundle;

import app.media2.MirrorKt;

import com.pedro.library.base.recording.RecordController;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RecordParams {

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public final boolean autoStop;
    public final int durationMs;

    public final String path;

    public final int tracks;

    /**
     * Only tracks 3 gives aac; every other code, including 0, gives mp4.
     */
    public final String getFileExtension() {
        if (this.tracks == 3) {
            return "aac";
        }
        return "mp4";
    }

    public final boolean isAutoStop() {
        return this.autoStop;
    }

    public final int getDurationMs() {
        return this.durationMs;
    }

    public final String getPath() {
        return this.path;
    }

    public final int getTracks() {
        return this.tracks;
    }

    /**
     * Maps 1 to ALL, 2 to VIDEO and 3 to AUDIO. A tracks value of 0, which the clamp in fromBundle
     * can produce, returns null, so callers must handle a null kind.
     */
    public final RecordController.RecordTracks getTrackKind() {
        int tracks = this.tracks;

        if (tracks == 1) {
            return RecordController.RecordTracks.ALL;
        } else if (tracks == 2) {
            return RecordController.RecordTracks.VIDEO;
        } else if (tracks == 3) {
            return RecordController.RecordTracks.AUDIO;
        }
        else {
            return null;
        }
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecordParams)) {
            return false;
        }
        RecordParams recordParams = (RecordParams) other;
        if (this.autoStop != recordParams.autoStop) {
            return false;
        }
        if (!Intrinsics.areEqual(this.path, recordParams.path)) {
            return false;
        }
        if (this.durationMs != recordParams.durationMs) {
            return false;
        }
        return this.tracks == recordParams.tracks;
    }

    public int hashCode() {
        // Calls path.hashCode() directly, which relies on the constructor's non-null check on
        // path.
        return (((((Boolean.hashCode(this.autoStop) * 31) + this.path.hashCode()) * 31) + this.durationMs) * 31) + this.tracks;
    }

    public String toString() {
        return "RecordParams(auto=" + this.autoStop + ", path=" + this.path + ", durationMs=" + this.durationMs + ", tracks=" + this.tracks + ")";
    }

    public RecordParams(boolean autoStop, String path, int durationMs, int tracks) {
        Intrinsics.checkNotNullParameter(path, "path");
        this.autoStop = autoStop;
        this.path = path;
        this.durationMs = durationMs;
        this.tracks = tracks;
    }

    public RecordParams(boolean autoStop, String path, int durationMs, int tracks, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Default-argument constructor: each set mask bit selects a default. Bit 1 gives autoStop
        // false, bit 2 an empty path, bit 4 a duration of 60000 ms, and bit 8 tracks 3. For
        // example, mask 12 gives a 60000 ms audio-only request with the given flag and path.
        this((mask & 1) != 0 ? false : autoStop, (mask & 2) != 0 ? "" : path, (mask & 4) != 0 ? 60000 : durationMs, (mask & 8) != 0 ? 3 : tracks);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        /**
         * Every field falls back to the matching value of current. Duration and tracks are then
         * limited, so a record_duration of -500 becomes 0 and a record_tracks of 7 becomes 3.
         */
        public final RecordParams fromBundle(Bundle params, RecordParams current) {
            Intrinsics.checkNotNullParameter(params, "params");
            Intrinsics.checkNotNullParameter(current, "current");

            boolean autoStop = MirrorKt.getBooleanOrDefault(params, "record_auto", current.isAutoStop());

            String path = params.getString("record_path");

            String recordPath;
            // A missing, empty or whitespace-only record_path keeps the current path, so the
            // Bundle can change the path but never clear it. For example, "  " leaves the path as
            // before.
            if (path != null) {
                if (StringsKt.isBlank(path)) {
                    recordPath = null;
                } else {
                    recordPath = path;
                }

                if (recordPath == null) {
                    recordPath = current.getPath();
                }
            } else {
                recordPath = current.getPath();
            }

            // Duration passes through RangesKt.coerceAtLeast with 0, and tracks through
            // RangesKt.coerceIn with 0 and 3.
            // Both are read with the current value as default.
            return new RecordParams(autoStop, recordPath, RangesKt.coerceAtLeast(MirrorKt.getIntOrDefault(params, "record_duration", current.getDurationMs()), 0), RangesKt.coerceIn(MirrorKt.getIntOrDefault(params, "record_tracks", current.getTracks()), 0, 3));
        }
    }
}
