/*
 * Immutable integer rectangle given by its four edges. The constructor requires a non-empty region
 * that does not start before the origin, and width and height are derived by subtraction.
 */
package canvas2d;

/** 画像の元ピクセルから描画したい領域。 */
public final class Canvas2DSourceRegion {

  public final int left;

  public final int top;

  public final int right;

  public final int bottom;

  public Canvas2DSourceRegion(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    // Fields are assigned before the check, but an invalid region never escapes because the
    // constructor throws. For example, (0,0,10,10) passes, while left 5 with right 5 fails because
    // the width would be 0.
    if (!(left >= 0 && top >= 0 && right > left && bottom > top)) {
      throw new IllegalArgumentException("Failed requirement.");
    }
  }

  public final int getBottom() {
    return this.bottom;
  }

  public final int getHeight() {
    return this.bottom - this.top;
  }

  public final int getLeft() {
    return this.left;
  }

  public final int getRight() {
    return this.right;
  }

  public final int getTop() {
    return this.top;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Canvas2DSourceRegion)) return false;
    Canvas2DSourceRegion that = (Canvas2DSourceRegion) other;
    if (this.left != that.left) return false;
    if (this.top != that.top) return false;
    if (this.right != that.right) return false;
    if (this.bottom != that.bottom) return false;
    return true;
  }

  public final int getWidth() {
    // Width is right minus left: left 2 and right 7 give 5. It is always positive because of the
    // constructor check.
    return this.right - this.left;
  }

  @Override
  public int hashCode() {
    int result = left;
    result = result * 31 + top;
    result = result * 31 + right;
    result = result * 31 + bottom;
    return result;
  }

  @Override
  public String toString() {
    return "Canvas2DSourceRegion(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
  }
}
