/*
 * Shows a 16:9 preview surface and hands it to the shared ProjectionManager as a render target.
 * The TextureView callbacks and the attach and detach hooks all go through registerSurface and
 * unregisterSurface, which share the single surface field. The Surface is created on first
 * registration, reused on size changes and released on unregister. An ActiveStateNotifier
 * listener, added on attach and removed on detach, forces a relayout so onMeasure can switch
 * between the 16:9 height and the height the parent offers.
 */
package tv.huan.mobile.xiaoyou.cast.ui.view;

import app.mirror.ActiveStateNotifier;
import app.mirror.ProjectionManager;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.talterio.toolkit.utils.log.L;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class StreamPreview extends TextureView implements TextureView.SurfaceTextureListener {
    public static final Companion Companion = new Companion();
    /**
     * Owned by this view: non-null only between a successful registerSurface and the next
     * unregisterSurface.
     */
    public Surface surface;
    /**
     * The state value is ignored; any change only triggers a relayout.
     */
    public final Function1 loginStateListener = state -> loginStateListener$lambda$0(this, (Boolean) state);

    public StreamPreview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setSurfaceTextureListener(this);
        setLayoutParams(new FrameLayout.LayoutParams(-1, -2, 17));
    }

    public static final Unit loginStateListener$lambda$0(StreamPreview streamPreview, boolean active) {
        // Posted, so the relayout runs later on the view's UI queue, where onMeasure re-reads
        // isActive.
        streamPreview.post(() -> streamPreview.requestLayout());
        return Unit.INSTANCE;
    }

    public final void registerSurface(SurfaceTexture surfaceTexture, int width, int height) {
        // A null texture or a zero or negative size returns without creating or registering
        // anything.
        if (surfaceTexture == null || width <= 0 || height <= 0) {
            return;
        }
        Surface existingSurface = this.surface;
        Surface surface = existingSurface;
        // A size change comes through here again and re-registers the same Surface with the new
        // dimensions instead of creating a second one.
        if (existingSurface == null) {
            Surface createdSurface = new Surface(surfaceTexture);
            this.surface = createdSurface;
            surface = createdSurface;
        }
        L.logD("StreamPreview register width=" + width + " height=" + height);
        ProjectionManager.Companion.getInstance().registerPreview(surface, width, height);
    }

    public final void unregisterSurface() {
        Surface surface = this.surface;
        if (surface == null) {
            return;
        }
        L.logD("StreamPreview unregister");
        ProjectionManager.Companion.getInstance().unregisterPreview(surface);
        // Released after unregistering; clearing the field lets the next available texture get a
        // new Surface.
        surface.release();
        this.surface = null;
    }

    @Override // android.view.View
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ActiveStateNotifier.INSTANCE.addListener(this.loginStateListener);
        if (getSurfaceTextureListener() != this) {
            setSurfaceTextureListener(this);
        }
        // If the texture is already available when the view is attached, registration happens here
        // rather than waiting for onSurfaceTextureAvailable.
        if (isAvailable()) {
            registerSurface(getSurfaceTexture(), getWidth(), getHeight());
        }
    }

    @Override // android.view.View
    public void onDetachedFromWindow() {
        ActiveStateNotifier.INSTANCE.removeListener(this.loginStateListener);
        unregisterSurface();
        super.onDetachedFromWindow();
    }

    @Override // android.view.View
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        if (width <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Default 16:9 height with integer division, e.g. width 1080 gives 1080*9/16 = 607.
        int height = width * 9 / 16;
        // While the notifier reports active, a positive height from the parent replaces the 16:9
        // height; a size of 0 keeps it.
        if (ActiveStateNotifier.INSTANCE.isActive() && View.MeasureSpec.getSize(heightMeasureSpec) > 0) {
            height = View.MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        registerSurface(surface, width, height);
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        unregisterSurface();
        // Returning true leaves the release of the SurfaceTexture to the TextureView, after the
        // Surface wrapper was freed above.
        return true;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        registerSurface(surface, width, height);
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public static final class Companion {
        public Companion() {}
    }
}
