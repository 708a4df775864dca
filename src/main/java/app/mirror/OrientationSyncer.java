/*
 * Applies a stream's rotation and resolution to a screen-capture source: it syncs the crop filter,
 * resizes the capture, sets the portrait flag and sets the encoder orientation. Calls on any other
 * source type do nothing.
 */
package app.mirror;

import com.pedro.library.base.StreamBase;
import com.pedro.library.util.sources.video.ScreenSource;
import com.pedro.library.util.sources.video.VideoSource;
import com.talterio.toolkit.utils.log.L;

import tv.huan.mobile.xiaoyou.cast.mirror.StreamParams;

public final class OrientationSyncer implements OrientationSync {
    @Override
    public void sync(StreamBase base, StreamParams params) {
        // Only a ScreenSource video source is handled. A null base or any other source type returns
        // without changes.
        VideoSource videoSource = base != null ? base.getVideoSource() : null;
        ScreenSource screenSource = videoSource instanceof ScreenSource ? (ScreenSource) videoSource : null;
        if (screenSource == null) {
            return;
        }
        int rotation = params.getVideo().getRotation();
        int width = params.getVideo().getResolution().getWidth();
        int height = params.getVideo().getResolution().getHeight();
        // Example: rotation 90 with 1280x720 is rotated. The display is 720x1280, and the source
        // height is (1280/720)*1280 ≈ 2275.5, truncated to 2275.
        boolean rotated = rotation == 90 || rotation == 270;
        int displayWidth = rotated ? height : width;
        int displayHeight = rotated ? width : height;
        boolean portrait = height > width;
        int sourceHeight = rotated ? (int) ((float) width / height * width) : height;
        // The crop filter is set or removed before the capture is resized.
        PreviewScaler.syncCrop(base, params);
        screenSource.resize(width, sourceHeight);
        // With crop enabled the GL interface is never marked portrait; otherwise it follows height
        // > width.
        base.getGlInterface().setIsPortrait(!params.getVideo().isCropEnabled() ? portrait : false);
        base.setOrientation(params.getVideo().getRotation());
        L.logD("sync orientation=" + rotation + " source=" + width + "x" + height + " display=" + displayWidth + "x" + displayHeight + " portrait=" + portrait);
    }
}
