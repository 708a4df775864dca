/*
 * Fetches one image, following redirects itself, then streams the body into a staging file from
 * the file store, checks size, image format, declared MIME type and decodability, and publishes
 * the result as a managed file. download owns the redirect loop and each response's lifetime;
 * saveToFile owns the staging file, which is discarded whether publishing succeeds or anything
 * fails. The cancellation token is checked before each fetch and each buffer read, and generic
 * failures seen while it is cancelled are reported as CANCELLED instead of a download error. The
 * failures it detects are raised as DownloadException with a code such as HTTP_ERROR,
 * FILE_TOO_LARGE or MIME_MISMATCH.
 */
package app.filetransfer;

import kotlin.io.CloseableKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.IntRange;

import image.ImageFormat;
import image.ImageFormatDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.Set;

public final class ImageDownloader {
    public static final Companion Companion = new Companion(null);

    /**
     * Only these codes are followed; any other 3xx status, such as 304, falls through to
     * HTTP_ERROR.
     */
    public static final Set REDIRECT_CODES;

    /**
     * Inclusive at both ends, so 200 and 299 succeed; 206 is rejected before this range is
     * checked.
     */
    public static final IntRange SUCCESS_RANGE;

    public final FileTransferManager fileStore;

    public final ResponseFetcher fetcher;

    public final FilePredicate imageProbe;

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    static {
        REDIRECT_CODES = SetsKt.setOf(new Integer[]{301, 302, 303, 307, 308});

        SUCCESS_RANGE = new IntRange(200, 299);
    }

    public ImageDownloader(FileTransferManager fileStore, ResponseFetcher fetcher, FilePredicate imageProbe) {
        this.fileStore = fileStore;
        this.fetcher = fetcher;
        this.imageProbe = imageProbe;
    }

    public final ManagedFile download(DownloadRequest request, CancellationToken cancellation) throws DownloadException {
        cancellation.throwIfCancelled();
        URI currentUri = request.getUri();
        Map currentHeaders = request.getHeaders();
        // redirectCount 0 fetches the original URI and counts 1 to 5 follow redirects; a redirect
        // received at count 5 throws, so at most five redirects are followed.
        for (int redirectCount = 0; redirectCount < 6; redirectCount++) {
            cancellation.throwIfCancelled();
            ResponseBody response;
            try {
                response = this.fetcher.fetch(currentUri, currentHeaders, cancellation);
            } catch (DownloadException e) {
                // A DownloadException from the fetcher passes through with its own code; only
                // other throwables are wrapped below.
                throw e;
            } catch (Throwable error) {
                if (cancellation.isCancelled()) {
                    // Mask 1 keeps the default message download cancelled and keeps the caught
                    // error as cause.
                    throw RequestValidation.cancelled$default(null, error, 1, null);
                }
                throw new DownloadException("DOWNLOAD_FAILED", "image download failed", error);
            }
            // The finally block closes the response on every outcome, including the continue on a
            // redirect and the return, which runs only after saveToFile has finished reading the
            // stream.
            try {
                cancellation.throwIfCancelled();
                if (REDIRECT_CODES.contains(Integer.valueOf(response.getStatusCode()))) {
                    if (redirectCount >= 5) {
                        throw new DownloadException("TOO_MANY_REDIRECTS", "redirect limit exceeded", null, 4, null);
                    }
                    String location = response.getLocation();
                    if (location == null) {
                        throw new DownloadException("DOWNLOAD_FAILED", "redirect has no location", null, 4, null);
                    }
                    // The location is resolved against the current URI, and the result becomes the
                    // base for the next hop.
                    currentUri = HttpsUrlValidator.INSTANCE.resolveRedirect(currentUri, location);
                    // redirected requests carry no custom headers
                    currentHeaders = MapsKt.emptyMap();
                    continue;
                }
                if (response.getStatusCode() == 206) {
                    throw new DownloadException("HTTP_ERROR", "partial image responses are not supported", null, 4, null);
                }
                IntRange successRange = SUCCESS_RANGE;
                int statusCode = response.getStatusCode();
                if (statusCode >= successRange.getFirst() && statusCode <= successRange.getLast()) {
                    // Rejects early by declared length only; any declared value not above maxBytes
                    // passes here, and the running count in saveToFile still enforces the cap.
                    if (response.getContentLength() > request.getMaxBytes()) {
                        throw new DownloadException("FILE_TOO_LARGE", "image exceeds maxBytes", null, 4, null);
                    }
                    InputStream inputStream = response.openStream();
                    if (inputStream == null) {
                        throw new DownloadException("DOWNLOAD_FAILED", "image response body is missing", null, 4, null);
                    }
                    // currentUri is the URI after all redirects, so the published file name comes
                    // from the last hop rather than the request's URI.
                    return saveToFile(inputStream, response.getContentType(), currentUri, request.getMaxBytes(), cancellation);
                }
                throw new DownloadException("HTTP_ERROR", "image download returned HTTP " + response.getStatusCode(), null, 4, null);
            } finally {
                try {
                    response.close();
                } catch (Throwable closeFailure) {
                    // closing errors are ignored
                }
            }
        }
        throw new DownloadException("TOO_MANY_REDIRECTS", "redirect limit exceeded", null, 4, null);
    }

