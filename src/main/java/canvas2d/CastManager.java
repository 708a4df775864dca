/*
 * Builds the CanvasAssets of one document. loadAssets walks its nodes, sends each visible image
 * through loadImage and decode and each visible text node to the font loader, and collects
 * bitmaps, typefaces and warnings by node id. Each call opens one BitmapReservation at zero bytes
 * and grows it with every decoded image, all against the static budget that the export bitmap also
 * draws on. The token is checked before each node and again before each full decode, so a
 * cancelled load stops between steps.
 */
package canvas2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Loads what a document draws: each visible image (https through the asset cache, or file:),
 * decoded upright (EXIF orientation) at a sample size its largest drawn size needs, charged to the
 * shared bitmap budget; and each visible text node's font through FontLoader (systemSans with a
 * FONT_FALLBACK warning when a dynamic font fails).
 */
public final class CastManager {
    public static final Companion Companion = new Companion();
    /** Bitmaps of the export and of loaded images share this cap. */
    public static final BitmapBudget budget = new BitmapBudget(256L * 1024 * 1024);
    /**
     * One client is shared by every instance and used by both the asset cache and the font loader.
     */
    public static final OkHttpClient httpClient = new OkHttpClient();

    public final Context context;
    public final AssetCache remoteCache;
    public final FontLoader fontLoader;

    public CastManager(Context context) {
        this.context = context.getApplicationContext();
        this.remoteCache = AssetCache.companion.obtain(new File(this.context.getCacheDir(), "canvas2d/assets"), httpClient);
        this.fontLoader = FontLoader.factory.create(this.context, httpClient);
    }

    public final CanvasAssets loadAssets(Canvas2DDocument document, ImageLoadRequest request, CancellationToken token) throws Exception {
        Map<String, LoadedImage> images = new LinkedHashMap<>();
        Map<String, Typeface> fonts = new LinkedHashMap<>();
        List<Canvas2DWarning> warnings = new ArrayList<>();
        // The reservation starts empty and decode grows it by each image's estimated bytes, so the
        // whole document is charged to one reservation.
        BitmapReservation reservation = budget.reserve(0L);
        FontDecisionScope scope = fontLoader.resolveScope(document);
        try {
            for (Object item : document.getNodes()) {
                token.throwIfCancelled();
                if (item instanceof Canvas2DImageNode && ((Canvas2DImageNode) item).isVisible()) {
                    Canvas2DImageNode node = (Canvas2DImageNode) item;
                    images.put(node.getId(), loadImage(node, request, reservation, token));
                } else if (item instanceof TextNode && ((TextNode) item).isVisible()) {
                    TextNode node = (TextNode) item;
                    Canvas2DResolvedFont font = fontLoader.loadFont(scope, node, token);
                    fonts.put(node.getId(), (Typeface) font.getTypeface());
                    if (font.getWarning() != null) warnings.add(font.getWarning());
                }
            }
            return new CanvasAssets(images, fonts, warnings, reservation, scope, scope);
        } catch (Throwable thrown) {
            new CanvasAssets(images, fonts, warnings, reservation, scope, scope).close();
            throw thrown;
        }
    }

    public final LoadedImage loadImage(Canvas2DImageNode node, ImageLoadRequest request, BitmapReservation reservation, CancellationToken token) throws Exception {
        Canvas2DImageSource source = Canvas2DUtils.applyRenderMode(node.getSource(), request.getMode());
        CachedFileHandle handle = null;
        try {
            File file;
            // Only https sources go through the remote cache; any other accepted uri is read as a
            // local file.
            if ("https".equals(ImageUriValidator.INSTANCE.parseImageUri(source.getUri()).getScheme())) {
                handle = remoteCache.open(source, token);
                file = handle.getFile();
            } else {
                file = new File(ImageUriValidator.INSTANCE.parseImageUri(source.getUri()));
            }
            return decode(node, file, request, reservation, token);
        } catch (AssetException e) {
            // An AssetException without details gets this node's id attached; one that already has
            // details passes through unchanged.
            throw e.getDetails() == null ? new AssetException(e.getErrorCode(), e.getMessage(), node.getId(), e) : e;
        } catch (IOException e) {
            throw new AssetException("IMAGE_DECODE_FAILED", "image file could not be read", node.getId(), e);
        } catch (OutOfMemoryError e) {
            throw new AssetException("OUT_OF_MEMORY", "not enough memory to decode the image", node.getId(), e);
        } finally {
            // The cached file handle is released once decoding ends, whether it succeeded or not.
            if (handle != null) handle.close();
        }
    }

