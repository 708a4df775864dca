/*
 * Decodes a bit sequence into text using three character sets: digit pairs, an alphanumeric set
 * and a punctuation set, switched by zero-bit latch patterns. decode repeatedly calls
 * decodeSegment, which clears the shared buffer, seeds it with any carried-over digit, positions
 * cursor and runs decodeChunk. decodeChunk dispatches on the cursor's mode to decodeNumericMode,
 * decodeAlphaMode or decodePunctuationMode. Each mode method decodes characters while its guard
 * predicate holds, then either latches to another mode or stops. All bit reads go through
 * readBitsFrom, most significant bit first.
 */
package decoder;

import bits.BitSource;
import errors.DecodeException;
import errors.FormatDecodeException;

public final class DataDecoder {
    /**
     * cursor holds the bit position and mode, and buffer holds the current segment's text; the
     * mode methods share both and decodeSegment resets them, so one instance decodes one segment
     * at a time.
     */
    public final BitCursor cursor = new BitCursor();
    public final StringBuilder buffer = new StringBuilder();
    public final BitSource bits;

    public DataDecoder(BitSource bits) {
        this.bits = bits;
    }

    /**
     * 以指定起始位置读取固定位数的整型值。
     */
    public static int readBitsFrom(BitSource bits, int start, int bitCount) {
        // Reads bits most significant first: bits 1,0,1 give 4 + 1 = 5. Callers here read 4 to 8
        // bits, well within an int.
        int result = 0;
        for (int index = 0; index < bitCount; index++) {
            if (bits.get(start + index)) {
                result |= 1 << (bitCount - index - 1);
            }
        }
        return result;
    }

    /**
     * 从指定位置开始解码，并把解码结果写入指定缓冲区。
     */
    public String decode(StringBuilder buffer, int initialPos) throws FormatDecodeException, DecodeException {
        DecodeStep info = null;
        int nextStart = initialPos;
        while (true) {
            // A digit left over by the previous segment becomes the next segment's starting text,
            // e.g. remaining value 7 becomes "7".
            info = decodeSegment(nextStart, info != null && info.hasRemainingValue() ? String.valueOf(info.getRemainingValue()) : null);
            String text = ByteTextConverter.convert(info.getText());
            if (text != null) {
                // Text goes into the caller's buffer parameter, not the field of the same name
                // that decodeSegment reuses; a null conversion result appends nothing.
                buffer.append(text);
            }
            // The loop ends when a segment does not advance the position, and that last segment's
            // text has already been appended.
            if (nextStart == info.getNextPosition()) {
                break;
            }
            nextStart = info.getNextPosition();
        }
        return buffer.toString();
    }

    /**
     * 解码 5/6 位字母数字字符。
     */
    public final CharStep decodeAlpha(int start) {
        // 5-bit values 5-14 map to '0'-'9' (5 gives '0') and 15 maps to '$'; otherwise the same
        // position is reread as 6 bits.
        int directValue = readBits(start, 5);
        if (directValue == 15) {
            return new CharStep(start + 5, '$');
        }
        if (directValue >= 5 && directValue < 15) {
            return new CharStep(start + 5, (char) ('0' + directValue - 5));
        }
        int codedValue = readBits(start, 6);
        // Adding 33 maps 32 to 'A' and 57 to 'Z'. 58-62 are punctuation, and other values throw,
        // which isNumericLatch rules out by accepting only these ranges.
        if (codedValue >= 32 && codedValue < 58) {
            return new CharStep(start + 6, (char) (codedValue + 33));
        }
        switch (codedValue) {
            case 58:
                return new CharStep(start + 6, '*');
            case 59:
                return new CharStep(start + 6, ',');
            case 60:
                return new CharStep(start + 6, '-');
            case 61:
                return new CharStep(start + 6, '.');
            case 62:
                return new CharStep(start + 6, '/');
            default:
                throw new IllegalStateException("Decoding invalid alphanumeric value: " + codedValue);
        }
    }

