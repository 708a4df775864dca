/*
 * Value pair of a gesture phase and an image transform. Both must be non-null at construction, and
 * equals and hashCode cover both fields.
 */
package canvas2d;

public final class GestureTerminal {
  public final GesturePhase phase;
  public final ImageTransform transform;

  public GestureTerminal(GesturePhase phase, ImageTransform transform) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(phase, "phase");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(transform, "transform");
    this.phase = phase;
    this.transform = transform;
  }

  public final ImageTransform getTransform() {
    return transform;
  }

  @Override public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof GestureTerminal)) {
      return false;
    }
    GestureTerminal lhs = ((GestureTerminal) other);
    // The phase is compared by reference identity, while the transform is compared with a
    // null-safe equals.
    if (this.phase != lhs.phase) {
      return false;
    }
    if (!kotlin.jvm.internal.Intrinsics.areEqual(this.transform, lhs.transform)) {
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    int result = this.phase.hashCode();
    result = result * 31 + this.transform.hashCode();
    return result;
  }

  @Override public String toString() {
    return "Canvas2DGestureTerminal(phase=" + this.phase + ", transform=" + this.transform + ")";
  }
}
