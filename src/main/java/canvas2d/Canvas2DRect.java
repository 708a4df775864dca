/*
 * Immutable rectangle with a double origin x, y and a width and height, plus helpers for its
 * centre point.
 */
package canvas2d;

/** 矩形。 */
public final class Canvas2DRect {

  public final double x;

  public final double y;

  public final double width;

  public final double height;

  public Canvas2DRect(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /**
   * The centre is the origin plus half the extent: x 10 with width 4 gives 12. A negative width is
   * not rejected and puts the centre left of x.
   */
  public final double centerX() {
    return this.x + this.width / 2.0;
  }

  public final double centerY() {
    return this.y + this.height / 2.0;
  }

  public final double getHeight() {
    return this.height;
  }

  public final double getWidth() {
    return this.width;
  }

  public final double getX() {
    return this.x;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Canvas2DRect)) return false;
    Canvas2DRect that = (Canvas2DRect) other;
    // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0, which
    // keeps equals consistent with Double.hashCode.
    if (Double.compare(this.x, that.x) != 0) return false;
    if (Double.compare(this.y, that.y) != 0) return false;
    if (Double.compare(this.width, that.width) != 0) return false;
    if (Double.compare(this.height, that.height) != 0) return false;
    return true;
  }

  public final double getY() {
    return this.y;
  }

  @Override
  public int hashCode() {
    // Each coordinate goes through Double.hashCode, which matches the comparison used in equals.
    int result = Double.hashCode(this.x);
    result = result * 31 + Double.hashCode(this.y);
    result = result * 31 + Double.hashCode(this.width);
    result = result * 31 + Double.hashCode(this.height);
    return result;
  }

  @Override
  public String toString() {
    return "Canvas2DRect(x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height=" + this.height + ")";
  }
}
