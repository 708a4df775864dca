/*
 * Maps points, sizes and rectangular regions through one of eight orientation codes. orientedPoint
 * moves a single point, and orientSize swaps width and height for codes 5 to 8. orientRegion moves
 * a region's four corners through orientedPoint and lets boundingRegion take their bounding box.
 * Every bound passes through toIntBounds, which raises IMAGE_DECODE_FAILED for a value outside 0
 * to 2147483647.
 */
package canvas2d;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RegionMath {

    public static final RegionMath INSTANCE = new RegionMath();

    // Orientations 5 to 8 swap width and height
    public static final Set swapOrientations = kotlin.collections.SetsKt.setOf(new Integer[]{5, 6, 7, 8});

    // Maps a point into the given orientation (1 to 8; anything else counts as 1)
    public static final LongPoint orientedPoint(int orientation, int width, int height, long x, long y) {
        int normalizedOrientation = INSTANCE.normalizeOrientation(orientation);
        // After normalizing, only orientation 1 is below 2, and it returns the point unchanged.
        if (normalizedOrientation >= 2) {
            switch (normalizedOrientation) {
                case 2:
                    // Cases 2 to 4 mirror across the vertical axis, turn by a half turn, or mirror
                    // across the horizontal axis, keeping x and y on their own axes.
                    return new LongPoint(width - x, y);
                case 3:
                    return new LongPoint(width - x, height - y);
                case 4:
                    return new LongPoint(x, height - y);
                case 5:
                    // Cases 5 to 8 swap the roles of x and y; for example, orientation 6 with
                    // height 50 sends (10, 20) to (20, 40).
                    return new LongPoint(y, x);
                case 6:
                    return new LongPoint(y, height - x);
                case 7:
                    return new LongPoint(width - y, height - x);
                case 8:
                    return new LongPoint(width - y, x);
                default:
                    return new LongPoint(x, y);
            }
        }
        return new LongPoint(x, y);
    }

    public final int normalizeOrientation(int orientation) {
        // Example: 0 and 9 both become 1, and 6 stays 6.
        return (1 <= orientation && orientation < 9) ? orientation : 1;
    }

    public final Canvas2DSize orientSize(int width, int height, int orientation) {
        // Uses the raw orientation; values outside 1 to 8 are not in the set, so they keep the
        // original size, the same result as normalizing to 1. Example: 100 by 50 with orientation
        // 6 gives 50 by 100.
        return swapOrientations.contains(Integer.valueOf(orientation)) ? new Canvas2DSize(height, width) : new Canvas2DSize(width, height);
    }

    public final Canvas2DSourceRegion orientRegion(Canvas2DSourceRegion corrected, int width, int height, int orientation) throws AssetException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(corrected, "corrected");
        // The lambda receives boxed longs from boundingRegion and unboxes them.
        return boundingRegion(corrected, (x, y) -> orientedPoint(orientation, width, height, (Long) x, (Long) y));
    }

    // Transforms the four corners and returns the region that encloses them
    public final Canvas2DSourceRegion boundingRegion(Canvas2DSourceRegion region, kotlin.jvm.functions.Function2 transform) throws AssetException {
        // Corners run top-left, top-right, bottom-right, bottom-left, and a flip or swap can send
        // any of them to the new top-left, so the extremes are taken over all four. Example:
        // orientation 6, width 100, height 50, region (10, 5, 30, 25) gives corners (5, 40), (5,
        // 20), (25, 20), (25, 40), so the result is left 5, top 20, right 25, bottom 40.
        Iterable corners = kotlin.collections.CollectionsKt.listOf(new LongPoint[]{(LongPoint) transform.invoke((long) region.getLeft(), (long) region.getTop()), (LongPoint) transform.invoke((long) region.getRight(), (long) region.getTop()), (LongPoint) transform.invoke((long) region.getRight(), (long) region.getBottom()), (LongPoint) transform.invoke((long) region.getLeft(), (long) region.getBottom())});
        Iterator minXIterator = corners.iterator();
        if (!minXIterator.hasNext()) {
            throw new NoSuchElementException();
        }
        long minX = ((LongPoint) minXIterator.next()).getX();
        while (minXIterator.hasNext()) {
            long x = ((LongPoint) minXIterator.next()).getX();
            if (minX > x) {
                minX = x;
            }
        }
        // Each extreme is range-checked as soon as it is found, so a negative coordinate, such as
        // width - x with x above width, throws before the later passes run.
        int left = toIntBounds(minX);
        Iterator minYIterator = corners.iterator();
        if (!minYIterator.hasNext()) {
            throw new NoSuchElementException();
        }
        long minY = ((LongPoint) minYIterator.next()).getY();
        while (minYIterator.hasNext()) {
            long y = ((LongPoint) minYIterator.next()).getY();
            if (minY > y) {
                minY = y;
            }
        }
        int top = toIntBounds(minY);
        Iterator maxXIterator = corners.iterator();
        if (!maxXIterator.hasNext()) {
            throw new NoSuchElementException();
        }
        long maxX = ((LongPoint) maxXIterator.next()).getX();
        while (maxXIterator.hasNext()) {
            long x = ((LongPoint) maxXIterator.next()).getX();
            if (maxX < x) {
                maxX = x;
            }
        }
        int right = toIntBounds(maxX);
        Iterator maxYIterator = corners.iterator();
        if (!maxYIterator.hasNext()) {
            throw new NoSuchElementException();
        }
        long maxY = ((LongPoint) maxYIterator.next()).getY();
        while (maxYIterator.hasNext()) {
            long y = ((LongPoint) maxYIterator.next()).getY();
            if (maxY < y) {
                maxY = y;
            }
        }
        int bottom = toIntBounds(maxY);
        return new Canvas2DSourceRegion(left, top, right, bottom);
    }

    public final int toIntBounds(long value) throws AssetException {
        // Accepts 0 up to 2147483647; 2147483648 or any negative value throws.
        if (0 <= value && value < 2147483648L) {
            return (int) value;
        }
        // Mask 12 leaves details and cause null.
        throw new AssetException("IMAGE_DECODE_FAILED", "image region exceeds integer bounds", null, null, 12, null);
    }

    /**
     * Long coordinates let differences such as width - x be computed in long arithmetic before
     * toIntBounds checks them.
     */
    public static final class LongPoint {

        public final long x;

        public final long y;

        public LongPoint(long x, long y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof LongPoint)) {
                return false;
            }
            LongPoint that = (LongPoint) other;
            if (this.x != that.x) {
                return false;
            }
            return this.y == that.y;
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(this.x);
            return (result * 31) + Long.hashCode(this.y);
        }

        @Override
        public String toString() {
            return "LongPoint(x=" + this.x + ", y=" + this.y + ')';
        }

        public final long getX() {
            return this.x;
        }

        public final long getY() {
            return this.y;
        }
    }
}
