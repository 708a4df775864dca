/*
 * Immutable value record that `publish` returns for a committed asset. It holds the
 * `filetransfer:` file id, the absolute path, a `file` URI, the lease id needed later for
 * `releaseLease`, and the byte size read at commit time. It also carries the caller-supplied file
 * name and MIME type.
 */
package app.filetransfer;

import java.util.Objects;

public final class ManagedFile
{
    public final String fileId;
    public final String path;
    public final String uri;
    public final String leaseId;
    /**
     * The length of the committed file at commit time; it does not follow later changes to the
     * file.
     */
    public final long size;
    public final String fileName;
    public final String mimeType;

    public ManagedFile(String fileId, String path, String uri, String leaseId, long size, String fileName, String mimeType)
    {
        this.fileId = fileId;
        this.path = path;
        this.uri = uri;
        this.leaseId = leaseId;
        this.size = size;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    public final String getFileId()
    {
        return fileId;
    }

    public final String getFileName()
    {
        return fileName;
    }

    public final String getLeaseId()
    {
        return leaseId;
    }

    public final String getMimeType()
    {
        return mimeType;
    }

    public final String getPath()
    {
        return path;
    }

    public final long getSize()
    {
        return size;
    }

    public final String getUri()
    {
        return uri;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ManagedFile)) {
            return false;
        }
        ManagedFile other = (ManagedFile) o;
        // Two instances are equal only when all seven fields match, so the same file under
        // different leases compares unequal.
        return Objects.equals(fileId, other.fileId)
                && Objects.equals(path, other.path)
                && Objects.equals(uri, other.uri)
                && Objects.equals(leaseId, other.leaseId)
                && size == other.size
                && Objects.equals(fileName, other.fileName)
                && Objects.equals(mimeType, other.mimeType);
    }

    @Override
    public int hashCode()
    {
        // Combines all seven fields with the multiplier 31, in the same order that `equals`
        // compares them.
        return (((((fileId.hashCode() * 31 + path.hashCode()) * 31 + uri.hashCode()) * 31 + leaseId.hashCode()) * 31 + Long.hashCode(size))
                * 31 + fileName.hashCode()) * 31 + mimeType.hashCode();
    }

    @Override
    public String toString()
    {
        // The printed label is `FileTransferManagedFile` rather than the class name.
        return "FileTransferManagedFile(fileId=" + fileId + ", path=" + path + ", uri=" + uri + ", leaseId=" + leaseId + ", size=" + size
                + ", fileName=" + fileName + ", mimeType=" + mimeType + ")";
    }
}
