/*
 * Holds the settings for one screen-projection capture in final fields: the permission result
 * Intent, the capture width, height and frame rate, and whether audio is captured.
 */
package rtc.capture;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/**
 * MediaProjection 采集配置。
 */
public final class ProjectionConfig {
    public final Intent projectionData;
    public final int width;
    public final int height;
    public final int fps;
    public final boolean audioEnabled;

    /**
     * Only projectionData is null-checked; width, height and fps are stored as given, with no
     * range checks.
     */
    public ProjectionConfig(Intent projectionData, int width, int height, int fps, boolean audioEnabled) {
        Intrinsics.checkNotNullParameter(projectionData, "projectionData");
        this.projectionData = projectionData;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.audioEnabled = audioEnabled;
    }

    public final boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    public final int getFps() {
        return this.fps;
    }

    public final int getHeight() {
        return this.height;
    }

    public final Intent getProjectionData() {
        return this.projectionData;
    }

    public final int getWidth() {
        return this.width;
    }
}
