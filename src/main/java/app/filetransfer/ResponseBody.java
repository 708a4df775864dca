/*
 * Closeable view of an HTTP response, exposing status, content type, length, redirect location and
 * body stream.
 */
package app.filetransfer;

import java.io.Closeable;
import java.io.InputStream;

public interface ResponseBody
        extends Closeable
{
    public abstract String getContentType();

    public abstract long getContentLength();

    public abstract int getStatusCode();

    public abstract InputStream openStream();

    public abstract String getLocation();
}
