/*
 * Holds, in final fields, one download's id, starting URI, headers for the first request and a
 * byte cap, with equals, hashCode and toString over all four.
 */
package app.filetransfer;

import java.net.URI;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadRequest {

    public final String requestId;

    public final URI uri;

    public final Map headers;

    /**
     * Upper bound on body bytes; ImageDownloader checks both the declared content length and the
     * running read total against it.
     */
    public final long maxBytes;

    public DownloadRequest(String requestId, URI uri, Map headers, long maxBytes) {
        this.requestId = requestId;
        this.uri = uri;
        this.headers = headers;
        this.maxBytes = maxBytes;
    }

    public final Map getHeaders() {
        return this.headers;
    }

    public final long getMaxBytes() {
        return this.maxBytes;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final URI getUri() {
        return this.uri;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadRequest)) {
            return false;
        }
        DownloadRequest that = (DownloadRequest) other;
        return Intrinsics.areEqual(this.requestId, that.requestId) && Intrinsics.areEqual(this.uri, that.uri) && Intrinsics.areEqual(this.headers, that.headers) && this.maxBytes == that.maxBytes;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields equals compares with the usual 31 multiplier, so equal
        // requests hash alike.
        return (((((this.requestId.hashCode() * 31) + this.uri.hashCode()) * 31) + this.headers.hashCode()) * 31) + Long.hashCode(this.maxBytes);
    }

    @Override
    public String toString() {
        // The printed label is FileTransferDownloadRequest, not this class's simple name.
        return "FileTransferDownloadRequest(requestId=" + this.requestId + ", uri=" + this.uri + ", headers=" + this.headers + ", maxBytes=" + this.maxBytes + ")";
    }
}
