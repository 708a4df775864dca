/*
 * Single-method contract for reading one byte of a j_2 segment at an offset.
 */
package app.segment;

import qa.j_2;

@FunctionalInterface
public interface SegmentByteReader {
    byte readByte(j_2 segment, int byteOffset);
}
