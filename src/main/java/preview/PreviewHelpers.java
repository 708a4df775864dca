/*
 * Two stateless helpers for preview rendering. One drops font-fallback warnings from a warning
 * list. The other picks a node's image transform from a map of resolved transforms, or uses a
 * given initial transform when the node has none.
 */
package preview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import canvas2d.Canvas2DWarning;
import canvas2d.ImageTransform;

import kotlin.jvm.internal.Intrinsics;

public abstract class PreviewHelpers {
    /**
     * Builds a new list and leaves the input unchanged. The result keeps, in their original order,
     * the warnings whose code is not FONT_FALLBACK. Each element is cast to Canvas2DWarning.
     */
    public static final List filterFontFallbackWarnings(List warnings) {
        Intrinsics.checkNotNullParameter(warnings, "warnings");
        ArrayList destination = new ArrayList();
        Iterator iterator = warnings.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (!Intrinsics.areEqual(((Canvas2DWarning) element).getCode(), "FONT_FALLBACK")) {
                destination.add(element);
            }
        }
        return destination;
    }

    public static final ImageTransform resolveTransform(
            String nodeId,
            ImageTransform initialTransform,
            Map resolvedTransforms) {
        Intrinsics.checkNotNullParameter(nodeId, "nodeId");
        Intrinsics.checkNotNullParameter(initialTransform, "initialTransform");
        Intrinsics.checkNotNullParameter(resolvedTransforms, "resolvedTransforms");
        ImageTransform transform = (ImageTransform) resolvedTransforms.get(nodeId);
        // A missing key and a key mapped to null both fall back to initialTransform.
        return transform != null ? transform : initialTransform;
    }
}
