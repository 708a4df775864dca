package fenrovik;

import i9.o_2;

import java.util.List;

public abstract class SupportedPointFormats {
    /**
     * UNCOMPRESSED comes first, and every caller shares this one list instance.
     */
    public static final List<PointFormat> pointFormats = o_2.n(new PointFormat[]{PointFormat.UNCOMPRESSED, PointFormat.ANSIX962_COMPRESSED_PRIME, PointFormat.ANSIX962_COMPRESSED_CHAR2});

    public static final List<PointFormat> getPointFormats() {
        return pointFormats;
    }
}
