/*
 * Immutable font description made of a uri, a sha256 string, a fallback and a size. equals and
 * hashCode use the same four fields, so fonts equal by value hash alike.
 */
package canvas2d;

public final class Canvas2DFont {
	public final String uri;

	public final String sha256;

	public final String fallback;

	public final double size;

	public Canvas2DFont(String uri, String sha256, String fallback, double size) {
		this.uri = uri;
		this.sha256 = sha256;
		this.fallback = fallback;
		this.size = size;
	}

	public final String getFallback() {
		return fallback;
	}

	public final String getSha256() {
		return sha256;
	}

	public final double getSize() {
		return size;
	}

	public final String getUri() {
		return uri;
	}

	@Override // java.lang.Object
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Canvas2DFont)) {
			return false;
		}
		Canvas2DFont canvas2DFont = (Canvas2DFont) other;
		if (!kotlin.jvm.internal.Intrinsics.areEqual(uri, canvas2DFont.uri)) {
			return false;
		}
		// Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, matching Double.hashCode.
		return kotlin.jvm.internal.Intrinsics.areEqual(sha256, canvas2DFont.sha256) && kotlin.jvm.internal.Intrinsics.areEqual(fallback, canvas2DFont.fallback) && Double.compare(size, canvas2DFont.size) == 0;
	}

	@Override // java.lang.Object
	public int hashCode() {
		String uri = this.uri;
		int hashCode = (uri == null ? 0 : uri.hashCode()) * 31;
		return ((((hashCode + (sha256 != null ? sha256.hashCode() : 0)) * 31) + fallback.hashCode()) * 31) + Double.hashCode(size);
	}

	@Override // java.lang.Object
	public String toString() {
		return "Canvas2DFont(uri=" + uri + ", sha256=" + sha256 + ", fallback=" + fallback + ", size=" + size + ")";
	}
}
