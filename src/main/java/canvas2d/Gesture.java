package canvas2d;

import java.util.List;

/**
 * One pan, pinch or rotate of an image node: the transform at its start (anchor) and the one or
 * two pointers it follows, in document coordinates. One pointer pans; two pan by their midpoint,
 * scale by their distance and rotate by their angle. Results are clamped like the export's.
 */
public final class Gesture {
    public final Canvas2DImageNode node;
    public final ImageDimensions imageDimensions;
    public final ImageTransform anchor;
    public final List<Canvas2DPointer> pointers;
    public final double viewportWidth;
    public final double viewportHeight;

    public Gesture(Canvas2DImageNode node, ImageDimensions imageDimensions, ImageTransform anchor, List<Canvas2DPointer> pointers, double viewportWidth, double viewportHeight) {
        this.node = node;
        this.imageDimensions = imageDimensions;
        this.anchor = anchor;
        this.pointers = pointers;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    public final Canvas2DImageNode getNode() {
        return this.node;
    }

    public final List<Canvas2DPointer> getPointers() {
        return this.pointers;
    }

    /** The transform for the pointers' current positions; a pointer no longer down keeps its start. */
    public final ImageTransform update(List<Canvas2DPointer> current) {
        Canvas2DPosition firstStart = this.pointers.get(0).getPosition();
        Canvas2DPosition first = positionOf(current, this.pointers.get(0));
        double translateX = first.getX() - firstStart.getX();
        double translateY = first.getY() - firstStart.getY();
        double scale = this.anchor.getScale();
        double rotation = this.anchor.getRotation();
        if (this.pointers.size() > 1) {
            Canvas2DPosition secondStart = this.pointers.get(1).getPosition();
            Canvas2DPosition second = positionOf(current, this.pointers.get(1));
            translateX = (first.getX() + second.getX() - firstStart.getX() - secondStart.getX()) / 2.0;
            translateY = (first.getY() + second.getY() - firstStart.getY() - secondStart.getY()) / 2.0;
            double startDistance = Math.hypot(secondStart.getX() - firstStart.getX(), secondStart.getY() - firstStart.getY());
            double distance = Math.hypot(second.getX() - first.getX(), second.getY() - first.getY());
            if (startDistance > 0.0 && distance > 0.0) scale *= distance / startDistance;
            rotation += Math.toDegrees(Math.atan2(second.getY() - first.getY(), second.getX() - first.getX())
                    - Math.atan2(secondStart.getY() - firstStart.getY(), secondStart.getX() - firstStart.getX()));
        }
        ImageTransform moved = new ImageTransform(this.anchor.getTranslateX() + translateX, this.anchor.getTranslateY() + translateY, scale, rotation);
        return ImageLayout.fitTransform(this.node, this.imageDimensions.getSourceWidth(), this.imageDimensions.getSourceHeight(), moved, this.viewportWidth, this.viewportHeight);
    }

    private static Canvas2DPosition positionOf(List<Canvas2DPointer> current, Canvas2DPointer start) {
        for (Canvas2DPointer pointer : current) {
            if (pointer.getId() == start.getId()) return pointer.getPosition();
        }
        return start.getPosition();
    }
}
