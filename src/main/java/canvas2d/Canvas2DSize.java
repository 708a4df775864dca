/*
 * Immutable pair of integer width and height with value equality. There are no range checks, so
 * zero or negative sizes are allowed.
 */
package canvas2d;

/** サイズ。 */
public final class Canvas2DSize {

  public final int width;

  public final int height;

  public Canvas2DSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public final int getHeight() {
    return this.height;
  }

  public final int getWidth() {
    return this.width;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Canvas2DSize)) return false;
    Canvas2DSize that = (Canvas2DSize) other;
    if (this.width != that.width) return false;
    if (this.height != that.height) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The hash is width*31 + height: 3x4 gives 97, while the swapped 4x3 gives 127.
    int result = width;
    result = result * 31 + height;
    return result;
  }

  @Override
  public String toString() {
    return "Canvas2DSize(width=" + this.width + ", height=" + this.height + ")";
  }
}