    /**
     * 从指定位置解码一个文本段。
     */
    public DecodeStep decodeSegment(int start, String result) throws FormatDecodeException {
        int startPos = start;
        buffer.setLength(0);
        if (result != null) {
            buffer.append(result);
        }
        cursor.setPosition(startPos);
        DecodeStep originalInfo = decodeChunk();
        if (originalInfo == null || !originalInfo.hasRemainingValue()) {
            return new DecodeStep(cursor.getPosition(), buffer.toString());
        }
        return new DecodeStep(cursor.getPosition(), buffer.toString(), originalInfo.getRemainingValue());
    }

    /**
     * 解码一个标点字符。
     */
    public final CharStep decodePunctuation(int start) throws FormatDecodeException {
        int end = start;
        // Same 5-bit digits and '$' as decodeAlpha. Then 7-bit values 64-89 map to 'A'-'Z' (plus
        // 1) and 90-115 map to 'a'-'z' (plus 7).
        int byteCur = readBits(end, 5);
        if (byteCur == 15) {
            return new CharStep(end + 5, '$');
        }
        if (byteCur >= 5 && byteCur < 15) {
            return new CharStep(end + 5, (char) ('0' + byteCur - 5));
        }
        int byteCur2 = readBits(end, 7);
        if (byteCur2 >= 64 && byteCur2 < 90) {
            return new CharStep(end + 7, (char) (byteCur2 + 1));
        }
        if (byteCur2 >= 90 && byteCur2 < 116) {
            return new CharStep(end + 7, (char) (byteCur2 + 7));
        }
        // 8-bit values 232-252 select from the punctuation table; anything else raises
        // FormatDecodeException, and isPunctuationLatch's ranges exclude such values.
        int byteCur3 = readBits(end, 8);
        switch (byteCur3) {
            case 232:
                return new CharStep(end + 8, '!');
            case 233:
                return new CharStep(end + 8, '"');
            case 234:
                return new CharStep(end + 8, '%');
            case 235:
                return new CharStep(end + 8, '&');
            case 236:
                return new CharStep(end + 8, '\'');
            case 237:
                return new CharStep(end + 8, '(');
            case 238:
                return new CharStep(end + 8, ')');
            case 239:
                return new CharStep(end + 8, '*');
            case 240:
                return new CharStep(end + 8, '+');
            case 241:
                return new CharStep(end + 8, ',');
            case 242:
                return new CharStep(end + 8, '-');
            case 243:
                return new CharStep(end + 8, '.');
            case 244:
                return new CharStep(end + 8, '/');
            case 245:
                return new CharStep(end + 8, ':');
            case 246:
                return new CharStep(end + 8, ';');
            case 247:
                return new CharStep(end + 8, '<');
            case 248:
                return new CharStep(end + 8, '=');
            case 249:
                return new CharStep(end + 8, '>');
            case 250:
                return new CharStep(end + 8, '?');
            case 251:
                return new CharStep(end + 8, '_');
            case 252:
                return new CharStep(end + 8, ' ');
            default:
                throw FormatDecodeException.getInstance();
        }
    }

    /**
     * 从当前位置读取一组 7 位值，并拆成两个 10 进制数字。
     */
    public final NumericStep readNumericPair(int start) throws FormatDecodeException {
        int end = start;
        // With fewer than 7 bits left, 4 bits encode a single digit plus 1, or 0 for none, and 10
        // fills each empty slot; e.g. 0b0100 gives digit 3 and 10. The position then jumps to the
        // end of the data.
        if (end + 7 > bits.getSize()) {
            int lastValue = readBits(end, 4);
            if (lastValue == 0) {
                return new NumericStep(bits.getSize(), 10, 10);
            }
            return new NumericStep(bits.getSize(), --lastValue, 10);
        }
        // Two digits are packed as 11*first + second + 8, with 10 allowed in either slot: 31 - 8 =
        // 23 gives 2 and 1. hasNextChar guarantees the 7-bit value is at least 8.
        int nextValue = readBits(end, 7) - 8;
        return new NumericStep(end + 7, nextValue / 11, nextValue % 11);
    }

