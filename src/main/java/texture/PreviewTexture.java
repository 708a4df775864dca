/*
 * Texture whose open always succeeds and whose attached state is a flag. The flag is set when a
 * surface texture is stored and cleared on detach.
 */
package texture;

import android.graphics.SurfaceTexture;

import kotlin.jvm.internal.Intrinsics;

public final class PreviewTexture extends TextureBase {

    public boolean attached;

    @Override
    public boolean onOpen(int widthCalc, int heightCalc, int orientation, int format) {
        return true;
    }

    @Override
    public void onRelease() {

    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    @Override
    public void attachSurface(SurfaceTexture surfaceTexture) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "surfaceTexture");
        setSurfaceTexture(surfaceTexture);
        if (!isAttached())
            attached = true;
    }

    @Override
    public void detachSurface() {
        // Detaching clears only the flag; the stored surface texture reference stays.
        if (isAttached())
            attached = false;
    }
}
