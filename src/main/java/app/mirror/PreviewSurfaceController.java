/*
 * Keeps one preview surface attached to a stream controller while that controller is pushing.
 * Callers register a target surface and set a renderer in either order, and each call retries the
 * attach. surface records the one currently attached and target the last one registered. Detaching
 * always stops the preview before the attached surface is forgotten.
 */
package app.mirror;

import android.view.Surface;

import com.talterio.toolkit.utils.log.L;

import java.util.Objects;

import tv.huan.mobile.xiaoyou.cast.mirror.MirrorStreamController;

public final class PreviewSurfaceController {
    /**
     * surface is the surface in use now; target is the one wanted and may differ until an attach
     * succeeds.
     */
    public MirrorStreamController renderer;
    public Surface surface;
    public PreviewTarget target;

    /**
     * Value type whose equality and hash cover surface, width and height.
     */
    public static final class PreviewTarget {
        public final int height;
        public final Surface surface;
        public final int width;

        public PreviewTarget(Surface surface, int width, int height) {
            this.surface = surface;
            this.width = width;
            this.height = height;
        }

        public final int getHeight() {
            return this.height;
        }

        public final Surface getSurface() {
            return this.surface;
        }

        public final int getWidth() {
            return this.width;
        }

        @Override
        public int hashCode() {
            return (((this.surface.hashCode() * 31) + this.width) * 31) + this.height;
        }

        @Override
        public String toString() {
            return "PreviewTarget(surface=" + this.surface + ", width=" + this.width + ", height=" + this.height + ")";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PreviewTarget)) {
                return false;
            }
            PreviewTarget previewTarget = (PreviewTarget) other;
            if (!Objects.equals(this.surface, previewTarget.surface)) {
                return false;
            }
            if (this.width != previewTarget.width) {
                return false;
            }
            return this.height == previewTarget.height;
        }
    }

    public final void attachIfPushing(boolean force) {
        MirrorStreamController renderer = this.renderer;
        if (renderer == null) {
            return;
        }
        PreviewTarget previewTarget = this.target;
        if (previewTarget == null) {
            return;
        }
        Integer stateCode = renderer.getStreamStateCode();
        // Attaches only while the controller's state code equals the PUSHING ordinal and the
        // target surface is still valid.
        if (stateCode == null || PlayState.PUSHING.ordinal() != stateCode.intValue() || !previewTarget.getSurface().isValid()) {
            return;
        }
        // An unforced call with the same surface already attached does nothing.
        if (force || !Objects.equals(this.surface, previewTarget.getSurface())) {
            // The old preview is stopped before the new one starts, so at most one is active.
            detachSurface();
            renderer.startPreview(previewTarget.getSurface(), previewTarget.getWidth(), previewTarget.getHeight());
            this.surface = previewTarget.getSurface();
        }
    }

    /**
     * Default-argument helper: when bit 0 of mask is set, force becomes false.
     */
    public static /* synthetic */ void attachIfPushing$default(PreviewSurfaceController previewSurfaceController, boolean force, int mask, Object obj) {
        if ((mask & 1) != 0) {
            force = false;
        }
        previewSurfaceController.attachIfPushing(force);
    }

    public final void setRenderer(MirrorStreamController renderer) {
        // The same controller only retries the attach; a new one first stops the preview on the
        // old controller.
        if (this.renderer == renderer) {
            attachIfPushing$default(this, false, 1, null);
            return;
        }
        detachSurface();
        this.renderer = renderer;
        attachIfPushing$default(this, false, 1, null);
    }

    public final void clear() {
        L.logD("clear");
        detachSurface();
        this.target = null;
        this.renderer = null;
    }

    public final void detachSurface() {
        MirrorStreamController mirrorStreamController = this.renderer;
        // Nothing is stopped unless a controller exists and a surface is attached.
        if (mirrorStreamController == null || this.surface == null) {
            return;
        }
        mirrorStreamController.stopPreview();
        this.surface = null;
    }

    public final void registerSurface(Surface surface, int width, int height) {
        L.logD("registerSurface width=" + width + " height=" + height + " surface=" + surface);
        this.target = new PreviewTarget(surface, width, height);
        // Re-registering the attached surface forces a restart, so new width and height take
        // effect.
        attachIfPushing(Objects.equals(this.surface, surface));
    }

    public final void unregisterSurface(Surface surface) {
        PreviewTarget previewTarget = this.target;
        // A surface other than the current target is ignored.
        if (!Objects.equals(previewTarget == null ? null : previewTarget.getSurface(), surface)) {
            return;
        }
        L.logD("unregisterSurface surface=" + surface);
        detachSurface();
        this.target = null;
    }
}
