/*
 * Immutable value for one placed piece of text: the string, its horizontal position, the top of
 * its row and its width.
 */
package canvas2d;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

public final class TextGlyph {
    @NonNull
    public final String value;
    public final double x;
    public final double rowTop;
    public final double width;


    /**
     * Only the string is checked; the numbers are stored unchecked, so negative or NaN values are
     * accepted.
     */
    public TextGlyph(@NonNull String value, double x, double rowTop, double width) {
        if (value == null) {
            throw new NullPointerException("value");
        } else {
            this.value = value;
            this.x = x;
            this.rowTop = rowTop;
            this.width = width;
        }
    }


    @NonNull
    public final String getValue() {
        return this.value;
    }


    public final double getX() {
        return this.x;
    }


    public final double getRowTop() {
        return this.rowTop;
    }


    /**
     * Doubles are compared with Double.compare, so NaN equals NaN while 0.0 and -0.0 differ.
     * hashCode uses Double.hashCode, which agrees with that comparison, so glyphs behave
     * consistently as map or set keys.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof TextGlyph)) {
            return false;
        } else {
            TextGlyph glyph = (TextGlyph) other;
            if (!Intrinsics.areEqual(this.value, glyph.value)) {
                return false;
            } else if (Double.compare(this.x, glyph.x) != 0) {
                return false;
            } else if (Double.compare(this.rowTop, glyph.rowTop) != 0) {
                return false;
            } else {
                return Double.compare(this.width, glyph.width) == 0;
            }
        }
    }


    @Override
    public int hashCode() {
        return (((this.value.hashCode() * 31 + Double.hashCode(this.x)) * 31 + Double.hashCode(this.rowTop)) * 31 + Double.hashCode(this.width));
    }


    @NonNull
    @Override
    public String toString() {
        return "Canvas2DTextGlyph(value=" + this.value + ", x=" + this.x + ", rowTop=" + this.rowTop + ", width=" + this.width + ")";
    }
}
