/*
 * Draws a document onto an Android Canvas. It clears the canvas to transparent, paints the
 * optional background, keeps the visible nodes together with their document index, and sorts them
 * by z-index. Image nodes go to drawImage and text nodes go to drawText; any other node type
 * throws NoWhenBranchMatchedException. Paint objects live in ThreadLocals and are reused on each
 * thread. The assets must hold a LoadedImage for every visible image id and a Typeface for every
 * visible text id, or an AssetException is thrown.
 */
package canvas2d;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;

import kotlin.collections.IndexedValue;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class CanvasRenderer {
    public static final CanvasRenderer INSTANCE = new CanvasRenderer();

    public static final ThreadLocal<Paint> sharedPaint = new ThreadLocal<Paint>();
    public static final ThreadLocal<Paint> textPaint = new ThreadLocal<Paint>();

    public static final void drawDocument(Canvas canvas, Canvas2DDocument document, final CanvasAssets assets, Map<String, ImageTransform> transformOverrides) throws AssetException {
        // CLEAR wipes earlier pixels to transparent before anything is drawn, so a reused canvas
        // keeps nothing from its last frame.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        String background = document.getBackgroundColor();
        if (background != null) {
            // Color.parseColor throws IllegalArgumentException for a string it does not recognise.
            canvas.drawColor(Color.parseColor(background));
        }
        // Each node keeps its position in the document so that the sort can fall back to it. For
        // example, z-indexes [2, 1, 2] at indexes 0, 1 and 2 draw in the order 1, 0, 2.
        Iterable indexedNodes = CollectionsKt.withIndex(document.getNodes());
        Collection visibleNodes = new ArrayList();
        for (Object indexedNode : indexedNodes) {
            Canvas2DFontFace element = (Canvas2DFontFace) ((IndexedValue) indexedNode).getValue();
            if (element.isVisible()) {
                visibleNodes.add(indexedNode);
            }
        }
        final Comparator zOrder = new Comparator() {
            @Override
            public final int compare(Object a, Object b) {
                IndexedValue left = (IndexedValue) a;
                IndexedValue right = (IndexedValue) b;
                // compareValues places a null z-index before any non-null one.
                return ComparisonsKt.compareValues((Comparable) ((Canvas2DFontFace) left.getValue()).getZIndex(), ((Canvas2DFontFace) right.getValue()).getZIndex());
            }
        };
        // Ties in z-order keep the document order.
        List orderedNodes = CollectionsKt.sortedWith(visibleNodes, new Comparator() {
            @Override
            public final int compare(Object a, Object b) {
                IndexedValue left = (IndexedValue) a;
                IndexedValue right = (IndexedValue) b;
                int primary = zOrder.compare(left, right);
                if (primary != 0) return primary;
                return ComparisonsKt.compareValues(left.getIndex(), right.getIndex());
            }
        });
        Iterator iterator = orderedNodes.iterator();
        while (iterator.hasNext()) {
            IndexedValue indexedNode = (IndexedValue) iterator.next();
            Canvas2DFontFace node = (Canvas2DFontFace) indexedNode.getValue();
            if (node instanceof Canvas2DImageNode) {
                LoadedImage loadedImage = assets.getImages().get(((Canvas2DImageNode)node).getId());
                if (loadedImage == null) {
                    throw new AssetException("INTERNAL_ERROR", "visible image asset is unavailable", ((Canvas2DImageNode)node).getId(), null, 8, null);
                }
                // A per-id override replaces the node's own transform; a missing override passes
                // null, and drawImage then uses the node's transform.
                INSTANCE.drawImage(canvas, (Canvas2DImageNode)node, loadedImage, transformOverrides.get(((Canvas2DImageNode)node).getId()));
            } else if (!(node instanceof TextNode)) {
                throw new kotlin.NoWhenBranchMatchedException();
            } else {
                INSTANCE.drawText(canvas, (TextNode)node, assets);
            }
        }
    }

    public final void drawImage(Canvas canvas, Canvas2DImageNode node, LoadedImage loadedImage, ImageTransform transformOverride) throws AssetException {
        ImageTransform transform;
        // A non-drawable image is skipped without error.
        if (!loadedImage.isDrawable()) {
            return;
        }
        if (transformOverride != null) {
            transform = transformOverride;
        } else {
            transform = node.getTransform();
        }
        // Only CUSTOM sources without an override have their transform resolved against the source
        // size; an override is always used as given.
        ImageTransform resolved = (node.getSourceType() == SourceType.CUSTOM && transformOverride == null) ? ImageLayout.resolveTransform(node, loadedImage.getSourceWidth(), loadedImage.getSourceHeight(), transform) : transform;
        Canvas2DImageGeometry geometry = ImageLayout.imageGeometry(node, loadedImage.getSourceWidth(), loadedImage.getSourceHeight(), resolved);
        // restoreToCount in finally undoes the clip, translate and rotate even if drawing throws,
        // so later nodes are not affected.
        int saved = canvas.save();
        try {
            // Clips to the node frame from (x, y) to (x + width, y + height).
            canvas.clipRect((float) node.getFrame().getX(), (float) node.getFrame().getY(), (float) (node.getFrame().getX() + node.getFrame().getWidth()), (float) (node.getFrame().getY() + node.getFrame().getHeight()));
            canvas.translate((float) geometry.getCenter().getX(), (float) geometry.getCenter().getY());
            canvas.rotate((float) geometry.getTransform().getRotation());
            Canvas2DSourceRegion region = loadedImage.getCorrectedRegion();
            // Each edge of the corrected source region is scaled from source pixels to the
            // rendered size around the centre. For example, with renderedWidth 200, sourceWidth
            // 100 and region left 25, right 75, the rectangle runs from -100 + 50 = -50 to -100 +
            // 150 = 50.
            RectF rectF = new RectF((float) (-geometry.getRenderedWidth() / 2.0 + geometry.getRenderedWidth() * region.getLeft() / loadedImage.getSourceWidth()), (float) (-geometry.getRenderedHeight() / 2.0 + geometry.getRenderedHeight() * region.getTop() / loadedImage.getSourceHeight()), (float) (-geometry.getRenderedWidth() / 2.0 + geometry.getRenderedWidth() * region.getRight() / loadedImage.getSourceWidth()), (float) (-geometry.getRenderedHeight() / 2.0 + geometry.getRenderedHeight() * region.getBottom() / loadedImage.getSourceHeight()));
            // A null source rectangle draws the whole bitmap into rectF.
            canvas.drawBitmap(loadedImage.getBitmap(), null, rectF, getSharedPaint());
        } finally {
            canvas.restoreToCount(saved);
        }
    }

    public final void drawText(Canvas canvas, TextNode node, CanvasAssets assets) throws AssetException {
        // Fonts are looked up by node id; once the assets are closed the map is empty, so this
        // branch throws.
        Typeface typeface = assets.getFonts().get(node.getId());
        if (typeface == null) {
            throw new AssetException("INTERNAL_ERROR", "visible text font is unavailable", node.getId(), null, 8, null);
        }
        Paint paint = textPaint.get();
        if (paint == null) {
            paint = new Paint();
            textPaint.set(paint);
        }
        // reset clears whatever the previous use on this thread left on the paint.
        paint.reset();
        paint.setFlags(133);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor(node.getColor()));
        paint.setTextSize((float) node.getFont().getSize());
        paint.setLetterSpacing(0.0f);
        try {
            paint.setTypeface(typeface);
            // paint can be reassigned above, so the lambda captures this effectively-final alias.
            Paint measurePaint = paint;
            // The layout measures text with the same fully set-up paint that draws it, so the
            // widths it plans match the glyphs drawn.
            TextRenderPlan plan = TextLayoutEngine.planText(node, paint.getFontMetrics().ascent, value -> measureText(measurePaint, (String) value));
            int saved = canvas.save();
            try {
                canvas.clipRect((float) plan.getClip().getX(), (float) plan.getClip().getY(), (float) (plan.getClip().getX() + plan.getClip().getWidth()), (float) (plan.getClip().getY() + plan.getClip().getHeight()));
                Iterator<Canvas2DTextDrawCommand> it2 = plan.getCommands().iterator();
                while (it2.hasNext()) {
                    Canvas2DTextDrawCommand command = it2.next();
                    canvas.drawText(command.getValue(), (float) command.getX(), (float) command.getBaseline(), paint);
                }
            } finally {
                canvas.restoreToCount(saved);
            }
        } finally {
            // Clearing the typeface in finally leaves the reused thread-local paint with no
            // reference to this document's font.
            paint.setTypeface(null);
        }
    }

    public static final double measureText(Paint paint, String value) {
        // Paint.measureText returns a float, which is widened to double for the layout engine.
        return paint.measureText(value);
    }

    public final Paint getSharedPaint() {
        Paint paint = sharedPaint.get();
        // Each thread creates its paint once, on first use.
        if (paint == null) {
            paint = new Paint(7);
            sharedPaint.set(paint);
        }
        return paint;
    }
}
