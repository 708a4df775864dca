/*
 * Immutable pairing of an integer pointer id with a non-null position. Equality and hash depend on
 * both, and the position is compared through its own equals.
 */
package canvas2d;

import kotlin.jvm.internal.Intrinsics;

public final class Canvas2DPointer {

  public final int id;

  public final Canvas2DPosition position;

  public Canvas2DPointer(int id, Canvas2DPosition position) {
    Intrinsics.checkNotNullParameter(position, "position");
    this.id = id;
    this.position = position;
  }

  public final int getId() {
    return this.id;
  }

  public final Canvas2DPosition getPosition() {
    return this.position;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Canvas2DPointer)) return false;
    Canvas2DPointer that = (Canvas2DPointer) other;
    if (this.id != that.id) return false;
    if (!Intrinsics.areEqual(this.position, that.position)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Starts from the id and adds the position hash after multiplying by 31, in step with equals;
    // for example, id 2 gives 2*31 + the position hash.
    int result = Integer.hashCode(this.id);
    result = result * 31 + Integer.hashCode(this.position.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "Canvas2DPointer(id=" + this.id + ", position=" + this.position + ")";
  }
}
