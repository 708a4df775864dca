/*
 * Provides shared singleton accessors that read one byte from a j_2 segment, or write one to four
 * bytes into it, at a byte offset. Each call is passed straight to a one-letter method on the
 * segment. delegatingReader forwards to whatever getReader returns.
 */
package app.segment;

import qa.j_2;

public abstract class SegmentAccessors {
    public static final SegmentByteReader reader = new SegmentByteReader() {
        @Override 
        public byte readByte(j_2 segment, int byteOffset) { 
            return segment.k(byteOffset);
        }
    };
    
    public static final SegmentByteWriter writer = new SegmentByteWriter() {
        @Override
        public void writeTwoBytes(j_2 segment, int byteOffset, byte b1, byte b2) { 
            segment.x(byteOffset, b1, b2);
        }

        @Override
        public void writeFourBytes(j_2 segment, int byteOffset, byte b1, byte b2, byte b3, byte b4) {
            segment.z(byteOffset, b1, b2, b3, b4);
        }

        @Override
        public void writeByte(j_2 segment, int byteOffset, byte b1) { 
            segment.w(byteOffset, b1);
        }

        @Override
        public void writeThreeBytes(j_2 segment, int byteOffset, byte b1, byte b2, byte b3) { 
            segment.y(byteOffset, b1, b2, b3);
        }
    };

    public static final DelegatingSegmentByteReader delegatingReader = new DelegatingSegmentByteReader() {
        @Override public byte readByte(j_2 segment, int byteOffset) {
            // getReader is looked up on every read, not when the field is initialised, so static
            // field order does not matter here.
            return getReader().readByte(segment, byteOffset);
        }
    };

    public static final SegmentByteReader getReader() { return reader; }
    public static final SegmentByteWriter getWriter() { return writer; }
}
