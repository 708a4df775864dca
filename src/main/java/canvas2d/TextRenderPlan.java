/*
 * Drawing instructions for one text node: the rectangle to clip to, the layout the commands came
 * from, and one draw command per glyph in layout order. planText sets the clip to the node's
 * frame.
 */
package canvas2d;

import java.util.List;

public final class TextRenderPlan {
  public final Canvas2DRect clip;
  public final TextLayoutResult layout;
  /**
   * Runs parallel to the layout's glyph list, so the i-th command draws the i-th glyph at its x
   * and derived baseline.
   */
  public final List commands;

  public TextRenderPlan(Canvas2DRect clip, TextLayoutResult layout, List commands) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(clip, "clip");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(layout, "layout");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(commands, "commands");
    this.clip = clip;
    this.layout = layout;
    this.commands = commands;
  }

  public final Canvas2DRect getClip() {
    return clip;
  }

  public final List getCommands() {
    return commands;
  }

  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof TextRenderPlan)) {
      return false;
    }
    TextRenderPlan lhs = ((TextRenderPlan) other);
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.clip, lhs.clip)) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.layout, lhs.layout)) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.commands, lhs.commands)) {
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    int result = this.clip.hashCode();
    result = result * 31 + this.layout.hashCode();
    result = result * 31 + this.commands.hashCode();
    return result;
  }

  @Override public String toString() {
    return "Canvas2DTextRenderPlan(clip=" + this.clip + ", layout=" + this.layout + ", commands=" + this.commands + ")";
  }
}
