/*
 * Immutable image node holding an id, a stacking index, a visibility flag, a frame rectangle, a
 * source type and source, a fit mode, a clip, a transform and an interactive flag. It overrides
 * the superclass's id, z-index and visibility accessors to return its own fields. Equality,
 * hashing and the string form cover all ten fields.
 */
package canvas2d;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

public final class Canvas2DImageNode extends Canvas2DFontFace {
    @NotNull
    public final String id;
    public final int zIndex;
    public final boolean visible;
    @NotNull
    public final Canvas2DRect frame;
    @NotNull
    public final SourceType sourceType;
    @NotNull
    public final Canvas2DImageSource source;
    @NotNull
    public final FitMode fit;
    @NotNull
    public final Canvas2DRectClip clip;
    @NotNull
    public final ImageTransform transform;
    public final boolean interactive;

    public Canvas2DImageNode(
            @NotNull String id,
            int zIndex,
            boolean visible,
            @NotNull Canvas2DRect frame,
            @NotNull SourceType sourceType,
            @NotNull Canvas2DImageSource source,
            @NotNull FitMode fit,
            @NotNull Canvas2DRectClip clip,
            @NotNull ImageTransform transform,
            boolean interactive
    ) {
        // The superclass constructor runs with null before any argument is checked, so a null id
        // or frame is only rejected after the superclass part has been built.
        super(null);
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(sourceType, "sourceType");
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(fit, "fit");
        Intrinsics.checkNotNullParameter(clip, "clip");
        Intrinsics.checkNotNullParameter(transform, "transform");
        this.id = id;
        // zIndex is an unchecked int, so negative values, or values shared with other nodes, are
        // accepted here. Any ordering among nodes is left to whoever reads getZIndex.
        this.zIndex = zIndex;
        this.visible = visible;
        this.frame = frame;
        this.sourceType = sourceType;
        this.source = source;
        this.fit = fit;
        this.clip = clip;
        this.transform = transform;
        this.interactive = interactive;
    }

    @Override
    @NotNull
    public String getId() {
        return this.id;
    }

    @Override
    public int getZIndex() {
        return this.zIndex;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Returns the stored frame object itself rather than a copy. If that rectangle type is
     * mutable, a caller's change to it alters this node's equality and hash.
     */
    @NotNull
    public Canvas2DRect getFrame() {
        return this.frame;
    }

    @NotNull
    public final SourceType getSourceType() {
        return this.sourceType;
    }

    @NotNull
    public final Canvas2DImageSource getSource() {
        return this.source;
    }

    @NotNull
    public final FitMode getFit() {
        return this.fit;
    }

    @NotNull
    public final ImageTransform getTransform() {
        return this.transform;
    }

    public final boolean getInteractive() {
        return this.interactive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Canvas2DImageNode)) {
            return false;
        }
        Canvas2DImageNode other = (Canvas2DImageNode) o;
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (this.zIndex != other.zIndex) {
            return false;
        }
        if (this.visible != other.visible) {
            return false;
        }
        if (!Intrinsics.areEqual(this.frame, other.frame)) {
            return false;
        }
        // The source type and fit mode are compared by identity with !=, so equality holds only
        // when both nodes hold the very same instances.
        if (this.sourceType != other.sourceType) {
            return false;
        }
        if (!Intrinsics.areEqual(this.source, other.source)) {
            return false;
        }
        if (this.fit != other.fit) {
            return false;
        }
        if (!Intrinsics.areEqual(this.clip, other.clip)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.transform, other.transform)) {
            return false;
        }
        // Two nodes that differ only in this flag are unequal, just as nodes differing only in
        // visibility are.
        return this.interactive == other.interactive;
    }

    @Override
    public int hashCode() {
        // Combines all ten fields with the multiply-by-31 scheme in equals order, hashing booleans
        // with Boolean.hashCode (1231 for true, 1237 for false). Toggling visibility alone
        // therefore changes the hash.
        return ((((((((this.id.hashCode() * 31 + this.zIndex) * 31 + Boolean.hashCode(this.visible)) * 31
                + this.frame.hashCode()) * 31 + this.sourceType.hashCode()) * 31 + this.source.hashCode()) * 31
                + this.fit.hashCode()) * 31 + this.clip.hashCode()) * 31 + this.transform.hashCode()) * 31
                + Boolean.hashCode(this.interactive);
    }

    @Override
    public String toString() {
        return "Canvas2DImageNode(id=" + this.id + ", zIndex=" + this.zIndex + ", visible=" + this.visible
                + ", frame=" + this.frame + ", sourceType=" + this.sourceType + ", source=" + this.source + ", fit="
                + this.fit + ", clip=" + this.clip + ", transform=" + this.transform + ", interactive="
                + this.interactive + ")";
    }
}
