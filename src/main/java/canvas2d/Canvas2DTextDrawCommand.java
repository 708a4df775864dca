/*
 * Immutable instruction to draw a non-null string at horizontal position x on a given baseline.
 * Value equality covers all three fields.
 */
package canvas2d;

import kotlin.jvm.internal.Intrinsics;

/**
 * 文字列の描画命令。文字列、x 座標、ベースラインを持つ。
 */
public final class Canvas2DTextDrawCommand {

  public final String value;

  public final double x;

  public final double baseline;

  public Canvas2DTextDrawCommand(String value, double x, double baseline) {
    Intrinsics.checkNotNullParameter(value, "value");
    this.value = value;
    this.x = x;
    this.baseline = baseline;
  }

  public final double getBaseline() {
    return this.baseline;
  }

  public final String getValue() {
    return this.value;
  }

  public final double getX() {
    return this.x;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Canvas2DTextDrawCommand)) return false;
    Canvas2DTextDrawCommand that = (Canvas2DTextDrawCommand) other;
    if (!Intrinsics.areEqual(this.value, that.value)) return false;
    // Doubles are compared with Double.compare, so NaN positions equal each other while 0.0 and
    // -0.0 do not, matching Double.hashCode in hashCode.
    if (Double.compare(this.x, that.x) != 0) return false;
    if (Double.compare(this.baseline, that.baseline) != 0) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The hash starts from the string's hash and folds in x, then baseline, with the factor 31, in
    // step with equals.
    int result = Integer.hashCode(this.value.hashCode());
    result = result * 31 + Double.hashCode(this.x);
    result = result * 31 + Double.hashCode(this.baseline);
    return result;
  }

  @Override
  public String toString() {
    return "Canvas2DTextDrawCommand(value=" + this.value + ", x=" + this.x + ", baseline=" + this.baseline + ")";
  }
}
