/*
 * Immutable record of a file: its id, path, URI, lease id and byte count. The constructor rejects
 * null for the four string fields. equals, hashCode and toString cover all five fields, so two
 * records that differ only in lease id are unequal.
 */
package canvas2d;

import kotlin.jvm.internal.Intrinsics;

public final class Canvas2DManagedFile {

  public final String fileId;

  public final String path;

  public final String uri;

  public final String leaseId;

  /**
   * Size in bytes, stored as given; negative values are not rejected.
   */
  public final long bytes;

  public Canvas2DManagedFile(String fileId, String path, String uri, String leaseId, long bytes) {
    Intrinsics.checkNotNullParameter(fileId, "fileId");
    Intrinsics.checkNotNullParameter(path, "path");
    Intrinsics.checkNotNullParameter(uri, "uri");
    Intrinsics.checkNotNullParameter(leaseId, "leaseId");
    this.fileId = fileId;
    this.path = path;
    this.uri = uri;
    this.leaseId = leaseId;
    this.bytes = bytes;
  }

  public final long getBytes() {
    return this.bytes;
  }

  public final String getFileId() {
    return this.fileId;
  }

  public final String getLeaseId() {
    return this.leaseId;
  }

  public final String getPath() {
    return this.path;
  }

  public final String getUri() {
    return this.uri;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Canvas2DManagedFile)) return false;
    Canvas2DManagedFile that = (Canvas2DManagedFile) other;
    if (!Intrinsics.areEqual(this.fileId, that.fileId)) return false;
    if (!Intrinsics.areEqual(this.path, that.path)) return false;
    if (!Intrinsics.areEqual(this.uri, that.uri)) return false;
    if (!Intrinsics.areEqual(this.leaseId, that.leaseId)) return false;
    if (this.bytes != that.bytes) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The hash folds the five fields in declaration order, multiplying the running value by 31 at
    // each step; int overflow simply wraps.
    int result = Integer.hashCode(this.fileId.hashCode());
    result = result * 31 + Integer.hashCode(this.path.hashCode());
    result = result * 31 + Integer.hashCode(this.uri.hashCode());
    result = result * 31 + Integer.hashCode(this.leaseId.hashCode());
    result = result * 31 + Long.hashCode(this.bytes);
    return result;
  }

  @Override
  public String toString() {
    // Every field is printed, including path and lease id, so this text reaches wherever the
    // record is logged.
    return "Canvas2DManagedFile(fileId=" + this.fileId + ", path=" + this.path + ", uri=" + this.uri + ", leaseId=" + this.leaseId + ", bytes=" + this.bytes + ")";
  }
}
