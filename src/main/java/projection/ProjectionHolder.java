/*
 * Process-wide holder for one MediaProjection in a static field; the INSTANCE accessors read and
 * replace that same field.
 */
package projection;

import android.media.projection.MediaProjection;

public final class ProjectionHolder {
    public static MediaProjection projection;

    public static final ProjectionHolder INSTANCE = new ProjectionHolder();

    public final MediaProjection getProjection() {
        return projection;
    }

    public final void setProjection(MediaProjection p) {
        projection = p;
    }
}
