/*
 * Immutable value bundling a corrected source region, an integer sample size, a long byte estimate
 * and a drawable flag. It only stores these and adds field-by-field equality, hashing and a
 * readable string, so two plans built from the same four values are interchangeable in comparisons
 * and as map keys.
 */
package canvas2d;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class Canvas2DDecodePlan {
    @NotNull
    public final Canvas2DSourceRegion correctedRegion;
    public final int sampleSize;
    public final long estimatedBytes;
    public final boolean drawable;

    /**
     * Only the region is null-checked. The sample size and byte estimate are stored without range
     * checks, so zero or negative values pass through unchanged.
     */
    public Canvas2DDecodePlan(@NotNull Canvas2DSourceRegion correctedRegion, int sampleSize, long estimatedBytes, boolean drawable) {
        Intrinsics.checkNotNullParameter(correctedRegion, "correctedRegion");
        this.correctedRegion = correctedRegion;
        this.sampleSize = sampleSize;
        this.estimatedBytes = estimatedBytes;
        this.drawable = drawable;
    }

    @NotNull
    public final Canvas2DSourceRegion getCorrectedRegion() {
        return this.correctedRegion;
    }

    public final int getSampleSize() {
        return this.sampleSize;
    }

    public final long getEstimatedBytes() {
        return this.estimatedBytes;
    }

    public final boolean isDrawable() {
        return this.drawable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Canvas2DDecodePlan)) {
            return false;
        }
        Canvas2DDecodePlan other = (Canvas2DDecodePlan) o;
        if (!Intrinsics.areEqual(this.correctedRegion, other.correctedRegion)) {
            return false;
        }
        if (this.sampleSize != other.sampleSize) {
            return false;
        }
        if (this.estimatedBytes != other.estimatedBytes) {
            return false;
        }
        return this.drawable == other.drawable;
    }

    @Override
    public int hashCode() {
        // Combines the four fields with the usual multiply-by-31 scheme in the order equals
        // compares them, so equal plans hash alike.
        return ((this.correctedRegion.hashCode() * 31 + this.sampleSize) * 31 + Long.hashCode(this.estimatedBytes)) * 31
                + Boolean.hashCode(this.drawable);
    }

    @Override
    public String toString() {
        return "Canvas2DDecodePlan(correctedRegion=" + this.correctedRegion + ", sampleSize=" + this.sampleSize
                + ", estimatedBytes=" + this.estimatedBytes + ", drawable=" + this.drawable + ")";
    }
}
