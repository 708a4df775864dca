/*
 * Base for textures that hold a size, orientation, format and surface texture. open records these
 * values, then asks the subclass through onOpen and stores its answer as the opened state.
 * Attaching and detaching a surface are left to subclasses.
 */
package texture;

import android.graphics.SurfaceTexture;

import projection.OrientationConfig;

public abstract class TextureBase {

    public boolean opened;
    public SurfaceTexture surfaceTexture;

    public int width;
    public int height;
    public int orientation;
    public int format;

    public OrientationConfig createConfig() {
        // Each call returns a new OrientationConfig rather than a shared one.
        return new OrientationConfig(null, null, null, 7, null);
    }

    public final int getFormat() {
        return format;
    }

    public final int getHeight() {
        return height;
    }

    public final SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public final int getWidth() {
        return width;
    }

    public final boolean isOpened() {
        return opened;
    }

    /**
     * The values are stored even when onOpen returns false, so the getters reflect the last
     * attempt, not the last success.
     */
    public final boolean open(int widthCalc, int heightCalc, int orientation, int format) {
        setWidth(widthCalc);
        setHeight(heightCalc);
        this.orientation = orientation;
        setFormat(format);
        boolean onOpen = onOpen(widthCalc, heightCalc, orientation, format);
        opened = onOpen;
        return onOpen;
    }

    public abstract boolean onOpen(int widthCalc, int heightCalc, int orientation, int format);

    public abstract void onRelease();

    public final void setFormat(int i) {
        format = i;
    }

    public final void setHeight(int i) {
        height = i;
    }

    public final void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public final void setWidth(int i) {
        width = i;
    }

    public abstract boolean isAttached();

    public abstract void attachSurface(SurfaceTexture surfaceTexture);

    public abstract void detachSurface();
}
