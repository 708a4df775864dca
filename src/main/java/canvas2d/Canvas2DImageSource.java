/*
 * Immutable value describing one image source: a required location, an optional SHA-256 digest and
 * an optional preview location, compared and hashed over all three.
 */
package canvas2d;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Canvas2DImageSource {

    public final String uri;

    public final String sha256;

    public final String previewUri;

    /**
     * Only uri is checked for null here, and a null uri throws before any field is set; sha256 and
     * previewUri may be null.
     */
    public Canvas2DImageSource(String uri, String sha256, String previewUri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        this.uri = uri;
        this.sha256 = sha256;
        this.previewUri = previewUri;
    }

    /**
     * Bit 4 of mask marks previewUri as omitted, so null is stored instead of the passed value;
     * sha256 has no such default and is always taken as given.
     */
    public Canvas2DImageSource(String uri, String sha256, String previewUri, int mask, DefaultConstructorMarker marker) {
        this(uri, sha256, (mask & 4) != 0 ? null : previewUri);
    }

    public final String getUri() {
        return this.uri;
    }

    public final String getSha256() {
        return this.sha256;
    }

    public final String getPreviewUri() {
        return this.previewUri;
    }

    @Override
    public String toString() {
        return "Canvas2DImageSource(uri=" + this.uri + ", sha256=" + this.sha256 + ", previewUri=" + this.previewUri + ")";
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination with null fields counted as 0, which matches
        // equals comparing the same three fields.
        int iHashCode = ((this.uri.hashCode() * 31) + (this.sha256 == null ? 0 : this.sha256.hashCode())) * 31;
        String str = this.previewUri;
        return iHashCode + (str != null ? str.hashCode() : 0);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Canvas2DImageSource)) {
            return false;
        }
        Canvas2DImageSource canvas2DImageSource = (Canvas2DImageSource) other;
        return Intrinsics.areEqual(this.uri, canvas2DImageSource.uri) && Intrinsics.areEqual(this.sha256, canvas2DImageSource.sha256) && Intrinsics.areEqual(this.previewUri, canvas2DImageSource.previewUri);
    }
}
