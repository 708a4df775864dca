/*
 * Holds the images, typefaces, warnings and cleanup handles of one document, and releases them
 * exactly once. setFonts replaces the font map with a copy, but only while the assets are open.
 * close flips the closed flag atomically, so only the first call does any work. That call recycles
 * each distinct bitmap, empties the fonts, then closes documentHandle and resources in nested
 * finally blocks, so each step runs even if an earlier one throws. Checked exceptions from those
 * closes are rethrown without being wrapped.
 */
package canvas2d;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import kotlin.collections.MapsKt;

import java.io.Closeable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/// Loaded images, fonts and warnings of one document; closing recycles the bitmaps.
public final class CanvasAssets implements Closeable {
    /**
     * volatile so that a map swapped in by setFonts or close is seen by renderer threads that read
     * getFonts.
     */
    public volatile Map<String, Typeface> fonts;
    public final Map<String, LoadedImage> images;
    public final List<Canvas2DWarning> warnings;
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public final BitmapReservation documentHandle;
    public final Closeable resources;
    public final FontDecisionScope documentScope;

    public CanvasAssets(Map<String, LoadedImage> images, Map<String, Typeface> fonts, List<Canvas2DWarning> warnings, BitmapReservation documentHandle, Closeable resources, FontDecisionScope documentScope) {
        this.images = images;
        this.warnings = warnings;
        this.documentHandle = documentHandle;
        this.resources = resources;
        this.documentScope = documentScope;
        // The caller's map is copied, so later changes to it do not reach the renderer.
        this.fonts = new LinkedHashMap<>(fonts);
    }

    public final void setFonts(Map<String, Typeface> value) {
        if (this.closed.get()) {
            throw new IllegalStateException("canvas assets are closed");
        }
        this.fonts = new LinkedHashMap<>(value);
    }

    public final Map<String, Typeface> getFonts() {
        return this.fonts;
    }

    public final Map<String, LoadedImage> getImages() {
        return this.images;
    }

    @Override
    public void close() {
        try {
            // compareAndSet succeeds for one caller only, so a second or concurrent close returns
            // at once.
            if (!this.closed.compareAndSet(false, true)) return;
            try {
                // The set compares bitmaps by identity, so when several images share one Bitmap
                // object it is recycled only once.
                Set<Bitmap> owned = Collections.newSetFromMap(new IdentityHashMap<Bitmap, Boolean>());
                for (LoadedImage image : this.images.values()) {
                    if (owned.add(image.getBitmap()) && !image.getBitmap().isRecycled()) {
                        image.getBitmap().recycle();
                    }
                }
            } finally {
                try {
                    // After this, drawText finds no typeface for any node and throws "visible text
                    // font is unavailable".
                    this.fonts = MapsKt.emptyMap();
                    if (this.documentHandle != null) this.documentHandle.close();
                } finally {
                    if (this.resources != null) this.resources.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final FontDecisionScope getDocumentScope() {
        return this.documentScope;
    }

    public final List<Canvas2DWarning> getWarnings() {
        return this.warnings;
    }

    // Rethrows checked exceptions from closing without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
