/*
 * Holds an immutable rectangle given by an x, y origin plus width and height. Value equality and
 * hashing cover all four fields, so equal viewports can serve as map keys.
 */
package app.video.color;

public final class ViewPort {

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public ViewPort(int x, int y, int width, int height) {
        super();
        this.x      = x;
        this.y      = y;
        this.width  = width;
        this.height = height;
    }

    public final int getHeight() {
        return height;
    }

    /** @return width. */
    public final int getWidth() {
        return width;
    }

    /** @return x the X position. */
    public final int getX() {
        return x;
    }

    /** @return y the Y position. */
    public final int getY() {
        return y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // instanceof also rejects null. The class is final, so the comparison is symmetric.
        if ( ! (obj instanceof ViewPort))
            return false;
        ViewPort other = (ViewPort) obj;
        if (x != other.x)
            return false;
        if (y != other.y)
            return false;
        if (width != other.width)
            return false;
        if (height != other.height)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime  = 31;
        int       result = 0;
        // Folds the fields in order; x=1, y=2, width=3, height=4 gives ((1*31+2)*31+3)*31+4 =
        // 31810.
        result = prime * result + x;
        result = prime * result + y;
        result = prime * result + width;
        result = prime * result + height;
        return result;
    }

    @Override
    public String toString() {
        return "ViewPort(x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ")";
    }
}
