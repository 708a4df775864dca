/*
 * Closeable source of an input stream with its location, content length and status code.
 */
package canvas2d;

import java.io.Closeable;
import java.io.InputStream;

public interface StreamSource extends Closeable {
    InputStream openStream();

    String getLocation();

    long getContentLength();

    int getStatusCode();
}
