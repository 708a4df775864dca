/*
 * Maps an orientation code to a TextFont rotation and uses that rotation to decide whether raw
 * width and height swap. It also builds cache file names from an id, the media kind, a key and a
 * version.
 */
package app.media;

import kotlin.jvm.internal.Intrinsics;

/**
 * Media pixel sizing and cache-file naming helpers.
 */
public abstract class MediaUtils {

    public static final MediaPixelSize pixelSizeFor(int rawWidth, int rawHeight,
                                                   int orientation) {
        TextFont rotation = rotationFor(orientation);
        if (rotation.swapsAxes()) {
            return new MediaPixelSize(rawHeight, rawWidth);
        } else {
            return new MediaPixelSize(rawWidth, rawHeight);
        }
    }

    public static final TextFont rotationFor(int orientation) {
        // Codes 2 to 8 each map to an angle and a boolean. Code 1 and any other value, such as 0
        // or 9, fall to TextFont(0, false). For example, 6 gives TextFont(90, false).
        switch (orientation) {
            case 2:
                return new TextFont(0, true);
            case 3:
                return new TextFont(180, false);
            case 4:
                return new TextFont(180, true);
            case 5:
                return new TextFont(90, true);
            case 6:
                return new TextFont(90, false);
            case 7:
                return new TextFont(-90, true);
            case 8:
                return new TextFont(-90, false);
            case 1:
            default:
                return new TextFont(0, false);
        }
    }

    public static final String cacheFileName(long id, boolean isVideo, int modifierCacheKey,
                                             String cacheVersion) {
        Intrinsics.checkNotNullParameter(cacheVersion, "cacheVersion");
        // Id 42, image, key 7 and version "v2" give image_42_7_v2.jpg; the extension is .jpg for
        // videos too.
        return (isVideo ? "video" : "image") + '_' + id + '_' + modifierCacheKey + '_' +
                cacheVersion + ".jpg";
    }

}
