/*
 * Immutable value holding an optional camera orientation, an optional portrait flag and a required
 * ForcedOrientation, with equality, hashing and text over all three fields.
 */
package projection;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 向きに関する設定。
 *
 * - cameraOrientation：カメラの向き
 * - portrait：縦向きかどうか
 * - forced：強制する向き（既定は NONE）
 */
public final class OrientationConfig {

    public final Integer cameraOrientation;
    public final Boolean portrait;
    public final ForcedOrientation forced;

    public OrientationConfig(
        Integer cameraOrientation,
        Boolean portrait,
        ForcedOrientation forced
    ) {
        // forced must be non-null and the check throws otherwise; cameraOrientation and portrait
        // may be null.
        Intrinsics.checkNotNullParameter(forced, "forced");
        this.cameraOrientation = cameraOrientation;
        this.portrait = portrait;
        this.forced = forced;
    }

    /**
     * Each set bit in i swaps an argument for its default: bit 1 nulls cameraOrientation, bit 2
     * nulls portrait, and bit 4 selects ForcedOrientation.NONE. For example, i = 5 keeps only
     * portrait as passed; the marker argument is not read.
     */
    public OrientationConfig(
        Integer cameraOrientation,
        Boolean portrait,
        ForcedOrientation forced,
        int i,
        DefaultConstructorMarker defaultConstructorMarker
    ) {
        this(
            (i & 1) != 0 ? null : cameraOrientation,
            (i & 2) != 0 ? null : portrait,
            (i & 4) != 0 ? ForcedOrientation.NONE : forced
        );
    }

    public final Integer getCameraOrientation() {
        return cameraOrientation;
    }

    public final ForcedOrientation getForced() {
        return forced;
    }

    public final Boolean getPortrait() {
        return portrait;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OrientationConfig)) {
            return false;
        }
        OrientationConfig orientationConfig = (OrientationConfig) other;
        // The two nullable fields are compared null-safely, so two nulls count as equal; forced is
        // compared with ==.
        if (!Intrinsics.areEqual(this.cameraOrientation, orientationConfig.cameraOrientation)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.portrait, orientationConfig.portrait)) {
            return false;
        }
        return this.forced == orientationConfig.forced;
    }

    @Override
    public int hashCode() {
        Integer num = this.cameraOrientation;
        // Combines the fields with multiplier 31, with a null field contributing 0; forced is
        // dereferenced directly, relying on the constructor's non-null check.
        int hashCode = (num == null ? 0 : num.hashCode()) * 31;
        Boolean bool = this.portrait;
        return ((hashCode + (bool != null ? bool.hashCode() : 0)) * 31) + this.forced.hashCode();
    }

    @Override
    public String toString() {
        Integer num = this.cameraOrientation;
        Boolean bool = this.portrait;
        ForcedOrientation forcedOrientation = this.forced;
        StringBuilder sb = new StringBuilder();
        sb.append("OrientationConfig(cameraOrientation=");
        sb.append(num);
        sb.append(", isPortrait=");
        sb.append(bool);
        sb.append(", forced=");
        sb.append(forcedOrientation);
        sb.append(")");
        return sb.toString();
    }
}
