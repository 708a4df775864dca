/*
 * Immutable width and height pair with value equality. MediaUtils.pixelSizeFor returns it with the
 * axes already swapped when the rotation calls for it.
 */
package app.media;

public final class MediaPixelSize {
    public final int width;

    public final int height;

    public MediaPixelSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MediaPixelSize)) return false;
        MediaPixelSize o = (MediaPixelSize) other;
        if (width != o.width) return false;
        return height == o.height;
    }

    @Override
    public int hashCode() {
        // Order matters: 1920 by 1080 hashes to 1920*31+1080 = 60600, while 1080 by 1920 gives
        // 35400.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return "MediaPixelSize(width=" + width + ", height=" + height + ")";
    }
}
