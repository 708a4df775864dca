package app.media;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads EXIF metadata via {@link android.media.ExifInterface}.
 */
public abstract class ExifReader {

    /**
     * Stream-based EXIF reader.
     */
    public static ExifInterface readExif(InputStream inStream) throws IOException {
        // Read failures from the constructor surface as IOException, and nothing is caught here.
        return new ExifInterface(inStream);
    }

}
