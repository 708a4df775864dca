/*
 * Pairs a polygon with the optional bounds of its projection and answers whether those bounds can
 * hold a square of a given side. Equality and hashing allow the bounds to be null.
 */
package canvas2d;

import java.util.List;

public final class CanvasIntersection {
  public final List polygon;
  public final CanvasBounds projectionBounds;

  public CanvasIntersection(List polygon, CanvasBounds projectionBounds) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(polygon, "polygon");
    this.polygon = polygon;
    this.projectionBounds = projectionBounds;
  }

  /**
   * Returns false when there are no bounds. Both sides get 1e-6 of slack against rounding: a width
   * of 9.9999995 still fits size 10, because 9.9999995 + 0.000001 is 10.0000005.
   */
  public final boolean fitsSize(double size) {
    CanvasBounds bounds = this.projectionBounds;
    return bounds != null && bounds.getWidth() + 1.0E-6 >= size && bounds.getHeight() + 1.0E-6 >= size;
  }

  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof CanvasIntersection)) {
      return false;
    }
    CanvasIntersection lhs = ((CanvasIntersection) other);
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.polygon, lhs.polygon)) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.projectionBounds, lhs.projectionBounds)) {
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    int result = this.polygon.hashCode();
    // Null bounds contribute 0, which keeps the hash consistent with the null-safe comparison in
    // equals.
    result = result * 31 + ((this.projectionBounds == null) ? 0 : this.projectionBounds.hashCode());
    return result;
  }

  @Override public String toString() {
    return "Canvas2DCanvasIntersection(polygon=" + this.polygon + ", projectionBounds=" + this.projectionBounds + ")";
  }
}
