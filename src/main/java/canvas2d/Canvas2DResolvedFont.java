/*
 * Immutable result of resolving a font: a non-null typeface object, an optional warning, and a
 * flag telling whether a fallback was used. All three fields take part in equals and hashCode.
 */
package canvas2d;

import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

/**
 * 文字ノードのフォント解決結果。
 */
public final class Canvas2DResolvedFont {

  public final Object typeface;

  /**
   * May be null. equals compares it null-safely, and hashCode uses Objects.hashCode, which yields
   * 0 for null.
   */
  public final Canvas2DWarning warning;

  /**
   * Has no getter, so callers read the public field directly.
   */
  public final boolean usedFallback;

  public Canvas2DResolvedFont(Object typeface, Canvas2DWarning warning, boolean usedFallback) {
    Intrinsics.checkNotNullParameter(typeface, "typeface");
    this.typeface = typeface;
    this.warning = warning;
    this.usedFallback = usedFallback;
  }

  public final Object getTypeface() {
    return this.typeface;
  }

  public final Canvas2DWarning getWarning() {
    return this.warning;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Canvas2DResolvedFont)) return false;
    Canvas2DResolvedFont that = (Canvas2DResolvedFont) other;
    // The typeface is compared through its own equals, so results match only as far as that object
    // defines equality.
    if (!Intrinsics.areEqual(this.typeface, that.typeface)) return false;
    if (!Intrinsics.areEqual(this.warning, that.warning)) return false;
    if (this.usedFallback != that.usedFallback) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int result = Integer.hashCode(this.typeface.hashCode());
    result = result * 31 + Integer.hashCode(Objects.hashCode(this.warning));
    result = result * 31 + Boolean.hashCode(this.usedFallback);
    return result;
  }

  @Override
  public String toString() {
    return "Canvas2DResolvedFont(typeface=" + this.typeface + ", warning=" + this.warning + ", usedFallback=" + this.usedFallback + ")";
  }
}
