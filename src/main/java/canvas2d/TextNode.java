/*
 * Immutable description of a text element: its identity, stacking order, visibility, frame, string
 * content, font, color, alignment, direction and spacing. TextLayoutEngine reads the frame,
 * content, font size, align, direction, letterSpacing, lineHeight and the clip flag, and rejects
 * the node with an AssetException when any of them is out of range. Equality and hashing cover all
 * twelve fields, with doubles compared through Double.compare.
 */
package canvas2d;

public final class TextNode extends Canvas2DFontFace {
  public final String id;
  public final int zIndex;
  public final boolean visible;
  public final Canvas2DRect frame;
  /**
   * Split into code points during layout. CR is ignored, and LF breaks a row only in horizontal
   * layout.
   */
  public final String content;
  public final Canvas2DFont font;
  public final String color;
  /**
   * Sets where each row starts within the frame width. Vertical rows use it as well, aligning each
   * single code point.
   */
  public final TextAlign align;
  public final TextDirection direction;
  /**
   * Extra gap added between adjacent glyphs in a row. Layout requires it to be finite and
   * non-negative, and exactly 0 for vertical text.
   */
  public final double letterSpacing;
  /**
   * The row pitch: row n starts at frame y plus n times this value. Layout requires it to be
   * positive and divides the frame height by it to count rows.
   */
  public final double lineHeight;
  /**
   * Layout refuses a node when this is false.
   */
  public final boolean clipToFrame;

  public TextNode(String id, int zIndex, boolean visible, Canvas2DRect frame, String content, Canvas2DFont font, String color, TextAlign align, TextDirection direction, double letterSpacing, double lineHeight, boolean clipToFrame) {
    super(null);
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(frame, "frame");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(content, "content");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(font, "font");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(color, "color");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(align, "align");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(direction, "direction");
    this.id = id;
    this.zIndex = zIndex;
    this.visible = visible;
    this.frame = frame;
    this.content = content;
    this.font = font;
    this.color = color;
    this.align = align;
    this.direction = direction;
    this.letterSpacing = letterSpacing;
    this.lineHeight = lineHeight;
    this.clipToFrame = clipToFrame;
  }

  @Override public String getId() {
    return id;
  }

  @Override public boolean isVisible() {
    return visible;
  }

  @Override public int getZIndex() {
    return zIndex;
  }

  /**
   * A node with a dynamic font is drawn in systemSans until its font has loaded.
   */
  public final boolean needsFallback() {
    return font.getUri() != null;
  }

  public final TextAlign getAlign() {
    return align;
  }

  public final boolean isClipToFrame() {
    return clipToFrame;
  }

  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof TextNode)) {
      return false;
    }
    TextNode lhs = ((TextNode) other);
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, lhs.id)) {
      return false;
    }
    if (this.zIndex != lhs.zIndex) {
      return false;
    }
    if (this.visible != lhs.visible) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.frame, lhs.frame)) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.content, lhs.content)) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.font, lhs.font)) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.color, lhs.color)) {
      return false;
    }
    if (this.align != lhs.align) {
      return false;
    }
    if (this.direction != lhs.direction) {
      return false;
    }
    if (Double.compare(this.letterSpacing, lhs.letterSpacing) != 0) {
      return false;
    }
    if (Double.compare(this.lineHeight, lhs.lineHeight) != 0) {
      return false;
    }
    return this.clipToFrame == lhs.clipToFrame;
  }

  public final String getColor() {
    return color;
  }

  public final String getContent() {
    return content;
  }

  public final TextDirection getDirection() {
    return direction;
  }

  public final Canvas2DFont getFont() {
    return font;
  }

  @Override public int hashCode() {
    int result = this.id.hashCode();
    result = result * 31 + this.zIndex;
    result = result * 31 + Boolean.hashCode(this.visible);
    result = result * 31 + this.frame.hashCode();
    result = result * 31 + this.content.hashCode();
    result = result * 31 + this.font.hashCode();
    result = result * 31 + this.color.hashCode();
    result = result * 31 + this.align.hashCode();
    result = result * 31 + this.direction.hashCode();
    result = result * 31 + Double.hashCode(this.letterSpacing);
    result = result * 31 + Double.hashCode(this.lineHeight);
    result = result * 31 + Boolean.hashCode(this.clipToFrame);
    return result;
  }

  public Canvas2DRect getFrame() {
    return frame;
  }

  public final double getLetterSpacing() {
    return letterSpacing;
  }

  public final double getLineHeight() {
    return lineHeight;
  }

  @Override public String toString() {
    return "Canvas2DTextNode(id=" + this.id + ", zIndex=" + this.zIndex + ", visible=" + this.visible + ", frame=" + this.frame + ", content=" + this.content + ", font=" + this.font + ", color=" + this.color + ", align=" + this.align + ", direction=" + this.direction + ", letterSpacing=" + this.letterSpacing + ", lineHeight=" + this.lineHeight + ", clipToFrame=" + this.clipToFrame + ")";
  }
}
