package canvas2d;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout maths of an image node: where its source lands for a transform, and the transform
 * clamped to the Canvas v1 interaction bounds (user scale 0.3 to 4.0, at least 160 x 160 of the
 * image's projection inside the canvas; see app.media.CanvasModuleDescriptor).
 */
public final class ImageLayout {
    public static final double MIN_SCALE = 0.3;
    public static final double MAX_SCALE = 4.0;
    public static final double MIN_CANVAS_INTERSECTION = 160.0;

    private ImageLayout() {
    }

    /**
     * Cover fit scales the source uniformly to fill the frame; stretch fills each axis. The image
     * centre is the frame centre moved by the translation; the rotation (degrees) turns it about
     * that centre.
     */
    public static Canvas2DImageGeometry imageGeometry(Canvas2DImageNode node, int sourceWidth, int sourceHeight, ImageTransform transform) {
        Canvas2DRect frame = node.getFrame();
        double scaleX = frame.getWidth() / sourceWidth;
        double scaleY = frame.getHeight() / sourceHeight;
        if (node.getFit() == FitMode.COVER) {
            scaleX = scaleY = Math.max(scaleX, scaleY);
        }
        double baseWidth = sourceWidth * scaleX;
        double baseHeight = sourceHeight * scaleY;
        double renderedWidth = baseWidth * transform.getScale();
        double renderedHeight = baseHeight * transform.getScale();
        Canvas2DPosition center = new Canvas2DPosition(frame.centerX() + transform.getTranslateX(), frame.centerY() + transform.getTranslateY());
        double radians = Math.toRadians(transform.getRotation());
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double[][] offsets = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        List<Canvas2DPosition> corners = new ArrayList<>(4);
        double left = Double.POSITIVE_INFINITY, top = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY, bottom = Double.NEGATIVE_INFINITY;
        for (double[] offset : offsets) {
            double dx = offset[0] * renderedWidth / 2.0;
            double dy = offset[1] * renderedHeight / 2.0;
            Canvas2DPosition corner = new Canvas2DPosition(center.getX() + dx * cos - dy * sin, center.getY() + dx * sin + dy * cos);
            corners.add(corner);
            left = Math.min(left, corner.getX());
            top = Math.min(top, corner.getY());
            right = Math.max(right, corner.getX());
            bottom = Math.max(bottom, corner.getY());
        }
        return new Canvas2DImageGeometry(center, scaleX, scaleY, baseWidth, baseHeight, renderedWidth, renderedHeight, corners, new CanvasBounds(left, top, right, bottom), transform);
    }

    /** The node's own transform, clamped on the 1920 x 1080 canvas. */
    public static ImageTransform effectiveTransform(Canvas2DImageNode node, int sourceWidth, int sourceHeight) {
        return resolveTransform(node, sourceWidth, sourceHeight, node.getTransform());
    }

    public static ImageTransform resolveTransform(Canvas2DImageNode node, int sourceWidth, int sourceHeight, ImageTransform transform) {
        return fitTransform(node, sourceWidth, sourceHeight, transform, 1920.0, 1080.0);
    }

    /**
     * Clamps the scale, then, when too little of the image stays on the viewport, moves it back
     * towards the viewport centre only as far as needed. An image too small to cover the minimum
     * anywhere keeps its translation.
     */
    public static ImageTransform fitTransform(Canvas2DImageNode node, int sourceWidth, int sourceHeight, ImageTransform transform, double viewportWidth, double viewportHeight) {
        double scale = Math.min(MAX_SCALE, Math.max(MIN_SCALE, transform.getScale()));
        ImageTransform scaled = transform.copy(transform.getTranslateX(), transform.getTranslateY(), scale, transform.getRotation());
        if (fits(node, sourceWidth, sourceHeight, scaled, viewportWidth, viewportHeight)) {
            return scaled;
        }
        Canvas2DRect frame = node.getFrame();
        double centerX = viewportWidth / 2.0 - frame.centerX();
        double centerY = viewportHeight / 2.0 - frame.centerY();
        // Across first, then down, then both: an image off one side moves along that axis only.
        double[][] targets = {{centerX, scaled.getTranslateY()}, {scaled.getTranslateX(), centerY}, {centerX, centerY}};
        for (double[] target : targets) {
            if (!fits(node, sourceWidth, sourceHeight, moved(scaled, target[0], target[1], 1.0), viewportWidth, viewportHeight)) continue;
            double low = 0.0, high = 1.0;
            for (int i = 0; i < 40; i++) {
                double middle = (low + high) / 2.0;
                if (fits(node, sourceWidth, sourceHeight, moved(scaled, target[0], target[1], middle), viewportWidth, viewportHeight)) {
                    high = middle;
                } else {
                    low = middle;
                }
            }
            return moved(scaled, target[0], target[1], high);
        }
        return scaled;
    }

    private static ImageTransform moved(ImageTransform transform, double targetX, double targetY, double amount) {
        return transform.copy(transform.getTranslateX() + (targetX - transform.getTranslateX()) * amount,
                transform.getTranslateY() + (targetY - transform.getTranslateY()) * amount, transform.getScale(), transform.getRotation());
    }

    private static boolean fits(Canvas2DImageNode node, int sourceWidth, int sourceHeight, ImageTransform transform, double viewportWidth, double viewportHeight) {
        List<Canvas2DPosition> corners = imageGeometry(node, sourceWidth, sourceHeight, transform).getCorners();
        return intersect(corners, viewportWidth, viewportHeight).fitsSize(MIN_CANVAS_INTERSECTION);
    }

    /** The part of a convex polygon inside the viewport (Sutherland-Hodgman), with its bounds. */
    public static CanvasIntersection intersect(List<Canvas2DPosition> polygon, double width, double height) {
        List<Canvas2DPosition> result = polygon;
        double[][] edges = {{1, 0, 0}, {-1, 0, -width}, {0, 1, 0}, {0, -1, -height}};
        for (double[] edge : edges) {
            List<Canvas2DPosition> input = result;
            result = new ArrayList<>();
            for (int i = 0; i < input.size(); i++) {
                Canvas2DPosition current = input.get(i);
                Canvas2DPosition previous = input.get((i + input.size() - 1) % input.size());
                double currentSide = edge[0] * current.getX() + edge[1] * current.getY() - edge[2];
                double previousSide = edge[0] * previous.getX() + edge[1] * previous.getY() - edge[2];
                if ((currentSide >= 0) != (previousSide >= 0)) {
                    double t = previousSide / (previousSide - currentSide);
                    result.add(new Canvas2DPosition(previous.getX() + (current.getX() - previous.getX()) * t, previous.getY() + (current.getY() - previous.getY()) * t));
                }
                if (currentSide >= 0) result.add(current);
            }
            if (result.isEmpty()) break;
        }
        if (result.isEmpty()) return new CanvasIntersection(result, null);
        double left = Double.POSITIVE_INFINITY, top = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY, bottom = Double.NEGATIVE_INFINITY;
        for (Canvas2DPosition point : result) {
            left = Math.min(left, point.getX());
            top = Math.min(top, point.getY());
            right = Math.max(right, point.getX());
            bottom = Math.max(bottom, point.getY());
        }
        return new CanvasIntersection(result, new CanvasBounds(left, top, right, bottom));
    }
}
