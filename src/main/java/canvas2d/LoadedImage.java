/*
 * Immutable record of one decoded image: the Bitmap, its source size, a corrected source region
 * and a drawable flag. CanvasRenderer.drawImage skips the image when drawable is false. Otherwise
 * it scales the region by the source size into the drawn rectangle. CanvasAssets.close recycles
 * the bitmap.
 */
package canvas2d;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class LoadedImage {
    public final Bitmap bitmap;
    /**
     * sourceWidth and sourceHeight are divisors in drawImage's rectangle math, so they are
     * expected to be positive for drawable images.
     */
    public final int sourceWidth;
    public final int sourceHeight;
    /**
     * Its left, top, right and bottom are in source pixels; drawImage divides them by the source
     * size.
     */
    public final Canvas2DSourceRegion correctedRegion;
    public final boolean drawable;

    public LoadedImage(Bitmap bitmap, int sourceWidth, int sourceHeight, Canvas2DSourceRegion correctedRegion, boolean drawable) {
        this.bitmap = bitmap;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.correctedRegion = correctedRegion;
        this.drawable = drawable;
    }

    public final Bitmap getBitmap() {
        return this.bitmap;
    }

    public final Canvas2DSourceRegion getCorrectedRegion() {
        return this.correctedRegion;
    }

    public final boolean isDrawable() {
        return this.drawable;
    }

    public final int getSourceHeight() {
        return this.sourceHeight;
    }

    public final int getSourceWidth() {
        return this.sourceWidth;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LoadedImage)) return false;
        LoadedImage another = (LoadedImage) other;
        // Bitmaps are compared with null-safe equals, not by identity, unlike the identity set
        // CanvasAssets.close uses.
        if (!Intrinsics.areEqual(this.bitmap, another.bitmap)) return false;
        if (this.sourceWidth != another.sourceWidth) return false;
        if (this.sourceHeight != another.sourceHeight) return false;
        if (!Intrinsics.areEqual(this.correctedRegion, another.correctedRegion)) return false;
        return this.drawable == another.drawable;
    }

    @Override
    public int hashCode() {
        // bitmap and correctedRegion are dereferenced here, so hashing expects both to be
        // non-null.
        int result = this.bitmap.hashCode();
        result = result * 31 + this.sourceWidth;
        result = result * 31 + this.sourceHeight;
        result = result * 31 + this.correctedRegion.hashCode();
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        result = result * 31 + Boolean.hashCode(this.drawable);
        return result;
    }

    @Override
    public String toString() {
        return "Canvas2DLoadedImage(bitmap=" + this.bitmap + ", sourceWidth=" + this.sourceWidth + ", sourceHeight=" + this.sourceHeight + ", correctedRegion=" + this.correctedRegion + ", drawable=" + this.drawable + ")";
    }
}