    public final LoadedImage decode(Canvas2DImageNode node, File file, ImageLoadRequest request, BitmapReservation reservation, CancellationToken token) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the header dimensions, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = new FileInputStream(file)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Zero or negative dimensions mean BitmapFactory could not read the file.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new AssetException("IMAGE_DECODE_FAILED", "image could not be decoded", node.getId());
        }
        int orientation;
        try (InputStream input = new FileInputStream(file)) {
            // A missing orientation tag reads as 1, the upright case, which skips the rotation
            // step below.
            orientation = RegionMath.INSTANCE.normalizeOrientation(new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1));
        }
        Canvas2DSize oriented = RegionMath.INSTANCE.orientSize(bounds.outWidth, bounds.outHeight, orientation);
        // The largest size the image is drawn at: the frame's cover size at the top user scale.
        Canvas2DRect frame = node.getFrame();
        double needed = Math.max(frame.getWidth() / oriented.getWidth(), frame.getHeight() / oriented.getHeight()) * ImageLayout.MAX_SCALE * request.getOutputScale();
        int sampleSize = 1;
        // The loop doubles the sample size while a sample twice as large would still leave needed
        // at or below 1, and also while the decoded pixel count exceeds 16,777,216. With needed
        // 0.2 it goes from 1 to 2 (0.4), then to 4 (0.8), and stops there because 8 would give
        // 1.6. An 8000 x 6000 image with needed 1 goes to 2, which gives 4000 x 3000, or
        // 12,000,000 pixels.
        while ((needed * sampleSize * 2 <= 1.0 && sampleSize * 2 <= Math.max(bounds.outWidth, bounds.outHeight))
                || (long) (bounds.outWidth / sampleSize) * (bounds.outHeight / sampleSize) > 16_777_216L) {
            sampleSize *= 2;
        }
        // The estimate is four bytes per ARGB_8888 pixel over the rounded-up sampled size: 8000 x
        // 6000 at sample 2 is 4 x 4000 x 3000 = 48,000,000 bytes.
        Canvas2DDecodePlan plan = new Canvas2DDecodePlan(new Canvas2DSourceRegion(0, 0, oriented.getWidth(), oriented.getHeight()), sampleSize,
                4L * ((bounds.outWidth + sampleSize - 1) / sampleSize) * ((bounds.outHeight + sampleSize - 1) / sampleSize), true);
        // The reservation is grown by the estimate before the pixels are allocated.
        reservation.resize(reservation.getBytes() + plan.getEstimatedBytes());
        // This is the last cancellation check before the full decode, the costliest step.
        token.throwIfCancelled();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = plan.getSampleSize();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try (InputStream input = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) {
            throw new AssetException("IMAGE_DECODE_FAILED", "image could not be decoded", node.getId());
        }
        if (orientation != 1) {
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), orientationMatrix(orientation), true);
            // createBitmap can return its source when the matrix changes nothing, so the original
            // is recycled only when a separate copy came back.
            if (upright != bitmap) bitmap.recycle();
            bitmap = upright;
        }
        return new LoadedImage(bitmap, oriented.getWidth(), oriented.getHeight(), plan.getCorrectedRegion(), plan.isDrawable());
    }

    /** The turn or flip that shows an image of this EXIF orientation upright. */
    public static Matrix orientationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        // Orientations 2 and 4 mirror, 3 turns half way, 6 and 8 turn a quarter, and 5 and 7 turn
        // a quarter and then mirror horizontally; 1 and any other value give the identity.
        switch (orientation) {
            case 2: matrix.setScale(-1, 1); break;
            case 3: matrix.setRotate(180); break;
            case 4: matrix.setScale(1, -1); break;
            case 5: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case 6: matrix.setRotate(90); break;
            case 7: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            case 8: matrix.setRotate(-90); break;
            default: break;
        }
        return matrix;
    }

    public static final class Companion {
        /** The export's 1920 x 1080 ARGB bitmap, reserved before its assets load. */
        public final BitmapReservation reserveBitmap() throws AssetException {
            // The export bitmap takes 1920 x 1080 x 4 = 8,294,400 bytes of the 268,435,456-byte
            // (256 MiB) budget.
            return budget.reserve(1920L * 1080L * 4L);
        }
    }
}
