/*
 * Immutable pair of integer width and height with value equality. No range checks are applied, so
 * zero or negative sizes are stored as given.
 */
package canvas2d;

public final class ImageDimensions {
  public final int sourceWidth;
  public final int sourceHeight;

  public ImageDimensions(int sourceWidth, int sourceHeight) {
    this.sourceWidth = sourceWidth;
    this.sourceHeight = sourceHeight;
  }

  public final int getSourceHeight() {
    return sourceHeight;
  }

  public final int getSourceWidth() {
    return sourceWidth;
  }

  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ImageDimensions)) {
      return false;
    }
    ImageDimensions lhs = ((ImageDimensions) other);
    if (this.sourceWidth != lhs.sourceWidth) {
      return false;
    }
    return this.sourceHeight == lhs.sourceHeight;
  }

  @Override public int hashCode() {
    // The hash is 31 times the width plus the height, so 2 by 3 gives 65.
    int result = this.sourceWidth;
    result = result * 31 + this.sourceHeight;
    return result;
  }

  @Override public String toString() {
    return "Canvas2DImageDimensions(sourceWidth=" + this.sourceWidth + ", sourceHeight=" + this.sourceHeight + ")";
  }
}
