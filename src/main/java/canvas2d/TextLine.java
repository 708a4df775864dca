/*
 * One laid-out row: its joined text, its left x after alignment, the row top, the measured width
 * and the positioned glyphs. Values are stored as given and compared field by field, with doubles
 * compared through Double.compare.
 */
package canvas2d;

import java.util.List;

public final class TextLine {
  /**
   * The row's code points joined together; in vertical layout this is a single code point.
   */
  public final String text;
  public final double x;
  /**
   * The top of the row, not the baseline. planText derives the baseline by subtracting the font
   * ascent.
   */
  public final double rowTop;
  /**
   * The sum of the glyph advances plus letterSpacing between them, as accumulated by layout. A
   * blank row created by a line feed has width 0.
   */
  public final double width;
  public final List glyphs;

  public TextLine(String text, double x, double rowTop, double width, List glyphs) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "text");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(glyphs, "glyphs");
    this.text = text;
    this.x = x;
    this.rowTop = rowTop;
    this.width = width;
    this.glyphs = glyphs;
  }

  public final List getGlyphs() {
    return glyphs;
  }

  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof TextLine)) {
      return false;
    }
    TextLine lhs = ((TextLine) other);
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.text, lhs.text)) {
      return false;
    }
    if (Double.compare(this.x, lhs.x) != 0) {
      return false;
    }
    if (Double.compare(this.rowTop, lhs.rowTop) != 0) {
      return false;
    }
    if (Double.compare(this.width, lhs.width) != 0) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.glyphs, lhs.glyphs)) {
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    int result = this.text.hashCode();
    result = result * 31 + Double.hashCode(this.x);
    result = result * 31 + Double.hashCode(this.rowTop);
    result = result * 31 + Double.hashCode(this.width);
    result = result * 31 + this.glyphs.hashCode();
    return result;
  }

  @Override public String toString() {
    return "Canvas2DTextLine(text=" + this.text + ", x=" + this.x + ", rowTop=" + this.rowTop + ", width=" + this.width + ", glyphs=" + this.glyphs + ")";
  }
}
