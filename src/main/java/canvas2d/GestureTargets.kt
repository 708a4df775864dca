/*
 * Finds which canvas image a touch lands on and builds gestures for such images. Only visible,
 * interactive CUSTOM-source nodes whose id is a key in the loaded-dimensions map take part.
 * hitTest first honours a preferred node id, otherwise findHitNode orders nodes by zIndex and
 * document order and tests the frame and then the transformed corner polygon. The pointer helpers
 * validate pointers and keep at most two, which buildGesture uses together with
 * ImageLayout.fitTransform to create a Gesture.
 */
package canvas2d

internal object GestureTargets {
    /**
     * Unchecked cast; callers pass only values that isLoadedCustomNode has already accepted.
     */
    fun asCanvasNode(indexed: IndexedValue<Any?>): Canvas2DImageNode = indexed.value as Canvas2DImageNode

    /**
     * NaN or infinite coordinates and a zero or negative viewport size never hit.
     */
    fun isPointInViewport(point: Canvas2DPosition, width: Double, height: Double): Boolean =
        point.x.isFinite() && point.y.isFinite() && width.isFinite() && height.isFinite() && width > 0.0 && height > 0.0 && isPointInBounds(point, 0.0, 0.0, width, height)

    /**
     * Inclusive with a 1e-6 tolerance, so a point 0.0000005 past the right edge still counts as
     * inside.
     */
    fun isPointInBounds(point: Canvas2DPosition, left: Double, top: Double, right: Double, bottom: Double): Boolean =
        point.x + 0.000001 >= left && point.x - 0.000001 <= right && point.y + 0.000001 >= top && point.y - 0.000001 <= bottom

    fun isLoadedCustomNode(loadedImageDimensions: Map<String?, ImageDimensions?>, indexed: IndexedValue<Any?>): Boolean {
        val node = indexed.value
        return node is Canvas2DImageNode && node.isVisible && node.interactive && node.sourceType == SourceType.CUSTOM && node.id in loadedImageDimensions
    }

    /**
     * Sorting puts the higher zIndex first and, on equal zIndex, the higher index: zIndex 2 at
     * index 0 beats zIndex 1 at index 3, and of two zIndex 1 nodes index 3 comes before index 1.
     */
    @JvmStatic
    fun findHitNode(
        document: Canvas2DDocument,
        loadedImageDimensions: Map<String?, ImageDimensions?>,
        point: Canvas2DPosition,
        transformOverrides: Map<String?, ImageTransform?>,
        viewportWidth: Double,
        viewportHeight: Double
    ): Canvas2DImageNode? {
        if (!isPointInViewport(point, viewportWidth, viewportHeight)) {
            return null
        }

        // Topmost node first; on equal weight the later node wins.
        return document.nodes.asSequence()
            .withIndex()
            .filter { indexed -> isLoadedCustomNode(loadedImageDimensions, indexed) }
            .sortedWith { first, second ->
                val firstNode = asCanvasNode(first)
                val secondNode = asCanvasNode(second)
                secondNode.zIndex.compareTo(firstNode.zIndex).takeIf { it != 0 } ?: second.index.compareTo(first.index)
            }
            .map { indexed -> asCanvasNode(indexed) }
            .firstOrNull { node ->
                val dimensions = loadedImageDimensions.getValue(node.id)!!
                // The cheap axis-aligned frame test runs first; the corner polygon, built from the
                // override transform or else the node's own, then decides for rotated or scaled
                // images.
                isPointInBounds(point, node.frame.x, node.frame.y, node.frame.x + node.frame.width, node.frame.y + node.frame.height) &&
                    containsPoint(
                        point,
                        ImageLayout.imageGeometry(
                            node,
                            dimensions.sourceWidth,
                            dimensions.sourceHeight,
                            transformOverrides[node.id] ?: node.transform
                        ).corners as List<Canvas2DPosition>
                    )
            }
    }

    fun hitTest(
        document: Canvas2DDocument,
        loadedImageDimensions: Map<String?, ImageDimensions?>,
        point: Canvas2DPosition,
        preferredNodeId: String?,
        usePreferred: Boolean,
        transformOverrides: Map<String?, ImageTransform?>,
        viewportWidth: Double,
        viewportHeight: Double
    ): CanvasDownTarget? {
        if (!isPointInViewport(point, viewportWidth, viewportHeight)) {
            return null
        }
        // The preferred node wins without any bounds test, so a gesture keeps its target even when
        // the point leaves the image, and it is flagged true.
        if (usePreferred && preferredNodeId != null) {
            val preferred = document.nodes.filterIsInstance<Canvas2DImageNode>().firstOrNull { node ->
                node.id == preferredNodeId && node.isVisible && node.interactive && node.sourceType == SourceType.CUSTOM && node.id in loadedImageDimensions
            }
            if (preferred != null) {
                return CanvasDownTarget(preferred, true)
            }
        }
        return findHitNode(document, loadedImageDimensions, point, transformOverrides, viewportWidth, viewportHeight)?.let { node ->
            CanvasDownTarget(node, false)
        }
    }

