/*
 * Holds a fixed, ordered list of elliptic-curve point formats, uncompressed first and then the two
 * ANSI X9.62 compressed forms, shared by the field and its getter.
 */
package fenrovik;

import io.ktor.network.tls.extensions.PointFormat;

import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class SupportedPointFormats {
    public static final List<PointFormat> pointFormats = CollectionsKt.listOf(new PointFormat[]{PointFormat.UNCOMPRESSED, PointFormat.ANSIX962_COMPRESSED_PRIME, PointFormat.ANSIX962_COMPRESSED_CHAR2});

    public static final List<PointFormat> getPointFormats() {
        return pointFormats;
    }
}
