/*
 * Static helpers for a drawing document. One swaps an image source for its preview in preview
 * mode. One maps every text node id to a single system typeface. One collects the text nodes that
 * report needing a fallback.
 */
package canvas2d;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public abstract class Canvas2DUtils {

  public static final Canvas2DImageSource applyRenderMode(Canvas2DImageSource source, RenderMode mode) {
    Intrinsics.checkNotNullParameter(source, "<this>");
    Intrinsics.checkNotNullParameter(mode, "mode");
    // Only PREVIEW mode with a non-null preview URI builds a new source from that URI; every other
    // case returns the input instance unchanged.
    if (mode == RenderMode.PREVIEW && source.getPreviewUri() != null) {
      return new Canvas2DImageSource(source.getPreviewUri(), null, null, 4, null);
    }
    return source;
  }

  public static final Map<String, Object> mapNodeFonts(List<TextNode> nodes, Object systemSans) {
    Intrinsics.checkNotNullParameter(nodes, "nodes");
    Intrinsics.checkNotNullParameter(systemSans, "systemSans");
    // LinkedHashMap keeps the first-seen order of node ids. Repeated ids collapse to one key, and
    // every key maps to systemSans.
    Map destination = new LinkedHashMap();
    Iterator iterator = nodes.iterator();
    while (iterator.hasNext()) {
      Object element = iterator.next();
      TextNode node = (TextNode) element;
      destination.put(node.getId(), systemSans);
    }
    return destination;
  }

  public static final List<TextNode> selectFallbackNodes(Canvas2DDocument document) {
    Intrinsics.checkNotNullParameter(document, "<this>");
    // Works in two passes: the first keeps only TextNode elements in document order, the second
    // keeps those whose needsFallback is true. The result is a new list, which is empty when no
    // node qualifies.
    Iterable nodes = document.getNodes();
    ArrayList textNodes = new ArrayList();
    Iterator iterator = nodes.iterator();
    while (iterator.hasNext()) {
      Object element = iterator.next();
      if (element instanceof TextNode) {
        textNodes.add(element);
      }
    }
    ArrayList fallbackNodes = new ArrayList();
    int size = textNodes.size();
    int index = 0;
    while (index < size) {
      Object element = textNodes.get(index);
      index++;
      if (((TextNode) element).needsFallback()) {
        fallbackNodes.add(element);
      }
    }
    return fallbackNodes;
  }
}
