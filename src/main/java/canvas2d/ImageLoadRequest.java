/*
 * Immutable value pairing a RenderMode with an output scale; equals and hashCode cover both
 * fields.
 */
package canvas2d;

/**
 * Requested drawing mode and output scale for loading assets.
 */
public final class ImageLoadRequest {
    public final RenderMode mode;
    public final double outputScale;

    public ImageLoadRequest(RenderMode mode, double outputScale) {
        this.mode = mode;
        this.outputScale = outputScale;
    }

    public final RenderMode getMode() {
        return this.mode;
    }

    public final double getOutputScale() {
        return this.outputScale;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ImageLoadRequest)) return false;
        ImageLoadRequest another = (ImageLoadRequest) other;
        if (this.mode != another.mode) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode.
        return Double.compare(this.outputScale, another.outputScale) == 0;
    }

    @Override
    public int hashCode() {
        // mode is dereferenced here, so hashing expects it to be non-null.
        int result = this.mode.hashCode();
        return result * 31 + Double.hashCode(this.outputScale);
    }

    @Override
    public String toString() {
        return "Canvas2DAssetLoadRequest(mode=" + this.mode + ", outputScale=" + this.outputScale + ")";
    }
}
