/*
 * Immutable outcome of one text layout. It holds the direction used, the rows as TextLine values,
 * every glyph of those rows flattened in row order, the row capacity derived from the frame, and
 * whether content was dropped for lack of rows. Equality compares all five fields.
 */
package canvas2d;

import java.util.List;

public final class TextLayoutResult {
  public final TextDirection direction;
  public final List lines;
  /**
   * Holds the same glyphs as lines, concatenated row by row, so callers can visit every glyph
   * without walking the lines.
   */
  public final List glyphs;
  public final int maxRows;
  /**
   * True when some content had no row left. It is also true with no lines when there is content
   * but not even one row fits.
   */
  public final boolean clipped;

  public TextLayoutResult(TextDirection direction, List lines, List glyphs, int maxRows, boolean clipped) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(direction, "direction");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lines, "lines");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(glyphs, "glyphs");
    this.direction = direction;
    this.lines = lines;
    this.glyphs = glyphs;
    this.maxRows = maxRows;
    this.clipped = clipped;
  }

  public final List getGlyphs() {
    return glyphs;
  }

  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof TextLayoutResult)) {
      return false;
    }
    TextLayoutResult lhs = ((TextLayoutResult) other);
    if (this.direction != lhs.direction) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.lines, lhs.lines)) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.glyphs, lhs.glyphs)) {
      return false;
    }
    if (this.maxRows != lhs.maxRows) {
      return false;
    }
    return this.clipped == lhs.clipped;
  }

  @Override public int hashCode() {
    int result = this.direction.hashCode();
    result = result * 31 + this.lines.hashCode();
    result = result * 31 + this.glyphs.hashCode();
    result = result * 31 + this.maxRows;
    result = result * 31 + Boolean.hashCode(this.clipped);
    return result;
  }

  @Override public String toString() {
    return "Canvas2DTextLayoutResult(direction=" + this.direction + ", lines=" + this.lines + ", glyphs=" + this.glyphs + ", maxRows=" + this.maxRows + ", clipped=" + this.clipped + ")";
  }
}