    /**
     * 读取固定位数的整型值。
     */
    public int readBits(int start, int bitCount) {
        return readBitsFrom(bits, start, bitCount);
    }

    /**
     * 判断从当前位置起是否为切换到数字模式的标记。
     */
    public final boolean isTerminator(int start) {
        int position = start;
        // True only for three zero bits that all fit in the data.
        if (position + 3 > bits.getSize()) {
            return false;
        }
        for (int i = position; i < position + 3; i++) {
            if (bits.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断从当前位置起是否为字母数字模式与标点模式之间的切换标记。
     */
    public final boolean isAlphaLatch(int i) {
        // Matches 00100, but only the bits that exist are checked, so one or two trailing zero
        // bits also return true; the mode methods then move to the end of the data.
        if (i + 1 > bits.getSize()) {
            return false;
        }
        for (int j = 0; j < 5 && j + i < bits.getSize(); j++) {
            if (j == 2) {
                if (!bits.get(i + 2)) {
                    return false;
                }
            } else if (bits.get(i + j)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断从当前位置起是否为从数字模式切换到字母数字模式的标记。
     */
    public final boolean isPadding(int i) {
        // Needs at least one bit; true when the up to four remaining bits starting here are all
        // zero.
        if (i + 1 > bits.getSize()) {
            return false;
        }
        for (int j = 0; j < 4 && j + i < bits.getSize(); j++) {
            if (bits.get(i + j)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断从当前位置起是否还能解码一个字母数字字符。
     */
    public final boolean isNumericLatch(int initialPos) {
        if (initialPos + 5 > bits.getSize()) {
            return false;
        }
        // Accepts exactly the inputs decodeAlpha handles: 5-bit 5-15, or 6-bit 16-62, which at
        // this point can only be 32-62.
        int accumValue = readBits(initialPos, 5);
        if (accumValue >= 5 && accumValue < 16) {
            return true;
        }
        if (initialPos + 6 > bits.getSize()) {
            return false;
        }
        int accumValue2 = readBits(initialPos, 6);
        return accumValue2 >= 16 && accumValue2 < 63;
    }

    /**
     * 判断从当前位置起是否还能解码一个标点字符。
     */
    public final boolean isPunctuationLatch(int initialPos) {
        if (initialPos + 5 > bits.getSize()) {
            return false;
        }
        // The ranges mirror decodePunctuation: 5-bit 5-15, 7-bit 64-115, 8-bit 232-252, each read
        // only if that many bits remain.
        int accumValue = readBits(initialPos, 5);
        if (accumValue >= 5 && accumValue < 16) {
            return true;
        }
        if (initialPos + 7 > bits.getSize()) {
            return false;
        }
        int accumValue2 = readBits(initialPos, 7);
        if (accumValue2 >= 64 && accumValue2 < 116) {
            return true;
        }
        if (initialPos + 8 > bits.getSize()) {
            return false;
        }
        int accumValue3 = readBits(initialPos, 8);
        return accumValue3 >= 232 && accumValue3 < 253;
    }

    /**
     * 判断当前位置是否还存在可解码的数字对。
     */
    public final boolean hasNextChar(int i) {
        // With under 7 bits left, a 4-bit tail pair is possible if 4 bits remain. Otherwise a pair
        // exists unless the first four bits are zero, i.e. unless the 7-bit value is below 8.
        if (i + 7 > bits.getSize()) {
            return i + 4 <= bits.getSize();
        }
        for (int j = i; j < i + 3; j++) {
            if (bits.get(j)) {
                return true;
            }
        }
        return bits.get(i + 3);
    }

    /**
     * 解码一段字母数字内容，并在需要时切换到其他模式。
     */
    public final StepResult decodeAlphaMode() {
        while (isNumericLatch(cursor.getPosition())) {
            CharStep e = decodeAlpha(cursor.getPosition());
            cursor.setPosition(e.getNextPosition());
            if (e.isFieldEnd()) {
                DecodeStep decodeStep = new DecodeStep(cursor.getPosition(), buffer.toString());
                return new StepResult(decodeStep, true);
            }
            buffer.append(e.getValue());
        }
        // After the last character, 000 latches to numeric and 00100 latches to punctuation. With
        // neither, the mode is unchanged and a later pass makes no progress.
        if (isTerminator(cursor.getPosition())) {
            cursor.advance(3);
            cursor.setNumericMode();
        } else if (isAlphaLatch(cursor.getPosition())) {
            // A latch near the end of the data moves the cursor to the size rather than past it.
            if (cursor.getPosition() + 5 < bits.getSize()) {
                cursor.advance(5);
            } else {
                cursor.setPosition(bits.getSize());
            }
            cursor.setPunctuationMode();
        }
        return new StepResult(false);
    }

    /**
     * 按照当前模式分派到对应的解码过程，直到产出一段可用结果。
     */
    public final DecodeStep decodeChunk() throws FormatDecodeException {
        boolean last;
        StepResult res;
        do {
            int old = cursor.getPosition();
            if (cursor.isAlphaMode()) {
                res = decodeAlphaMode();
                last = res.isFinished();
            } else if (cursor.isPunctuationMode()) {
                res = decodePunctuationMode();
                last = res.isFinished();
            } else {
                res = decodeNumericMode();
                last = res.isFinished();
            }
            // Stops when a pass neither moves the cursor nor finishes, so bits that no mode
            // accepts cannot cause an endless loop. decodeSegment accepts a null step from here.
            if (old == cursor.getPosition() && !last) {
                break;
            }
        } while (!last);
        return res.getStep();
    }

    /**
     * 解码一段标点内容，并在需要时切换到其他模式。
     */
    public final StepResult decodePunctuationMode() throws FormatDecodeException {
        while (isPunctuationLatch(cursor.getPosition())) {
            CharStep e = decodePunctuation(cursor.getPosition());
            cursor.setPosition(e.getNextPosition());
            if (e.isFieldEnd()) {
                DecodeStep decodeStep = new DecodeStep(cursor.getPosition(), buffer.toString());
                return new StepResult(decodeStep, true);
            }
            buffer.append(e.getValue());
        }
        // Mirrors decodeAlphaMode, except that 00100 latches back to alphanumeric.
        if (isTerminator(cursor.getPosition())) {
            cursor.advance(3);
            cursor.setNumericMode();
        } else if (isAlphaLatch(cursor.getPosition())) {
            if (cursor.getPosition() + 5 < bits.getSize()) {
                cursor.advance(5);
            } else {
                cursor.setPosition(bits.getSize());
            }
            cursor.setAlphaMode();
        }
        return new StepResult(false);
    }

    /**
     * 解码一段数字内容，并在需要时切换到其他模式。
     */
    public final StepResult decodeNumericMode() throws FormatDecodeException {
        while (hasNextChar(cursor.getPosition())) {
            NumericStep s = readNumericPair(cursor.getPosition());
            cursor.setPosition(s.getNextPosition());
            // When isFirstDigitEnd holds, the segment ends and the second digit is carried to the
            // next segment unless isSecondDigitEnd also holds. When only the second slot ends, the
            // first digit is appended first.
            if (s.isFirstDigitEnd()) {
                DecodeStep decodeStep = s.isSecondDigitEnd()
                        ? new DecodeStep(cursor.getPosition(), buffer.toString())
                        : new DecodeStep(cursor.getPosition(), buffer.toString(), s.getSecondDigit());
                return new StepResult(decodeStep, true);
            }
            buffer.append(s.getFirstDigit());
            if (s.isSecondDigitEnd()) {
                DecodeStep decodeStep = new DecodeStep(cursor.getPosition(), buffer.toString());
                return new StepResult(decodeStep, true);
            }
            buffer.append(s.getSecondDigit());
        }
        // Four zero bits after the pairs switch to alphanumeric and are skipped.
        if (isPadding(cursor.getPosition())) {
            cursor.setAlphaMode();
            cursor.advance(4);
        }
        return new StepResult(false);

    }
}
