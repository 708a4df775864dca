// Stand-in for RootEncoder (com.pedro, not served by any registry): where the stream's picture comes from.
package com.pedro.library.util.sources.video;

import android.graphics.SurfaceTexture;

public abstract class VideoSource {
    protected int width;
    protected int height;
    protected int rotation;
    protected SurfaceTexture surfaceTexture;
    protected boolean running;

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    public void setRotation(int rotation) { this.rotation = rotation; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }

    public boolean isRunning() { return running; }

    /**
     * Only records the texture and sets the flag; in RootEncoder start is abstract, and each
     * source feeds frames into the texture.
     */
    public void start(SurfaceTexture texture) {
        surfaceTexture = texture;
        running = true;
    }

    public void stop() { running = false; }

    public void release() { surfaceTexture = null; }
}
