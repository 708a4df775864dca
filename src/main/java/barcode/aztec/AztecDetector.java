/*
 * Locates an Aztec symbol in a binary image and samples it into a square module grid. detect runs
 * the steps in a fixed order. getMatrixCenter estimates the bullseye center, findCornerPoints
 * walks outward ring by ring and sets ringCount and isCompact, and extractParameters reads the
 * orientation marks and mode message to set rotation, layerCount and dataBlockCount. sampleMatrix
 * and getCorners then size the grid through dimension. These fields are state shared between the
 * steps, so calling a helper out of order reads stale or default values. Failures surface as
 * NotFoundException, which some methods rethrow without declaring it.
 */
package barcode.aztec;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.aztec.AztecDetectorResult;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GridSampler;

import com.google.zxing.common.detector.WhiteRectangleDetector;
import com.google.zxing.common.detector.MathUtils;

public final class AztecDetector {
    /**
     * One 12-bit orientation pattern per rotation; findRotation accepts a pattern that differs
     * from the read bits in at most two places.
     */
    public static final int[] SYNC_PATTERNS = {3808, 476, 2107, 1799};
    public final BitMatrix image;
    public boolean isCompact;
    public int layerCount;
    public int dataBlockCount;
    public int ringCount;
    public int rotation;

    /**
     * Integer pixel coordinate used while walking the bullseye; toResultPoint converts it for the
     * float geometry helpers.
     */
    public static final class Point2 {
        public final int x;
        public final int y;

        public Point2(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public ResultPoint toResultPoint() {
            return new ResultPoint(this.x, this.y);
        }

        public String toString() {
            return "<" + this.x + ' ' + this.y + '>';
        }
    }

    public AztecDetector(BitMatrix bitImage) {
        this.image = bitImage;
    }

    public static float pointDistance(ResultPoint from, ResultPoint to) {
        return MathUtils.distance(from.getX(), from.getY(), to.getX(), to.getY());
    }

    public static float gridDistance(Point2 from, Point2 to) {
        return MathUtils.distance(from.getX(), from.getY(), to.getX(), to.getY());
    }

    /**
     * Scales the quadrilateral about the midpoints of its diagonals by newSide/oldSide. Example:
     * oldSide 7, newSide 10, corners[0]=(10,0), corners[2]=(0,10) give ratio 10/14, center (5,5),
     * dx0=10, dy0=-10, so result0 is about (12.14,-2.14).
     */
    public static ResultPoint[] expandCorners(ResultPoint[] corners, int oldSide, int newSide) {
        float ratio = newSide / (oldSide * 2.0f);
        float dx0 = corners[0].getX() - corners[2].getX();
        float dy0 = corners[0].getY() - corners[2].getY();
        float centerX0 = (corners[0].getX() + corners[2].getX()) / 2.0f;
        float centerY0 = (corners[0].getY() + corners[2].getY()) / 2.0f;
        ResultPoint result0 = new ResultPoint((dx0 * ratio) + centerX0, (dy0 * ratio) + centerY0);
        ResultPoint result2 = new ResultPoint(centerX0 - (dx0 * ratio), centerY0 - (dy0 * ratio));
        float dx1 = corners[1].getX() - corners[3].getX();
        float dy1 = corners[1].getY() - corners[3].getY();
        float centerX1 = (corners[1].getX() + corners[3].getX()) / 2.0f;
        float centerY1 = (corners[1].getY() + corners[3].getY()) / 2.0f;
        return new ResultPoint[]{result0, new ResultPoint((dx1 * ratio) + centerX1, (ratio * dy1) + centerY1), result2, new ResultPoint(centerX1 - (dx1 * ratio), centerY1 - (ratio * dy1))};
    }

