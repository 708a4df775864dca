package image;

import java.util.Set;

/**
 * An image format ImageFormatDetector knows: its MIME type, the extension given to new file names
 * and every extension a name may keep.
 */
public final class ImageFormat {
    public final String mimeType;
    public final String defaultExtension;
    public final Set<String> extensions;

    public ImageFormat(String mimeType, String defaultExtension, Set<String> extensions) {
        this.mimeType = mimeType;
        this.defaultExtension = defaultExtension;
        this.extensions = extensions;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final String getDefaultExtension() {
        return defaultExtension;
    }

    public final Set<String> getExtensions() {
        return extensions;
    }
}
