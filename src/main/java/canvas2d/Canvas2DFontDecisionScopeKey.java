/*
 * Immutable key pairing a non-null document id with a revision number. Equality and hashing cover
 * both fields, so two keys for the same document but different revisions are distinct.
 */
package canvas2d;

import kotlin.jvm.internal.Intrinsics;

/**
 * フォント判断 scope のキー。document と revision の組で識別する。
 */
public final class Canvas2DFontDecisionScopeKey {

  public final String documentId;

  public final long revision;

  public Canvas2DFontDecisionScopeKey(String documentId, long revision) {
    Intrinsics.checkNotNullParameter(documentId, "documentId");
    this.documentId = documentId;
    this.revision = revision;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Canvas2DFontDecisionScopeKey)) return false;
    Canvas2DFontDecisionScopeKey that = (Canvas2DFontDecisionScopeKey) other;
    if (!Intrinsics.areEqual(this.documentId, that.documentId)) return false;
    if (this.revision != that.revision) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The hash combines the id hash with the revision hash using the multiply-by-31 step, which
    // keeps it consistent with equals for use as a map key.
    int result = Integer.hashCode(this.documentId.hashCode());
    result = result * 31 + Long.hashCode(this.revision);
    return result;
  }

  @Override
  public String toString() {
    return "Canvas2DFontDecisionScopeKey(documentId=" + this.documentId + ", revision=" + this.revision + ")";
  }
}
