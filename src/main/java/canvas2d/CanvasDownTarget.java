/*
 * Immutable value pairing a Canvas2DImageNode with a flag saying whether a gesture may start from
 * it. Equality and hashing use both fields, with the node compared by its own equals.
 */
package canvas2d;

public final class CanvasDownTarget {
    public final Canvas2DImageNode node;
    public final boolean canStartGesture;

    public CanvasDownTarget(Canvas2DImageNode node, boolean canStartGesture) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(node, "node");
        this.node = node;
        this.canStartGesture = canStartGesture;
    }

    public final boolean getCanStartGesture() {
        return this.canStartGesture;
    }

    public final Canvas2DImageNode getNode() {
        return this.node;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CanvasDownTarget)) {
            return false;
        }
        CanvasDownTarget that = (CanvasDownTarget) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.node, that.node)) {
            return false;
        }
        return this.canStartGesture == that.canStartGesture;
    }

    @Override
    public int hashCode() {
        int result = this.node.hashCode();
        // The node hash times 31 plus the flag's hash, built from the same fields equals compares,
        // so equal targets hash alike.
        return (result * 31) + Boolean.hashCode(this.canStartGesture);
    }

    @Override
    public String toString() {
        // The text begins with "Canvas2DDownTarget", not the class name.
        return "Canvas2DDownTarget(node=" + this.node + ", canStartGesture=" + this.canStartGesture + ')';
    }
}
