/*
 * Contract for writing one, two, three or four given bytes into a j_2 segment at a byte offset.
 */
package app.segment;

import qa.j_2;

public interface SegmentByteWriter {
    void writeTwoBytes(j_2 segment, int byteOffset, byte b1, byte b2);
    void writeFourBytes(j_2 segment, int byteOffset, byte b1, byte b2, byte b3, byte b4);
    void writeByte(j_2 segment, int byteOffset, byte b1);
    void writeThreeBytes(j_2 segment, int byteOffset, byte b1, byte b2, byte b3);
}
