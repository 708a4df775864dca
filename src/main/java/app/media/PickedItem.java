/*
 * Immutable record of one picked media item. Its five String fields are null-checked at
 * construction, while the numeric fields accept any value. equals and hashCode cover all nine
 * fields, so two items are equal only when every field matches.
 */
package app.media;

import kotlin.jvm.internal.Intrinsics;

/**
 * One picked media item: its type, file path, thumbnail path, name, size, pixel width and
 * height, duration in milliseconds and MIME type.
 */
public final class PickedItem {
    public final String type;

    public final String path;

    public final String thumbPath;

    public final String name;

    public final long size;

    public final int width;

    public final int height;

    public final long durationMs;

    public final String mimeType;

    public PickedItem(String type, String path, String thumbPath, String name, long size,
                      int width, int height, long durationMs, String mimeType) {
        // Only the String arguments are checked. A null one fails here, naming the parameter,
        // before any field is assigned.
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(thumbPath, "thumbPath");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(mimeType, "mimeType");
        this.type = type;
        this.path = path;
        this.thumbPath = thumbPath;
        this.name = name;
        this.size = size;
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;
        this.mimeType = mimeType;
    }

    /**
     * Each getter returns the same value as its public final field, which callers may also read
     * directly.
     */
    public final String getType() {
        return type;
    }

    public final String getPath() {
        return path;
    }

    public final String getThumbPath() {
        return thumbPath;
    }

    public final String getName() {
        return name;
    }

    public final long getSize() {
        return size;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final long getDurationMs() {
        return durationMs;
    }

    public final String getMimeType() {
        return mimeType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PickedItem)) return false;
        PickedItem o = (PickedItem) other;
        // areEqual tolerates null, but instances from this constructor never hold null strings, so
        // each check acts as String.equals.
        if (!Intrinsics.areEqual(type, o.type)) return false;
        if (!Intrinsics.areEqual(path, o.path)) return false;
        if (!Intrinsics.areEqual(thumbPath, o.thumbPath)) return false;
        if (!Intrinsics.areEqual(name, o.name)) return false;
        // The numeric fields compare by exact value, including both long fields.
        if (size != o.size) return false;
        if (width != o.width) return false;
        if (height != o.height) return false;
        if (durationMs != o.durationMs) return false;
        if (!Intrinsics.areEqual(mimeType, o.mimeType)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Fields are combined in declaration order with multiplier 31, matching equals field for
        // field. The long fields go through Long.hashCode, which folds their high and low 32 bits
        // together.
        int hash = type.hashCode();
        hash = hash * 31 + path.hashCode();
        hash = hash * 31 + thumbPath.hashCode();
        hash = hash * 31 + name.hashCode();
        hash = hash * 31 + Long.hashCode(size);
        hash = hash * 31 + width;
        hash = hash * 31 + height;
        hash = hash * 31 + Long.hashCode(durationMs);
        hash = hash * 31 + mimeType.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return "PickedItem(type=" + type + ", path=" + path + ", thumbPath=" + thumbPath +
                ", name=" + name + ", size=" + size + ", width=" + width + ", height=" + height +
                ", durationMs=" + durationMs + ", mimeType=" + mimeType + ")";
    }
}
