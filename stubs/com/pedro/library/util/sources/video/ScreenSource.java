// Stand-in for RootEncoder (com.pedro, not served by any registry): the screen as picture source,
// through a MediaProjection. It keeps the capture size the stream asks for and follows the
// projection's callbacks while it runs; the stand-in encoder (StreamBase) makes the frames, as no
// display is captured under the JVM.
package com.pedro.library.util.sources.video;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

public class ScreenSource extends VideoSource {
    private final MediaProjection mediaProjection;
    private final MediaProjection.Callback projectionCallback;
    private final VirtualDisplay.Callback displayCallback;

    public ScreenSource(Context context, MediaProjection mediaProjection,
            MediaProjection.Callback projectionCallback, VirtualDisplay.Callback displayCallback) {
        this.mediaProjection = mediaProjection;
        this.projectionCallback = projectionCallback;
        this.displayCallback = displayCallback;
    }

    public ScreenSource(Context context, MediaProjection mediaProjection, MediaProjection.Callback projectionCallback) {
        this(context, mediaProjection, projectionCallback, null);
    }

    /** The capture size, as the virtual display would be resized. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void start(android.graphics.SurfaceTexture texture) {
        if (!running && projectionCallback != null) {
            mediaProjection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
        }
        super.start(texture);
    }

    @Override
    public void stop() {
        if (running && projectionCallback != null) mediaProjection.unregisterCallback(projectionCallback);
        if (running && displayCallback != null) displayCallback.onStopped();
        super.stop();
    }
}
