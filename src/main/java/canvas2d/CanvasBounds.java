/*
 * Immutable axis-aligned rectangle stored as four edge coordinates. Width is right minus left and
 * height is bottom minus top. Equality and hashing compare the edges with Double semantics, so
 * instances work as value keys.
 */
package canvas2d;

public final class CanvasBounds {
  public final double left;
  public final double top;
  public final double right;
  public final double bottom;

  public CanvasBounds(double left, double top, double right, double bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public final double getBottom() {
    return bottom;
  }

  /**
   * No order of edges is enforced, so a bottom above the top gives a negative height: top 10 and
   * bottom 4 yield -6.
   */
  public final double getHeight() {
    return bottom - top;
  }

  public final double getLeft() {
    return left;
  }

  public final double getRight() {
    return right;
  }

  public final double getTop() {
    return top;
  }

  public final double getWidth() {
    return right - left;
  }

  /**
   * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches the
   * bit-based Double.hashCode used in hashCode.
   */
  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof CanvasBounds)) {
      return false;
    }
    CanvasBounds lhs = ((CanvasBounds) other);
    if (Double.compare(this.left, lhs.left) != 0) {
      return false;
    }
    if (Double.compare(this.top, lhs.top) != 0) {
      return false;
    }
    if (Double.compare(this.right, lhs.right) != 0) {
      return false;
    }
    return Double.compare(this.bottom, lhs.bottom) == 0;
  }

  @Override public int hashCode() {
    int result = Double.hashCode(this.left);
    result = result * 31 + Double.hashCode(this.top);
    result = result * 31 + Double.hashCode(this.right);
    result = result * 31 + Double.hashCode(this.bottom);
    return result;
  }

  @Override public String toString() {
    return "Canvas2DBounds(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
  }
}
