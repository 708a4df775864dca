/*
 * Clip value object identified only by a non-null type string; equality and hash depend on that
 * string alone.
 */
package canvas2d;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 矩形で描画内容をクリップする。
 */
public final class Canvas2DRectClip {

  public static final Canvas2DRectClip.Companion Companion = new Canvas2DRectClip.Companion(null);

  public final String type;

  public Canvas2DRectClip(String type) {
    Intrinsics.checkNotNullParameter(type, "type");
    this.type = type;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Canvas2DRectClip)) return false;
    Canvas2DRectClip that = (Canvas2DRectClip) other;
    if (!Intrinsics.areEqual(this.type, that.type)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return this.type.hashCode();
  }

  @Override
  public String toString() {
    return "Canvas2DRectClip(type=" + this.type + ")";
  }

  /**
   * Defaulting constructor. When bit 1 of mask is set, the type argument is ignored and "rect" is
   * used, so mask 1 gives type rect. With mask 0 the given type is kept and must be non-null.
   */
  public Canvas2DRectClip(String type, int mask, DefaultConstructorMarker marker) {
    this((mask & 1) != 0 ? "rect" : type);
  }

  public static final class Companion {

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    public Companion() {
    }
  }
}
