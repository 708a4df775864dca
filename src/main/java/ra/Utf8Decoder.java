/*
 * Decodes a byte range as UTF-8 into a String. Each malformed, truncated, overlong or
 * surrogate-encoding sequence is replaced with one U+FFFD instead of throwing.
 */
package ra;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public abstract class Utf8Decoder {
    public static final String decodeUtf8(byte[] bytes, int beginIndex, int endIndex) {
        Intrinsics.checkNotNullParameter(bytes, "<this>");
        // Throws only for an out-of-range slice; an empty slice yields an empty string.
        if (beginIndex < 0 || endIndex > bytes.length || beginIndex > endIndex) {
            throw new IndexOutOfBoundsException("size=" + bytes.length + " beginIndex=" + beginIndex + " endIndex=" + endIndex);
        }
        // Each byte yields at most one char, and four bytes yield only two, so the byte count is
        // always enough.
        char[] chars = new char[endIndex - beginIndex];
        int length = 0;
        int index = beginIndex;
        while (index < endIndex) {
            byte b0 = bytes[index];
            if (b0 >= 0) {
                // run of single-byte characters
                chars[length++] = (char) b0;
                index++;
                while (index < endIndex && bytes[index] >= 0) {
                    chars[length++] = (char) bytes[index];
                    index++;
                }
            } else if (b0 >> 5 == -2) {
                // two-byte sequence
                if (endIndex <= index + 1) {
                    chars[length++] = (char) 65533;
                    index += 1;
                } else {
                    byte b1 = bytes[index + 1];
                    if ((b1 & 0xc0) == 128) {
                        // The XOR strips the marker bits. For bytes C3 A9, b0<<6 is 0xFFFFF0C0 and
                        // b1^0xF80 is 0xFFFFF029; their XOR gives 0xE9, which is é.
                        int codePoint = b0 << 6 ^ (b1 ^ 0xf80);
                        // Below 128 the value had a shorter encoding (lead C0 or C1), so the
                        // overlong form is rejected.
                        if (codePoint < 128) {
                            chars[length++] = (char) 65533;
                        } else {
                            chars[length++] = (char) codePoint;
                        }
                        index += 2;
                    } else {
                        chars[length++] = (char) 65533;
                        index += 1;
                    }
                }
            } else if (b0 >> 4 == -2) {
                // three-byte sequence
                int consumed;
                if (endIndex <= index + 2) {
                    chars[length++] = (char) 65533;
                    // A truncated sequence becomes one replacement char that swallows any valid
                    // continuation bytes. For example, E2 82 at the end of the range consumes 2
                    // bytes.
                    if (endIndex <= index + 1 || (bytes[index + 1] & 0xc0) != 128) {
                        consumed = 1;
                    } else {
                        consumed = 2;
                    }
                } else {
                    byte b1 = bytes[index + 1];
                    if ((b1 & 0xc0) != 128) {
                        chars[length++] = (char) 65533;
                        consumed = 1;
                    } else {
                        byte b2 = bytes[index + 2];
                        if ((b2 & 0xc0) == 128) {
                            // For E2 82 AC, this yields 0x20AC, the euro sign.
                            int codePoint = b0 << 12 ^ (b2 ^ 0xfffe1f80 ^ b1 << 6);
                            if (codePoint < 2048) {
                                chars[length++] = (char) 65533;
                            } else if (55296 <= codePoint && codePoint < 57344) {
                                chars[length++] = (char) 65533;
                            } else {
                                chars[length++] = (char) codePoint;
                            }
                            consumed = 3;
                        } else {
                            chars[length++] = (char) 65533;
                            consumed = 2;
                        }
                    }
                }
                index += consumed;
            } else if (b0 >> 3 == -2) {
                // four-byte sequence, written as a surrogate pair
                int consumed;
                if (endIndex <= index + 3) {
                    chars[length++] = '\ufffd';
                    if (endIndex <= index + 1 || (bytes[index + 1] & 0xc0) != 128) {
                        consumed = 1;
                    } else if (endIndex <= index + 2 || (bytes[index + 2] & 0xc0) != 128) {
                        consumed = 2;
                    } else {
                        consumed = 3;
                    }
                } else {
                    byte b1 = bytes[index + 1];
                    if ((b1 & 0xc0) != 128) {
                        chars[length++] = '\ufffd';
                        consumed = 1;
                    } else {
                        byte b2 = bytes[index + 2];
                        if ((b2 & 0xc0) != 128) {
                            chars[length++] = '\ufffd';
                            consumed = 2;
                        } else {
                            byte b3 = bytes[index + 3];
                            if ((b3 & 0xc0) == 128) {
                                int codePoint = b0 << 18 ^ (b3 ^ 0x381f80 ^ b2 << 6 ^ b1 << 12);
                                // Values above U+10FFFF are out of Unicode range.
                                if (codePoint > 1114111) {
                                    chars[length++] = '\ufffd';
                                } else if (55296 <= codePoint && codePoint < 57344) {
                                    chars[length++] = '\ufffd';
                                } else if (codePoint >= 65536) {
                                    if (codePoint != 65533) {
                                        // Splits into a surrogate pair. For U+1F600, 0x1F600>>>10
                                        // = 125 and 125+55232 = 0xD83D; then 0x200+56320 = 0xDE00.
                                        chars[length++] = (char) ((codePoint >>> 10) + 55232);
                                        chars[length++] = (char) ((codePoint & 0x3ff) + 56320);
                                    } else {
                                        chars[length++] = '\ufffd';
                                    }
                                } else {
                                    chars[length++] = '\ufffd';
                                }
                                consumed = 4;
                            } else {
                                chars[length++] = '\ufffd';
                                consumed = 3;
                            }
                        }
                    }
                }
                index += consumed;
            } else {
                chars[length++] = '\ufffd';
                index++;
            }
        }
        // Only the filled prefix is used; the array may be longer when sequences were multi-byte.
        return StringsKt.concatToString(chars, 0, length);
    }

    /**
     * Default-argument overload: mask bit 1 sets beginIndex to 0, and bit 2 sets endIndex to the
     * array length.
     */
    public static String decodeUtf8$default(byte[] bytes, int beginIndex, int endIndex, int mask, Object marker) {
        return decodeUtf8(bytes, (mask & 1) != 0 ? 0 : beginIndex, (mask & 2) != 0 ? bytes.length : endIndex);
    }
}