    /**
     * Compact symbols give 7 four-bit words, 2 of them data; full symbols give 10 words, 4 of them
     * data. Reed-Solomon corrects the words in place, then the data words are joined into an 8-bit
     * or 16-bit value.
     */
    public static int readModeMessage(long parameterData, boolean compact) throws NotFoundException {
        int numCodewords;
        int numDataCodewords;
        if (compact) {
            numCodewords = 7;
            numDataCodewords = 2;
        } else {
            numCodewords = 10;
            numDataCodewords = 4;
        }
        int numECCodewords = numCodewords - numDataCodewords;
        int[] words = new int[numCodewords];
        int last = numCodewords - 1;
        long bits = parameterData;
        // Filled from the end, so the lowest four bits land in the last word.
        for (int i = last; i >= 0; i--) {
            words[i] = ((int) bits) & 15;
            bits >>= 4;
        }
        int result = 0;
        try {
            new ReedSolomonDecoder(GenericGF.AZTEC_PARAM).decode(words, numECCodewords);
            for (int i = 0; i < numDataCodewords; i++) {
                result = (result << 4) + words[i];
            }
            return result;
        } catch (ReedSolomonException e) {
            // An uncorrectable message is reported as the symbol not being found.
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Takes three corner bits from each side (its top two bits and its lowest bit), giving 12
     * bits. These are rotated right by one within 12 bits and compared with each sync pattern.
     * Returns the first index within two bit errors and throws if none matches.
     */
    public static int findRotation(int[] sides, int length) throws NotFoundException {
        int cornerBits = 0;
        for (int i = 0; i < sides.length; i++) {
            cornerBits = (cornerBits << 3) + (((sides[i] >> (length - 2)) << 1) + (sides[i] & 1));
        }
        int rotated = ((cornerBits & 1) << 11) + (cornerBits >> 1);
        for (int shift = 0; shift < 4; shift++) {
            if (Integer.bitCount(rotated ^ SYNC_PATTERNS[shift]) <= 2) {
                return shift;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * Mirroring swaps corners 0 and 2, which reverses the winding order. The corners are then
     * passed starting at the found rotation, so the sampled grid comes out upright.
     */
    public AztecDetectorResult detect(boolean mirror) throws NotFoundException {
        Point2 matrixCenter = getMatrixCenter();
        ResultPoint[] corners = findCornerPoints(matrixCenter);
        if (mirror) {
            ResultPoint swap = corners[0];
            corners[0] = corners[2];
            corners[2] = swap;
        }
        extractParameters(corners);
        BitMatrix bitImage = this.image;
        int shift = this.rotation;
        BitMatrix sampleMatrix = sampleMatrix(bitImage, corners[shift % 4], corners[(shift + 1) % 4], corners[(shift + 2) % 4], corners[(shift + 3) % 4]);
        return new AztecDetectorResult(sampleMatrix, getCorners(corners), this.isCompact, this.dataBlockCount, this.layerCount);
    }

    /**
     * Needs ringCount and isCompact from findCornerPoints; each side is 2*ringCount modules, so 10
     * for compact and 14 for full symbols.
     */
    public final void extractParameters(ResultPoint[] corners) {
        try {
            int bits;
            if (!isInside(corners[0]) || !isInside(corners[1]) || !isInside(corners[2]) || !isInside(corners[3])) {
                throw NotFoundException.getNotFoundInstance();
            }
            int length = this.ringCount * 2;
            int[] sides = new int[4];
            sides[0] = readLineBits(corners[0], corners[1], length);
            sides[1] = readLineBits(corners[1], corners[2], length);
            sides[2] = readLineBits(corners[2], corners[3], length);
            sides[3] = readLineBits(corners[3], corners[0], length);
            int shift = findRotation(sides, length);
            this.rotation = shift;
            long parameterData = 0;
            for (int i = 0; i < 4; i++) {
                // Reads sides starting at the rotation so the bits join in symbol order. Compact
                // keeps bits 1..7 of 10, dropping the orientation bits. Full keeps bits 1..5 and
                // 7..11 of 14, also skipping bit 6, so the totals are 28 and 40 bits, which is 7
                // and 10 four-bit words.
                int side = sides[(shift + i) % 4];
                if (this.isCompact) {
                    parameterData <<= 7;
                    bits = (side >> 1) & 127;
                } else {
                    parameterData <<= 10;
                    bits = ((side >> 2) & 992) + ((side >> 1) & 31);
                }
                parameterData += bits;
            }
            int modeMessage = readModeMessage(parameterData, this.isCompact);
            // Compact messages hold layers-1 in the top 2 bits and blocks-1 in the low 6. Example:
            // 69 (binary 01000101) gives 2 layers and 6 data blocks. Full messages use the top 5
            // bits and the low 11 bits.
            if (this.isCompact) {
                this.layerCount = (modeMessage >> 6) + 1;
                this.dataBlockCount = (modeMessage & 63) + 1;
                return;
            }
            this.layerCount = (modeMessage >> 11) + 1;
            this.dataBlockCount = (modeMessage & 2047) + 1;
        } catch (Throwable thrown) {
            // Rethrows NotFoundException without declaring it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starts at the center and finds each next ring's four corners along the diagonals, with
     * colors alternating from dark. It stops at 9 rings or at the first ring that fails a check,
     * and only 5 rings (compact) or 7 rings (full) are accepted.
     */
    public final ResultPoint[] findCornerPoints(Point2 center) {
        try {
            this.ringCount = 1;
            Point2 pointA = center;
            Point2 pointB = pointA;
            Point2 pointC = pointB;
            Point2 pointD = pointC;
            boolean color = true;
            while (this.ringCount < 9) {
                Point2 nextA = findEdgePoint(pointA, color, 1, -1);
                Point2 nextB = findEdgePoint(pointB, color, 1, 1);
                Point2 nextC = findEdgePoint(pointC, color, -1, 1);
                Point2 nextD = findEdgePoint(pointD, color, -1, -1);
                if (this.ringCount > 2) {
                    // From ring 3 on, the new ring's edge is expected to be
                    // (ringCount+2)/ringCount times the previous one; the ratio of actual to
                    // expected must stay within 0.75..1.25.
                    float ratio = (gridDistance(nextD, nextA) * this.ringCount) / (gridDistance(pointD, pointA) * (this.ringCount + 2));
                    if (ratio < 0.75d || ratio > 1.25d || !verifyRingColors(nextA, nextB, nextC, nextD)) {
                        break;
                    }
                }
                color = !color;
                this.ringCount++;
                pointD = nextD;
                pointA = nextA;
                pointB = nextB;
                pointC = nextC;
            }
            int rings = this.ringCount;
            if (rings == 5 || rings == 7) {
                this.isCompact = rings == 5;
                // The half-pixel offsets push each corner outward to the pixel edge before
                // expanding. For 5 rings, the square of side 7 is grown to side 10, the ring that
                // holds the orientation marks.
                ResultPoint[] points = {new ResultPoint(pointA.getX() + 0.5f, pointA.getY() - 0.5f), new ResultPoint(pointB.getX() + 0.5f, pointB.getY() + 0.5f), new ResultPoint(pointC.getX() - 0.5f, pointC.getY() + 0.5f), new ResultPoint(pointD.getX() - 0.5f, pointD.getY() - 0.5f)};
                return expandCorners(points, (rings * 2) - 3, rings * 2);
            }
            throw NotFoundException.getNotFoundInstance();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Steps one pixel at a time from `from` to `to`, counting pixels whose color differs from the
     * start pixel. A 10–90% error share means mixed colors and returns 0. Otherwise it returns 1
     * if the line is mostly dark and -1 if it is mostly light. Example: 1 error in 20 steps from a
     * dark start returns 1.
     */
    public final int edgeColorScore(Point2 from, Point2 to) {
        float distance = gridDistance(from, to);
        float stepX = (to.getX() - from.getX()) / distance;
        float stepY = (to.getY() - from.getY()) / distance;
        float px = from.getX();
        float py = from.getY();
        boolean color = this.image.get(from.getX(), from.getY());
        int steps = (int) Math.ceil(distance);
        int errors = 0;
        for (int i = 0; i < steps; i++) {
            px += stepX;
            py += stepY;
            if (this.image.get(MathUtils.round(px), MathUtils.round(py)) != color) {
                errors++;
            }
        }
        float errorRatio = errors / distance;
        if (errorRatio > 0.1f && errorRatio < 0.9f) {
            return 0;
        }
        return (errorRatio <= 0.1f) == color ? 1 : -1;
    }

    /**
     * Side length in modules. Compact: 4*layers+11, e.g. 15 for one layer. Full symbols with up to
     * 4 layers use 4*layers+15, e.g. 31 for four. Beyond that, 2 reference-line modules are added
     * per started group of 8 layers past 4, so 12 layers gives 48+4+15=67.
     */
    public final int dimension() {
        if (this.isCompact) {
            return (this.layerCount * 4) + 11;
        }
        int layers = this.layerCount;
        if (layers <= 4) {
            return (layers * 4) + 15;
        }
        return (layers * 4) + ((((layers - 4) / 8) + 1) * 2) + 15;
    }

    /**
     * Moves diagonally while pixels keep the given color, then slides along x and then along y to
     * the last pixel of that color, never leaving the image.
     */
    public final Point2 findEdgePoint(Point2 init, boolean color, int dx, int dy) {
        int x = init.getX() + dx;
        int y = init.getY();
        while (true) {
            y += dy;
            if (!isValidPoint(x, y) || this.image.get(x, y) != color) {
                break;
            }
            x += dx;
        }
        int edgeX = x - dx;
        int edgeY = y - dy;
        while (isValidPoint(edgeX, edgeY) && this.image.get(edgeX, edgeY) == color) {
            edgeX += dx;
        }
        int resultX = edgeX - dx;
        while (isValidPoint(resultX, edgeY) && this.image.get(resultX, edgeY) == color) {
            edgeY += dy;
        }
        return new Point2(resultX, edgeY - dy);
    }

    /**
     * Estimates the center twice: first from the whole image, or around the image center if
     * WhiteRectangleDetector fails, then refined around that first estimate.
     */
    public final Point2 getMatrixCenter() {
        ResultPoint pointA;
        ResultPoint pointB;
        ResultPoint pointC;
        ResultPoint pointD;
        try {
            ResultPoint[] found = new WhiteRectangleDetector(this.image).detect();
            pointA = found[0];
            pointB = found[1];
            pointC = found[2];
            pointD = found[3];
        } catch (NotFoundException e) {
            // Fallback search starts 7 pixels diagonally out from the image center and looks for
            // light pixels.
            int width = this.image.getWidth() / 2;
            int height = this.image.getHeight() / 2;
            pointA = findEdgePoint(new Point2(width + 7, height - 7), false, 1, -1).toResultPoint();
            pointB = findEdgePoint(new Point2(width + 7, height + 7), false, 1, 1).toResultPoint();
            pointC = findEdgePoint(new Point2(width - 7, height + 7), false, -1, 1).toResultPoint();
            pointD = findEdgePoint(new Point2(width - 7, height - 7), false, -1, -1).toResultPoint();
        }
        // The first estimate is the mean of the four corners, rounded.
        int centerX = MathUtils.round((((pointA.getX() + pointD.getX()) + pointB.getX()) + pointC.getX()) / 4.0f);
        int centerY = MathUtils.round((((pointA.getY() + pointD.getY()) + pointB.getY()) + pointC.getY()) / 4.0f);
        ResultPoint refinedA;
        ResultPoint refinedB;
        ResultPoint refinedC;
        ResultPoint refinedD;
        try {
            // The second pass searches a window of size 15 around the first estimate, which
            // centers the result on the bullseye.
            ResultPoint[] refined = new WhiteRectangleDetector(this.image, 15, centerX, centerY).detect();
            refinedA = refined[0];
            refinedB = refined[1];
            refinedC = refined[2];
            refinedD = refined[3];
        } catch (NotFoundException e) {
            refinedA = findEdgePoint(new Point2(centerX + 7, centerY - 7), false, 1, -1).toResultPoint();
            refinedB = findEdgePoint(new Point2(centerX + 7, centerY + 7), false, 1, 1).toResultPoint();
            refinedC = findEdgePoint(new Point2(centerX - 7, centerY + 7), false, -1, 1).toResultPoint();
            refinedD = findEdgePoint(new Point2(centerX - 7, centerY - 7), false, -1, -1).toResultPoint();
        }
        return new Point2(MathUtils.round((((refinedA.getX() + refinedD.getX()) + refinedB.getX()) + refinedC.getX()) / 4.0f), MathUtils.round((((refinedA.getY() + refinedD.getY()) + refinedB.getY()) + refinedC.getY()) / 4.0f));
    }

    public final ResultPoint[] getCorners(ResultPoint[] corners) {
        // Needs layerCount for dimension. Example: compact with 5 rings and 1 layer expands the
        // side from 10 to 15 modules.
        return expandCorners(corners, this.ringCount * 2, dimension());
    }

    public final boolean isValidPoint(int x, int y) {
        return x >= 0 && x < this.image.getWidth() && y > 0 && y < this.image.getHeight();
    }

    public final boolean isInside(ResultPoint point) {
        return isValidPoint(MathUtils.round(point.getX()), MathUtils.round(point.getY()));
    }

    public final boolean verifyRingColors(Point2 pointA, Point2 pointB, Point2 pointC, Point2 pointD) {
        // Each corner moves 3 pixels toward the center, so the edge lines run inside the ring; all
        // four edges must score the same nonzero color.
        Point2 shiftedA = new Point2(pointA.getX() - 3, pointA.getY() + 3);
        Point2 shiftedB = new Point2(pointB.getX() - 3, pointB.getY() - 3);
        Point2 shiftedC = new Point2(pointC.getX() + 3, pointC.getY() - 3);
        Point2 shiftedD = new Point2(pointD.getX() + 3, pointD.getY() + 3);
        int edgeColorScore = edgeColorScore(shiftedD, shiftedA);
        return edgeColorScore != 0 && edgeColorScore(shiftedA, shiftedB) == edgeColorScore && edgeColorScore(shiftedB, shiftedC) == edgeColorScore && edgeColorScore(shiftedC, shiftedD) == edgeColorScore;
    }

    public final BitMatrix sampleMatrix(BitMatrix bitImage, ResultPoint cornerA, ResultPoint cornerB, ResultPoint cornerC, ResultPoint cornerD) throws NotFoundException {
        GridSampler perspectiveTransformer = GridSampler.getInstance();
        // The bullseye corners sit ringCount modules either side of the grid center. Example:
        // dimension 15 and ringCount 5 map them to 2.5 and 12.5.
        int dimension = dimension();
        float half = dimension / 2.0f;
        float low = half - this.ringCount;
        float high = half + this.ringCount;
        return perspectiveTransformer.sampleGrid(bitImage, dimension, dimension, low, low, high, low, high, high, low, high, cornerA.getX(), cornerA.getY(), cornerB.getX(), cornerB.getY(), cornerC.getX(), cornerC.getY(), cornerD.getX(), cornerD.getY());
    }

    /**
     * Takes `size` samples one module apart starting at `from`, without sampling `to` itself. Bits
     * are packed with the first sample highest, so with size 10 a dark first sample sets 512.
     */
    public final int readLineBits(ResultPoint from, ResultPoint to, int size) {
        float pointDistance = pointDistance(from, to);
        float moduleSize = pointDistance / size;
        float startX = from.getX();
        float startY = from.getY();
        float stepX = ((to.getX() - from.getX()) * moduleSize) / pointDistance;
        float stepY = (moduleSize * (to.getY() - from.getY())) / pointDistance;
        int result = 0;
        for (int i = 0; i < size; i++) {
            if (this.image.get(MathUtils.round((i * stepX) + startX), MathUtils.round((i * stepY) + startY))) {
                result |= 1 << ((size - i) - 1);
            }
        }
        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates with its real type;
        // the RuntimeException return type lets callers write `throw`, so the compiler sees the
        // path end.
        throw (T) thrown;
    }
}
