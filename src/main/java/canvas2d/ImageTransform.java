/*
 * Immutable translation, uniform scale and rotation of an image, with value equality over all four
 * numbers. copy builds a changed transform. copy$default lets a caller change only some fields:
 * each set bit in the mask keeps that field from the existing transform instead of using the
 * passed argument.
 */
package canvas2d;

public final class ImageTransform {
    public final double rotation;
    public final double scale;
    public final double translateX;
    public final double translateY;

    public ImageTransform(double translateX, double translateY, double scale, double rotation) {
        this.translateX = translateX;
        this.translateY = translateY;
        this.scale = scale;
        this.rotation = rotation;
    }

    /**
     * Bits 1, 2, 4 and 8 keep translateX, translateY, scale and rotation. For example, mask 14
     * with translateX 5 returns a transform with translateX 5 and the other three copied from
     * transform.
     */
    public static ImageTransform copy$default(ImageTransform transform, double translateX, double translateY, double scale, double rotation, int mask, Object marker) {
        if ((mask & 1) != 0) {
            translateX = transform.translateX;
        }
        double newTranslateX = translateX;
        if ((mask & 2) != 0) {
            translateY = transform.translateY;
        }
        double newTranslateY = translateY;
        if ((mask & 4) != 0) {
            scale = transform.scale;
        }
        double newScale = scale;
        if ((mask & 8) != 0) {
            rotation = transform.rotation;
        }
        return transform.copy(newTranslateX, newTranslateY, newScale, rotation);
    }

    public final ImageTransform copy(double translateX, double translateY, double scale, double rotation) {
        // Always a new object; the receiver's own fields are not read.
        return new ImageTransform(translateX, translateY, scale, rotation);
    }

    public final double getRotation() {
        return this.rotation;
    }

    public final double getScale() {
        return this.scale;
    }

    public final double getTranslateX() {
        return this.translateX;
    }

    public final double getTranslateY() {
        return this.translateY;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ImageTransform)) {
            return false;
        }
        ImageTransform that = (ImageTransform) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==,
        // which keeps equals consistent with Double.hashCode.
        if (Double.compare(this.translateX, that.translateX) != 0) {
            return false;
        }
        if (Double.compare(this.translateY, that.translateY) != 0) {
            return false;
        }
        if (Double.compare(this.scale, that.scale) != 0) {
            return false;
        }
        return Double.compare(this.rotation, that.rotation) == 0;
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(this.translateX);
        return (((((result * 31) + Double.hashCode(this.translateY)) * 31) + Double.hashCode(this.scale)) * 31) + Double.hashCode(this.rotation);
    }

    @Override
    public String toString() {
        return "Canvas2DImageTransform(translateX=" + this.translateX + ", translateY=" + this.translateY + ", scale=" + this.scale + ", rotation=" + this.rotation + ')';
    }
}