    /**
     * Returns the published file; the staging file is discarded after publish returns or after any
     * failure.
     */
    public final ManagedFile saveToFile(InputStream inputStream, String contentType, URI finalUri, long maxBytes, CancellationToken cancellation) throws DownloadException {
        File stagingFile = this.fileStore.createStagingFile();
        ManagedFile managedFile;
        try {
            try {
                long totalBytes = 0L;
                FileOutputStream out = new FileOutputStream(stagingFile);
                try {
                    byte[] buffer = new byte[8192];
                    while (true) {
                        // Checked once per buffer, so cancellation is noticed within one 8192-byte
                        // read.
                        cancellation.throwIfCancelled();
                        int read;
                        try {
                            read = inputStream.read(buffer);
                        } catch (OutOfMemoryError e) {
                            throw e;
                        } catch (Throwable error) {
                            if (cancellation.isCancelled()) {
                                throw RequestValidation.cancelled$default(null, error, 1, null);
                            }
                            throw new DownloadException("DOWNLOAD_FAILED", "image response body read failed", error);
                        }
                        if (read < 0) {
                            break;
                        }
                        totalBytes += read;
                        // The cap is checked before writing, so no more than maxBytes bytes reach
                        // disk; with maxBytes 10000 and two 8192-byte reads, the total of 16384
                        // fails with only 8192 bytes written.
                        if (totalBytes > maxBytes) {
                            throw new DownloadException("FILE_TOO_LARGE", "image exceeds maxBytes", null, 4, null);
                        }
                        try {
                            out.write(buffer, 0, read);
                        } catch (OutOfMemoryError e) {
                            throw e;
                        } catch (Throwable error) {
                            throw new DownloadException("WRITE_FAILED", "download file write failed", error);
                        }
                    }
                    out.flush();
                    // Forces the bytes to the storage device before the file is inspected and
                    // published.
                    out.getFD().sync();
                } catch (Throwable error) {
                    // Closes the stream while keeping error as the primary failure.
                    CloseableKt.closeFinally(out, error);
                    throw error;
                }
                CloseableKt.closeFinally(out, null);
                // Checked once the stream is closed; a body that ends at once leaves the total at
                // 0 and fails here.
                if (totalBytes <= 0) {
                    throw new DownloadException("DOWNLOAD_FAILED", "image download is empty", null, 4, null);
                }
                cancellation.throwIfCancelled();
                // The format comes from the file's bytes; the response Content-Type is only
                // checked next for agreement with it.
                ImageFormat format = ImageFormatDetector.INSTANCE.detectFromFile(stagingFile);
                if (format == null) {
                    throw new DownloadException("UNSUPPORTED_MEDIA_TYPE", "download is not a supported PNG, JPEG, WebP, or GIF image", null, 4, null);
                }
                if (!ImageFormatDetector.INSTANCE.isContentTypeValid(contentType, format)) {
                    throw new DownloadException("MIME_MISMATCH", "response MIME type does not match image bytes", null, 4, null);
                }
                boolean decodable;
                try {
                    // A false result and a thrown error both end as IMAGE_DECODE_FAILED; only a
                    // thrown error is kept as the cause.
                    decodable = this.imageProbe.accept(stagingFile);
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (Throwable error) {
                    throw new DownloadException("IMAGE_DECODE_FAILED", "image cannot be decoded", error);
                }
                if (!decodable) {
                    throw new DownloadException("IMAGE_DECODE_FAILED", "image cannot be decoded", null, 4, null);
                }
                cancellation.throwIfCancelled();
                // The name is built from the final URI and the detected format, and the MIME type
                // comes from the detected format, not from the response header.
                managedFile = this.fileStore.publish(stagingFile, ImageFormatDetector.INSTANCE.fileNameFromUri(finalUri, format), format.getMimeType(), cancellation);
            } catch (DownloadException e) {
                // Codes chosen above pass through; anything else becomes OUT_OF_MEMORY, CANCELLED
                // or WRITE_FAILED.
                throw e;
            } catch (OutOfMemoryError e) {
                throw new DownloadException("OUT_OF_MEMORY", "image validation ran out of memory", e);
            } catch (Throwable error) {
                if (cancellation.isCancelled()) {
                    throw RequestValidation.cancelled$default(null, error, 1, null);
                }
                throw new DownloadException("WRITE_FAILED", "download file write failed", error);
            }
        } catch (Throwable failure) {
            this.fileStore.discardStagingFile(stagingFile);
            throw failure;
        }
        // Discarded on success as well, once publish has returned.
        this.fileStore.discardStagingFile(stagingFile);
        return managedFile;
    }
}
