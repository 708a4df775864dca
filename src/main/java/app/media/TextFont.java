package app.media;

/**
 * Rotation of an EXIF orientation (MediaUtils.rotationFor): an angle and whether it is mirrored.
 */
public final class TextFont {
    public final int degrees;
    public final boolean flipped;

    public TextFont(int degrees, boolean flipped) {
        this.degrees = degrees;
        this.flipped = flipped;
    }

    /** A quarter turn either way swaps width and height. */
    public final boolean swapsAxes() {
        return degrees == 90 || degrees == -90;
    }
}
