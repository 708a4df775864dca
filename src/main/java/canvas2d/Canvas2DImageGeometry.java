/*
 * Immutable snapshot of an image's computed placement: a centre point, base scale factors and
 * sizes, rendered sizes, a raw list of corners, projection bounds and a transform. It performs no
 * calculation itself, so callers supply every value. Equality, hashing and the string form cover
 * all ten fields.
 */
package canvas2d;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class Canvas2DImageGeometry {
    @NotNull
    public final Canvas2DPosition center;
    /**
     * The base and rendered doubles are stored unchecked, so NaN, infinities, zero or negative
     * values are accepted as given.
     */
    public final double baseScaleX;
    public final double baseScaleY;
    public final double baseWidth;
    public final double baseHeight;
    public final double renderedWidth;
    public final double renderedHeight;
    @NotNull
    public final List corners;
    @NotNull
    public final CanvasBounds projectionBounds;
    @NotNull
    public final ImageTransform transform;

    public Canvas2DImageGeometry(
            @NotNull Canvas2DPosition center,
            double baseScaleX,
            double baseScaleY,
            double baseWidth,
            double baseHeight,
            double renderedWidth,
            double renderedHeight,
            @NotNull List corners,
            @NotNull CanvasBounds projectionBounds,
            @NotNull ImageTransform transform
    ) {
        // Only the four object references are null-checked; the six doubles are primitives and
        // cannot be null.
        Intrinsics.checkNotNullParameter(center, "center");
        Intrinsics.checkNotNullParameter(corners, "corners");
        Intrinsics.checkNotNullParameter(projectionBounds, "projectionBounds");
        Intrinsics.checkNotNullParameter(transform, "transform");
        this.center = center;
        this.baseScaleX = baseScaleX;
        this.baseScaleY = baseScaleY;
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        this.renderedWidth = renderedWidth;
        this.renderedHeight = renderedHeight;
        this.corners = corners;
        this.projectionBounds = projectionBounds;
        this.transform = transform;
    }

    @NotNull
    public final Canvas2DPosition getCenter() {
        return this.center;
    }

    public final double getBaseScaleX() {
        return this.baseScaleX;
    }

    public final double getBaseWidth() {
        return this.baseWidth;
    }

    public final double getBaseHeight() {
        return this.baseHeight;
    }

    public final double getRenderedWidth() {
        return this.renderedWidth;
    }

    public final double getRenderedHeight() {
        return this.renderedHeight;
    }

    @NotNull
    public final List getCorners() {
        return this.corners;
    }

    @NotNull
    public final ImageTransform getTransform() {
        return this.transform;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Canvas2DImageGeometry)) {
            return false;
        }
        Canvas2DImageGeometry other = (Canvas2DImageGeometry) o;
        if (!Intrinsics.areEqual(this.center, other.center)) {
            return false;
        }
        // Doubles compare with Double.compare rather than ==, so two NaN values count as equal and
        // 0.0 differs from -0.0. This matches Double.hashCode, so equal objects still hash alike.
        if (Double.compare(this.baseScaleX, other.baseScaleX) != 0) {
            return false;
        }
        if (Double.compare(this.baseScaleY, other.baseScaleY) != 0) {
            return false;
        }
        if (Double.compare(this.baseWidth, other.baseWidth) != 0) {
            return false;
        }
        if (Double.compare(this.baseHeight, other.baseHeight) != 0) {
            return false;
        }
        if (Double.compare(this.renderedWidth, other.renderedWidth) != 0) {
            return false;
        }
        if (Double.compare(this.renderedHeight, other.renderedHeight) != 0) {
            return false;
        }
        // Corner lists compare element by element in order, so the same points listed in another
        // order make two geometries unequal.
        if (!Intrinsics.areEqual(this.corners, other.corners)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.projectionBounds, other.projectionBounds)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.transform, other.transform)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds all ten fields with the multiply-by-31 scheme in the same order equals checks
        // them. For example, a centre hash h and a baseScaleX hash s start as h*31+s, and the
        // result is multiplied by 31 again before the next field is added.
        return ((((((((this.center.hashCode() * 31 + Double.hashCode(this.baseScaleX)) * 31
                + Double.hashCode(this.baseScaleY)) * 31 + Double.hashCode(this.baseWidth)) * 31
                + Double.hashCode(this.baseHeight)) * 31 + Double.hashCode(this.renderedWidth)) * 31
                + Double.hashCode(this.renderedHeight)) * 31 + this.corners.hashCode()) * 31
                + this.projectionBounds.hashCode()) * 31 + this.transform.hashCode();
    }

    @Override
    public String toString() {
        // Doubles are printed through string concatenation, so a NaN or infinite size appears as
        // NaN or Infinity in the output.
        return "Canvas2DImageGeometry(center=" + this.center + ", baseScaleX=" + this.baseScaleX + ", baseScaleY="
                + this.baseScaleY + ", baseWidth=" + this.baseWidth + ", baseHeight=" + this.baseHeight
                + ", renderedWidth=" + this.renderedWidth + ", renderedHeight=" + this.renderedHeight + ", corners="
                + this.corners + ", projectionBounds=" + this.projectionBounds + ", transform=" + this.transform + ")";
    }
}
