/*
 * Immutable record of a canvas document: a schema number, an id, a revision, a logical size, an
 * optional background colour and a raw node list. It offers equality, hashing and a string form
 * over all six fields, so two documents match only when every field agrees, including the revision
 * and the order of the nodes.
 */
package canvas2d;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Canvas2DDocument {
    public final int schemaVersion;
    @NotNull
    public final String documentId;
    public final long revision;
    @NotNull
    public final Canvas2DSize logicalSize;
    @Nullable
    public final String backgroundColor;
    @NotNull
    public final List nodes;

    /**
     * Kotlin's parameter checks reject a null id, size or node list before any field is set. The
     * background colour is the only reference allowed to be null.
     */
    public Canvas2DDocument(int schemaVersion, @NotNull String documentId, long revision, @NotNull Canvas2DSize logicalSize, @Nullable String backgroundColor, @NotNull List nodes) {
        Intrinsics.checkNotNullParameter(documentId, "documentId");
        Intrinsics.checkNotNullParameter(logicalSize, "logicalSize");
        Intrinsics.checkNotNullParameter(nodes, "nodes");
        this.schemaVersion = schemaVersion;
        this.documentId = documentId;
        this.revision = revision;
        this.logicalSize = logicalSize;
        this.backgroundColor = backgroundColor;
        this.nodes = nodes;
    }

    @NotNull
    public final String getDocumentId() {
        return this.documentId;
    }

    public final long getRevision() {
        return this.revision;
    }

    @NotNull
    public final Canvas2DSize getLogicalSize() {
        return this.logicalSize;
    }

    @Nullable
    public final String getBackgroundColor() {
        return this.backgroundColor;
    }

    @NotNull
    public final List getNodes() {
        return this.nodes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Canvas2DDocument)) {
            return false;
        }
        Canvas2DDocument other = (Canvas2DDocument) o;
        if (this.schemaVersion != other.schemaVersion) {
            return false;
        }
        if (!Intrinsics.areEqual(this.documentId, other.documentId)) {
            return false;
        }
        if (this.revision != other.revision) {
            return false;
        }
        if (!Intrinsics.areEqual(this.logicalSize, other.logicalSize)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.backgroundColor, other.backgroundColor)) {
            return false;
        }
        // Node lists compare through List.equals, which is order-sensitive, so the same nodes in a
        // different order make two documents unequal.
        if (!Intrinsics.areEqual(this.nodes, other.nodes)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = (((this.schemaVersion * 31 + this.documentId.hashCode()) * 31 + Long.hashCode(this.revision)) * 31
                + this.logicalSize.hashCode()) * 31;
        String backgroundColor = this.backgroundColor;
        // A null background colour contributes 0 to the hash, which keeps hashing consistent with
        // equals, where two null colours count as equal.
        return (result + (backgroundColor == null ? 0 : backgroundColor.hashCode())) * 31 + this.nodes.hashCode();
    }

    @Override
    public String toString() {
        return "Canvas2DDocument(schemaVersion=" + this.schemaVersion + ", documentId=" + this.documentId
                + ", revision=" + this.revision + ", logicalSize=" + this.logicalSize + ", backgroundColor="
                + this.backgroundColor + ", nodes=" + this.nodes + ")";
    }
}