    // A point lies inside a convex polygon when all edge cross products share one sign.
    fun containsPoint(point: Canvas2DPosition, list: List<Canvas2DPosition>): Boolean {
        // Fewer than three corners never contain a point; crosses within 1e-6 of zero count as
        // neither sign, so edge points are inside for either winding. For square
        // (0,0),(1,0),(1,1),(0,1) and point (0.5,0.5) the first cross is 1·0.5 − 0·0.5 = 0.5.
        if (list.size < 3) return false
        var hasPositive = false
        var hasNegative = false
        for (index in list.indices) {
            val first = list[index]
            val second = list[(index + 1) % list.size]
            val cross = (second.x - first.x) * (point.y - first.y) - (second.y - first.y) * (point.x - first.x)
            if (cross > 0.000001) hasPositive = true
            if (cross < -0.000001) hasNegative = true
            if (hasPositive && hasNegative) return false
        }
        return true
    }

    /**
     * Throws INVALID_PARAMS for an empty list, any non-finite coordinate or a repeated id;
     * otherwise returns the same list unchanged.
     */
    fun validatePointers(list: List<Canvas2DPointer>, nodeId: String): List<Canvas2DPointer> {
        if (list.isEmpty()) {
            throw AssetException("INVALID_PARAMS", "gesture requires at least one pointer", nodeId)
        }
        if (list.any { pointer -> !pointer.position.x.isFinite() || !pointer.position.y.isFinite() }) {
            throw AssetException("INVALID_PARAMS", "gesture pointer must be finite", nodeId)
        }
        if (list.map { pointer -> pointer.id }.toSet().size != list.size) {
            throw AssetException("INVALID_PARAMS", "gesture pointer ids must be unique", nodeId)
        }
        return list
    }

    fun selectPointers(pointers: List<Canvas2DPointer>, nodeId: String): List<Canvas2DPointer> {
        // Keeps the two lowest ids: pointers 5, 2 and 9 give [2, 5].
        return validatePointers(pointers, nodeId)
            .sortedBy { pointer -> pointer.id }
            .take(2)
    }

    /**
     * Keeps preferred pointers still present, in preferred order, then fills up to two with the
     * lowest remaining ids: preferred [7] with ids 3, 7, 9 gives [7, 3].
     */
    fun pickPreferredPointers(
        pointers: List<Canvas2DPointer>,
        preferred: List<Canvas2DPointer>,
        nodeId: String
    ): List<Canvas2DPointer> {
        val validated = validatePointers(pointers, nodeId)
        val byId = validated.associateBy { pointer -> pointer.id }
        val selected = mutableListOf<Canvas2DPointer>()
        for (pointer in preferred) {
            val matched = byId[pointer.id]
            if (matched != null && selected.size < 2) {
                selected.add(matched)
            }
        }
        for (pointer in validated.sortedBy { it.id }) {
            if (selected.size >= 2) break
            if (selected.none { item -> item.id == pointer.id }) {
                selected.add(pointer)
            }
        }
        return selected
    }

    /**
     * Throws INVALID_PARAMS unless the node is a visible interactive CUSTOM image with positive
     * source dimensions; the viewport defaults to 1920×1080, and the anchor is startTransform
     * fitted to that viewport.
     */
    @JvmStatic
    fun buildGesture(
        node: Canvas2DImageNode,
        imageDimensions: ImageDimensions,
        pointers: List<Canvas2DPointer>,
        startTransform: ImageTransform = node.transform,
        viewportWidth: Double = 1920.0,
        viewportHeight: Double = 1080.0
    ): Gesture {
        if (!node.isVisible || !node.interactive || node.sourceType != SourceType.CUSTOM) {
            throw AssetException("INVALID_PARAMS", "gesture target must be a visible interactive CUSTOM image", node.id)
        }
        if (imageDimensions.sourceWidth <= 0 || imageDimensions.sourceHeight <= 0) {
            throw AssetException("INVALID_PARAMS", "image dimensions must be positive", node.id)
        }

        val resolvedPointers = selectPointers(pointers, node.id)
        val anchor = ImageLayout.fitTransform(
            node,
            imageDimensions.sourceWidth,
            imageDimensions.sourceHeight,
            startTransform,
            viewportWidth,
            viewportHeight
        )
        return Gesture(node, imageDimensions, anchor, resolvedPointers, viewportWidth, viewportHeight)
    }
}
