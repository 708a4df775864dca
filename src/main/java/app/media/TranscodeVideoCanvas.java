/*
 * Immutable width and height pair with value equality. TranscodeSizer.computeTranscodeSize returns
 * it as the output canvas size.
 */
package app.media;

public final class TranscodeVideoCanvas {
    public final int width;

    public final int height;

    /**
     * Nothing is validated here. TranscodeSizer builds one only after checking that both values
     * are at least 2.
     */
    public TranscodeVideoCanvas(int width, int height) {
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
        if (!(other instanceof TranscodeVideoCanvas)) return false;
        TranscodeVideoCanvas o = (TranscodeVideoCanvas) other;
        if (width != o.width) return false;
        return height == o.height;
    }

    @Override
    public int hashCode() {
        // Equal canvases hash alike; for example, 1280 by 720 hashes to 1280*31+720 = 40400.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return "TranscodeVideoCanvas(width=" + width + ", height=" + height + ")";
    }
}
