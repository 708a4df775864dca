/*
 * Drives ImageDownloader against a queue of canned HTTP responses and checks which error code each
 * bad download ends in, and the name, type and size of a stored file. setUp gives the downloader a
 * fetch lambda that pops the next queued response. Each test must therefore call respond() once
 * for every request the download will make, redirects included, in the order they will be made.
 * failure() runs one download of a fixed https URL and returns the DownloadException code.
 */
package app.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import image.ImageFormatDetector;

/** The download rules of ImageDownloader, over canned HTTP responses. */
public class ImageDownloaderTest {
    /**
     * The valid image body; its length is what the size limits and declared lengths below are
     * measured against.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 13};
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * First in, first out: respond() appends at the tail and the fetch lambda pops from the head,
     * so a fetch with nothing queued makes pop() throw NoSuchElementException.
     */
    private final Deque<ResponseBody> responses = new ArrayDeque<>();
    private File dir;
    private ImageDownloader downloader;

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("downloads");
        // Every fetch, whatever its URI, headers or token, takes the next queued response; the
        // last argument is a lambda that returns true for every file.
        downloader = new ImageDownloader(new FileTransferManager(dir, 0L, 0L, 6, null), (uri, headers, token) -> responses.pop(), file -> true);
    }

    private void respond(int status, String type, long length, String location, byte[] body) {
        responses.add(new ResponseBody() {
            public String getContentType() { return type; }
            public long getContentLength() { return length; }
            public int getStatusCode() { return status; }
            public InputStream openStream() { return new ByteArrayInputStream(body); }
            public String getLocation() { return location; }
            public void close() { }
        });
    }

    /**
     * Returns the DownloadException code. fail() throws an AssertionError, which this catch does
     * not take, so a download that succeeds fails the test and the trailing return is not reached.
     */
    private String failure(long maxBytes) {
        try {
            downloader.download(new DownloadRequest("r", URI.create("https://images.service.example/a.png"), Collections.emptyMap(), maxBytes), new CancelSignal());
            fail("download succeeded");
        } catch (DownloadException e) {
            return e.code;
        }
        return null;
    }

    @Test
    public void bytesMustBeASupportedImageOfTheDeclaredType() {
        respond(200, "image/png", -1, null, "plain text".getBytes());
        // Bytes that are not an image are refused even though the declared type is image/png.
        assertEquals("UNSUPPORTED_MEDIA_TYPE", failure(1000));
        respond(200, "image/jpeg", -1, null, PNG);
        // Valid image bytes under a different declared type are refused as a mismatch.
        assertEquals("MIME_MISMATCH", failure(1000));
    }

    @Test
    public void bodyOverMaxBytesFailsAndLeavesNoFile() {
        respond(200, "image/png", -1, null, PNG);
        // No declared length (-1), so a limit one byte under the body's size has to be caught
        // while the body is read.
        assertEquals("FILE_TOO_LARGE", failure(PNG.length - 1));
        respond(200, "image/png", 5000, null, PNG);
        // Here the declared length of 5000 alone exceeds the 1000-byte limit.
        assertEquals("FILE_TOO_LARGE", failure(1000));
        // Neither rejected body may leave a file in the download folder.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void redirectsStayOnHttpsAndAreLimited() {
        // A redirect from https to plain http is refused as an invalid URI.
        respond(302, null, 0, "http://images.service.example/a.png", new byte[0]);
        assertEquals("INVALID_URI", failure(1000));
        // Six redirects in a row exceed the redirect limit.
        for (int i = 0; i < 6; i++) respond(301, null, 0, "/next", new byte[0]);
        assertEquals("TOO_MANY_REDIRECTS", failure(1000));
        // A 206 partial response is not accepted as success, even with a valid image body and
        // length.
        respond(206, "image/png", PNG.length, null, PNG);
        assertEquals("HTTP_ERROR", failure(1000));
    }

    @Test
    public void storedFileIsNamedFromTheFinalUrlAndTyped() throws Exception {
        // The relative Location is resolved against the request URL, and the final URL's last path
        // segment gives the name: Holiday.PNG is stored as Holiday.png.
        respond(302, null, 0, "/photos/Holiday.PNG", new byte[0]);
        // The non-standard image/x-png type with a parameter is recorded as plain image/png.
        respond(200, "image/x-png; charset=binary", PNG.length, null, PNG);
        ManagedFile file = downloader.download(new DownloadRequest("r", URI.create("https://images.service.example/a"), Collections.emptyMap(), 1000), new CancelSignal());
        assertEquals("Holiday.png", file.fileName);
        assertEquals("image/png", file.mimeType);
        assertEquals(PNG.length, file.size);
        assertTrue(file.fileId.startsWith("filetransfer:"));
        // buildFileName falls back to wallpaper when the given name has nothing usable; on the
        // next line it replaces the slash with an underscore and the old extension with the
        // detected format's.
        assertEquals("wallpaper.png", ImageFormatDetector.INSTANCE.buildFileName(" .. ", ImageFormatDetector.PNG));
        assertEquals("a_b.jpg", ImageFormatDetector.INSTANCE.buildFileName("a/b.gif", ImageFormatDetector.JPEG));
    }
}
