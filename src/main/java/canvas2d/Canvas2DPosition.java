/*
 * An immutable point with value equality, so two positions with the same coordinates compare and
 * hash alike.
 */
package canvas2d;

/**
 * A point in Canvas coordinates.
 */
public final class Canvas2DPosition {
    public final double x;
    public final double y;

    public Canvas2DPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public final double getX() {
        return this.x;
    }

    public final double getY() {
        return this.y;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Canvas2DPosition)) return false;
        Canvas2DPosition that = (Canvas2DPosition) other;
        // Double.compare makes NaN equal to NaN and tells 0.0 from -0.0, unlike ==, which keeps
        // equals consistent with hashCode.
        return Double.compare(this.x, that.x) == 0 && Double.compare(this.y, that.y) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.x) * 31 + Double.hashCode(this.y);
    }

    @Override
    public String toString() {
        return "Canvas2DPosition(x=" + this.x + ", y=" + this.y + ")";
    }
}
