/*
 * Lays out a text node's string into rows of positioned glyphs and turns them into Canvas draw
 * commands. layoutText first validates the node and works out how many rows fit in the frame. It
 * then splits the content into code points and measures each one through the caller's function.
 * Horizontal text wraps when a row would exceed the frame width; vertical text puts one code point
 * on each row. Every computed coordinate must be finite as both a double and a float, and any
 * violation raises AssetException through fail.
 */
package canvas2d;

import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class TextLayoutEngine {
  public static final TextLayoutEngine INSTANCE = new TextLayoutEngine();

  public static final TextLayoutResult layoutText(TextNode node, kotlin.jvm.functions.Function1 measureCodePoint) throws AssetException {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(node, "node");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(measureCodePoint, "measureCodePoint");
    // The order matters: validate guarantees a positive lineHeight before maxRows divides by it.
    INSTANCE.validate(node);
    int maxRows = INSTANCE.maxRows(node);
    switch (node.getDirection()) {
      case HORIZONTAL: return INSTANCE.layoutHorizontal(node, maxRows, measureCodePoint);
      case VERTICAL: return INSTANCE.layoutVertical(node, maxRows, measureCodePoint);
    }
    throw new kotlin.NoWhenBranchMatchedException();
  }

  /**
   * Each glyph is drawn at its own x with baseline y = rowTop - font_ascent. The ascent is Paint's,
   * negative above the baseline: rowTop 20 with ascent -8 gives 28. The clip handed on is the node
   * frame.
   */
  public static final TextRenderPlan planText(TextNode node, double font_ascent, kotlin.jvm.functions.Function1 measureCodePoint) throws AssetException {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(node, "node");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(measureCodePoint, "measureCodePoint");
    // The ascent is checked before layout, so a bad ascent fails before any code point is
    // measured.
    if (!Double.isFinite(font_ascent) || !Float.isFinite((float) font_ascent)) {
      INSTANCE.fail(node, "text font ascent exceeds the finite Canvas coordinate range");
      throw new kotlin.KotlinNothingValueException();
    }
    TextLayoutResult layout = TextLayoutEngine.layoutText(node, measureCodePoint);
    Iterable<TextGlyph> glyphs = layout.getGlyphs();
    ArrayList<Canvas2DTextDrawCommand> commands = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(glyphs, 10));
    // Glyphs arrive in row order, so the i-th command draws the i-th glyph of the layout's
    // flattened list.
    for (TextGlyph t : glyphs) {
      commands.add(new Canvas2DTextDrawCommand(t.getValue(), t.getX(), INSTANCE.checkFinite(node, t.getRowTop() - font_ascent, "text baseline")));
    }
    return new TextRenderPlan(node.getFrame(), layout, commands);
  }

  /**
   * Returns the left x of a line of the given width inside the frame. With frame x 0 and frame
   * width 100, a 40-wide line starts at 0 for LEFT, 30 for CENTER and 60 for RIGHT. A line wider
   * than the frame starts left of the frame for CENTER and RIGHT.
   */
  public final double alignedX(TextNode node, double width) throws AssetException {
    double base;
    switch (node.getAlign()) {
      case LEFT: base = node.getFrame().getX(); break;
      case CENTER: base = node.getFrame().getX() + (node.getFrame().getWidth() - width) / 2d; break;
      case RIGHT: base = node.getFrame().getX() + node.getFrame().getWidth() - width; break;
      default: throw new kotlin.NoWhenBranchMatchedException();
    }
    return checkFinite(node, base, "aligned x");
  }

  /**
   * Acts only as a guard and returns the value unchanged. It rejects NaN, infinities and doubles
   * beyond the float range.
   */
  public final double checkFinite(TextNode node, double value, String label) throws AssetException {
    if (!Double.isFinite(value) || !Float.isFinite((float) value)) {
      fail(node, label + " exceeds the finite Canvas coordinate range");
      throw new kotlin.KotlinNothingValueException();
    }
    return value;
  }

  /**
   * One code point, made of one or two chars, together with its measured advance width.
   */
  public static final class MeasuredCodePoint {
    public final String value;
    public final double width;

    public MeasuredCodePoint(String value, double width) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");
      this.value = value;
      this.width = width;
    }

    public final String getValue() {
      return value;
    }

    public final double getWidth() {
      return width;
    }

    @Override public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof MeasuredCodePoint)) {
        return false;
      }
      MeasuredCodePoint lhs = ((MeasuredCodePoint) other);
      if (!kotlin.jvm.internal.Intrinsics.areEqual(this.value, lhs.value)) {
        return false;
      }
      return Double.compare(this.width, lhs.width) == 0;
    }

    @Override public int hashCode() {
      int result1 = this.value.hashCode();
      result1 = result1 * 31 + Double.hashCode(this.width);
      return result1;
    }

    @Override public String toString() {
      return "MeasuredCodePoint(value=" + this.value + ", width=" + this.width + ")";
    }
  }

  /**
   * Builds row rowIndex from code points that are already measured. rowTop is frame y plus
   * rowIndex times lineHeight, so frame y 5 and lineHeight 20 put row 2 at 45.
   */
  public final TextLine buildLine(TextNode node, List codePoints, int rowIndex, double width) throws AssetException {
    double normalizedWidth = checkFinite(node, width, "line width");
    double rowTop = checkFinite(node, node.getFrame().getY() + rowIndex * node.getLineHeight(), "line rowTop");
    double lineX = alignedX(node, normalizedWidth);
    ArrayList<TextGlyph> glyphs = new ArrayList<>(codePoints.size());
    // Glyphs sit left to right from the aligned start, and each next x is the previous right edge
    // plus letterSpacing. For example, start 10 with widths 5 and 6 and spacing 2 places the
    // glyphs at 10 and 17.
    double nextX = lineX;
    int nextIndex = 0;
    Iterator localIterator = codePoints.iterator();
    while (localIterator.hasNext()) {
      Object value = localIterator.next();
      int index = nextIndex;
      nextIndex += 1;
      if (index < 0) {
        kotlin.collections.CollectionsKt.throwIndexOverflow();
      }
      MeasuredCodePoint measured = ((MeasuredCodePoint) value);
      double glyphRight = checkFinite(node, nextX + measured.getWidth(), "glyph right edge");
      TextGlyph next = new TextGlyph(measured.getValue(), nextX, rowTop, measured.getWidth());
      glyphs.add(next);
      // Spacing is added only between glyphs. This matches the widths accumulated by
      // layoutHorizontal, which add letterSpacing only before a code point that is not first in
      // its row.
      if (index != kotlin.collections.CollectionsKt.getLastIndex(codePoints)) {
        nextX = checkFinite(node, glyphRight + node.getLetterSpacing(), "glyph advance");
      }
    }
    // The line text is the code point values joined with no separator. The glyphs go into a new
    // list, so flushLine can clear codePoints afterwards.
    return new TextLine(kotlin.collections.CollectionsKt.joinToString(codePoints, "", "", "", -1, "...", it -> ((MeasuredCodePoint) it).getValue()), lineX, rowTop, normalizedWidth, glyphs);
  }

  /**
   * Always throws. The node id is reported as the subject of the error.
   */
  public final Void fail(TextNode node, String detail) throws AssetException {
    throw new AssetException("INVALID_DOCUMENT", detail, node.getId(), null, 8, null);
  }

  /**
   * Walks the content one code point at a time. It gathers the current row in currentCodePoints
   * and currentWidth and emits rows through flushLine. Empty content, or a frame with zero rows,
   * yields no lines and is clipped only when there was content: height 10 with lineHeight 12 gives
   * 0 rows.
   */
  public final TextLayoutResult layoutHorizontal(TextNode node, int maxRows, kotlin.jvm.functions.Function1 measureCodePoint) throws AssetException {
    if (!((node.getContent().length() == 0) || (maxRows <= 0))) {
      ArrayList<TextLine> lines = new java.util.ArrayList<>();
      ArrayList<MeasuredCodePoint> currentCodePoints = new java.util.ArrayList<>();
      Ref.DoubleRef currentWidth = new Ref.DoubleRef();
      boolean renderedClipped = false;
      int nextIndex = 0;
      int i = nextIndex;
      while (i < node.getContent().length()) {
        // A high surrogate followed by a low surrogate forms one code point. A lone surrogate is
        // taken as a single char.
        int end = Character.isHighSurrogate(node.getContent().charAt(i)) && ((i + 1) < node.getContent().length()) && Character.isLowSurrogate(node.getContent().charAt(i + 1)) ? i + 2 : i + 1;
        String codePoint = node.getContent().substring(i, end);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(codePoint, "substring(...)");
        boolean consume = true;
        boolean updatePhase;
        if (renderedClipped) {
          updatePhase = false;
        } else if (kotlin.jvm.internal.Intrinsics.areEqual(codePoint, "\r")) {
          updatePhase = true;
        } else if (kotlin.jvm.internal.Intrinsics.areEqual(codePoint, "\n")) {
          // A line feed always emits the current row, even an empty one, so consecutive line feeds
          // produce blank rows. When no row is left, the text is marked clipped and the scan
          // stops.
          renderedClipped = !flushLine(lines, maxRows, node, currentCodePoints, currentWidth);
          updatePhase = !renderedClipped;
        } else {
          double advance = measureWidth(node, codePoint, measureCodePoint);
          // The candidate width adds letterSpacing only between code points: a width of 10,
          // spacing 2 and advance 5 give 17, which is then compared with the frame width.
          double nextLineWidth = currentCodePoints.isEmpty() ? advance : checkFinite(node, currentWidth.element + node.getLetterSpacing() + advance, "horizontal candidate width");
          // An overflowing code point starts a new row; without a free row the text is clipped
          if (currentCodePoints.isEmpty() || (nextLineWidth <= node.getFrame().getWidth()) || (flushLine(lines, maxRows, node, currentCodePoints, currentWidth) && lines.size() < maxRows)) {
            // A code point on an empty row is accepted even if it is wider than the frame, so one
            // oversized glyph overflows instead of wrapping forever. After a successful flush the
            // buffer is empty, so the width below restarts at the advance.
            currentCodePoints.add(new MeasuredCodePoint(codePoint, advance));
            double lineWidth = currentCodePoints.size() == 1 ? advance : checkFinite(node, currentWidth.element + node.getLetterSpacing() + advance, "horizontal line width");
            currentWidth.element = lineWidth;
            updatePhase = true;
          } else {
            // The flush may already have stored the previous row, but no row remains for this code
            // point. It is left unconsumed and the scan ends.
            renderedClipped = true;
            updatePhase = false;
            consume = false;
          }
        }
        if (consume) {
          i = end;
        }
        if (!updatePhase) {
          break;
        }
      }
      // Leftover code points are flushed last. If no row is free for them, the result is marked
      // clipped.
      return buildResult(node, lines, maxRows, (renderedClipped || currentCodePoints.isEmpty() || flushLine(lines, maxRows, node, currentCodePoints, currentWidth)) ? renderedClipped : true);
    }
    return buildResult(node, kotlin.collections.CollectionsKt.emptyList(), maxRows, node.getContent().length() > 0);
  }

  /**
   * Places each code point on its own row, with its measured width as the row width; CR and LF are
   * skipped without starting a row. Once all maxRows rows are used, the next code point marks the
   * result clipped and ends the scan. Trailing line breaks alone never cause clipping.
   */
  public final TextLayoutResult layoutVertical(TextNode node, int maxRows, kotlin.jvm.functions.Function1 measureCodePoint) throws AssetException {
    ArrayList<TextLine> lines = new java.util.ArrayList<>();
    boolean clipped = false;
    int nextIndex = 0;
    int i = nextIndex;
    scan:
    while (i < node.getContent().length()) {
      int end = Character.isHighSurrogate(node.getContent().charAt(i)) && ((i + 1) < node.getContent().length()) && Character.isLowSurrogate(node.getContent().charAt(i + 1)) ? i + 2 : i + 1;
      String codePoint = node.getContent().substring(i, end);
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(codePoint, "substring(...)");
      boolean consume = true;
      boolean updatePhase;
      if (kotlin.jvm.internal.Intrinsics.areEqual(codePoint, "\r") ? true : kotlin.jvm.internal.Intrinsics.areEqual(codePoint, "\n")) {
        updatePhase = true;
      } else if (lines.size() >= maxRows) {
        clipped = true;
        updatePhase = false;
        consume = false;
      } else {
        MeasuredCodePoint measured = new MeasuredCodePoint(codePoint, measureWidth(node, codePoint, measureCodePoint));
        lines.add(buildLine(node, kotlin.collections.CollectionsKt.listOf(measured), lines.size(), measured.getWidth()));
        updatePhase = true;
      }
      // The flag is inverted so that it now means stop; only the clipped branch stops the scan.
      updatePhase = !updatePhase;
      boolean moveOn = consume;
      if (moveOn) {
        i = end;
      }
      if (updatePhase) {
        break scan;
      }
    }
    return buildResult(node, lines, maxRows, clipped);
  }

  /**
   * Accepts the caller's measurement only if it is a finite, non-negative double that is also
   * finite as a float and does not round a positive value down to 0f, as 1e-50 would. The double
   * itself is returned, not the float. The function must return a Number.
   */
  public final double measureWidth(TextNode node, String codePoint, kotlin.jvm.functions.Function1 measureCodePoint) throws AssetException {
    double raw = ((Number) measureCodePoint.invoke(codePoint)).doubleValue();
    Double relativeWidth = (Double.isFinite(raw) && !(raw < 0d)) && Float.isFinite((float) raw) && (!(raw > 0d) || ((float) raw > 0f)) ? raw : null;
    if (relativeWidth == null) {
      fail(node, "text measurement must return a non-negative finite Canvas width");
      throw new kotlin.KotlinNothingValueException();
    }
    return relativeWidth;
  }

  /**
   * Returns false and changes nothing when all maxRows rows are used. Otherwise it appends the
   * buffered code points as the next row and resets the shared buffer and width. layoutHorizontal
   * relies on that reset to start the next row.
   */
  public static final boolean flushLine(List lines, int maxRows, TextNode node, List currentCodePoints, Ref.DoubleRef currentWidth) throws AssetException {
    if (!(lines.size() < maxRows)) {
      return false;
    }
    lines.add(INSTANCE.buildLine(node, currentCodePoints, lines.size(), currentWidth.element));
    currentCodePoints.clear();
    currentWidth.element = 0.0d;
    return true;
  }

  /**
   * Flattens the glyphs of every line, in row order, into one list that is kept alongside the
   * lines.
   */
  public final TextLayoutResult buildResult(TextNode node, List lines, int maxRows, boolean clipped) {
    TextDirection direction = node.getDirection();
    ArrayList<TextGlyph> mutableList = new ArrayList<>();
    Iterator localIterator = lines.iterator();
    while (localIterator.hasNext()) {
      kotlin.collections.CollectionsKt.addAll(mutableList, ((TextLine) localIterator.next()).getGlyphs());
    }
    return new TextLayoutResult(direction, lines, mutableList, maxRows, clipped);
  }

  /**
   * Rejects a node before layout unless the frame x, y, width, height, right and bottom sums, font
   * size, letterSpacing and lineHeight are all finite as doubles and as floats.
   */
  public final void validate(TextNode node) throws AssetException {
    List<Double> finiteValues = kotlin.collections.CollectionsKt.listOf(new Double[] {node.getFrame().getX(), node.getFrame().getY(), node.getFrame().getWidth(), node.getFrame().getHeight(), node.getFrame().getX() + node.getFrame().getWidth(), node.getFrame().getY() + node.getFrame().getHeight(), node.getFont().getSize(), node.getLetterSpacing(), node.getLineHeight()});
    if (!Objects.nonNull(finiteValues) || !finiteValues.isEmpty()) {
      for (Object element : finiteValues) {
        double it = ((Number) element).doubleValue();
        if (!(Double.isFinite(it) && Float.isFinite((float) it))) {
          fail(node, "text layout exceeds the finite Canvas coordinate range");
          throw new kotlin.KotlinNothingValueException();
        }
      }
    }
    // Width, height, font size and lineHeight must stay positive after float rounding.
    // letterSpacing may be 0, or a positive value that does not round to 0f.
    if (!((((float) node.getFrame().getWidth()) > 0f) && (((float) node.getFrame().getHeight()) > 0f) && ((((float) node.getFont().getSize()) > 0f) && (((float) node.getLineHeight()) > 0f) && ((node.getLetterSpacing() >= 0d) && ((node.getLetterSpacing() <= 0d) || (((float) node.getLetterSpacing()) > 0f)))))) {
      fail(node, "text layout dimensions must be representable and valid");
      throw new kotlin.KotlinNothingValueException();
    }
    if (node.getDirection() == TextDirection.VERTICAL && node.getLetterSpacing() != 0d) {
      fail(node, "vertical text letterSpacing must be 0");
      throw new kotlin.KotlinNothingValueException();
    }
    // Layout always assumes clipping to the frame, so a node that turns clipping off is refused.
    if (!node.isClipToFrame()) {
      fail(node, "text must clip to its frame");
      throw new kotlin.KotlinNothingValueException();
    }
  }

  /**
   * Counts the whole rows that fit: height 100 with lineHeight 24 gives floor(4.17) = 4. It runs
   * after validate, so the ratio is never negative. Ratios that are not finite, or counts above
   * Integer.MAX_VALUE, fail.
   */
  public final int maxRows(TextNode node) throws AssetException {
    double rows = Math.floor(node.getFrame().getHeight() / node.getLineHeight());
    if (Double.isFinite(rows) && Float.isFinite((float) rows) && !(rows > 2147483647d)) {
      return (int) rows;
    }
    fail(node, "text maxRows exceeds the supported layout range");
    throw new kotlin.KotlinNothingValueException();
  }
}
