/*
 * Identifies PNG, JPEG, GIF and WebP images from their leading bytes, and derives file names and
 * MIME checks for a detected format. detectFromFile reads at most the first 12 bytes of a file and
 * passes them to detectFromHeader. detectFromHeader compares them against the signature constants
 * using startsWithBytes and unsignedByte. buildFileName turns any name, including null, into a
 * single path segment whose extension fits the format, and fileNameFromUri feeds it the last
 * segment of a URI path. isContentTypeValid runs declared types through normalizeMimeType, so
 * aliases such as image/jpg or image/x-png compare equal to the format's own MIME type.
 */
package image;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class ImageFormatDetector {

    /**
     * Shared singleton; the constructor is private, so the methods are reached only through this
     * instance.
     */
    public static final ImageFormatDetector INSTANCE = new ImageFormatDetector();

    /**
     * Each format carries its MIME type, the extension buildFileName appends by default, and the
     * set of extensions it keeps when a name already ends in one of them.
     */
    public static final ImageFormat PNG = new ImageFormat("image/png", "png", SetsKt.setOf("png"));

    public static final ImageFormat JPEG = new ImageFormat("image/jpeg", "jpg", SetsKt.setOf(new String[]{"jpg", "jpeg"}));

    public static final ImageFormat WEBP = new ImageFormat("image/webp", "webp", SetsKt.setOf("webp"));

    public static final ImageFormat GIF = new ImageFormat("image/gif", "gif", SetsKt.setOf("gif"));

    public static final byte[] PNG_SIGNATURE = new byte[]{
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };

    /**
     * Filled in by the static block from ASCII text, so each header holds exactly one byte per
     * character.
     */
    public static final byte[] GIF87A_HEADER;

    public static final byte[] GIF89A_HEADER;

    public static final byte[] RIFF_TAG;

    public static final byte[] WEBP_TAG;

    static {
        Charset charset = Charsets.US_ASCII;
        byte[] gif87a = "GIF87a".getBytes(charset);
        GIF87A_HEADER = gif87a;
        byte[] gif89a = "GIF89a".getBytes(charset);
        GIF89A_HEADER = gif89a;
        byte[] riff = "RIFF".getBytes(charset);
        RIFF_TAG = riff;
        byte[] webp = "WEBP".getBytes(charset);
        WEBP_TAG = webp;
    }

    private ImageFormatDetector() {
    }

    public final ImageFormat detectFromFile(File file) throws IOException {
        // Directories, missing files and zero-length files return null without opening a stream.
        if (!file.isFile() || file.length() <= 0L) {
            return null;
        }
        // Twelve bytes is the longest prefix detectFromHeader inspects, needed by the WebP check.
        // A shorter read leaves the tail zero, and the returned count marks how many bytes are
        // real.
        byte[] header = new byte[12];
        FileInputStream stream = new FileInputStream(file);
        int read;
        try {
            read = stream.read(header);
        } catch (Throwable error) {
            // Closes the stream on the failure path while rethrowing the original error; the
            // success path closes it just after the try block.
            try {
                throw error;
            } finally {
                CloseableKt.closeFinally(stream, error);
            }
        }
        CloseableKt.closeFinally(stream, null);
        return detectFromHeader(header, read);
    }

    public final ImageFormat detectFromHeader(byte[] header, int length) {
        // Clamps the caller's count to the array, so -1 from an end-of-stream read becomes 0 and
        // nothing matches. Each check below tests this count before comparing, because
        // startsWithBytes looks only at the array size, not at how many bytes were read.
        int validLength = RangesKt.coerceIn(length, 0, header.length);
        if (validLength >= 8 && startsWithBytes(header, PNG_SIGNATURE)) {
            return PNG;
        }
        // Compares the first three bytes as values from 0 to 255 via unsignedByte, since Java
        // bytes are signed and would never equal 255 directly.
        if (validLength >= 3 && unsignedByte(header[0]) == 255 && unsignedByte(header[1]) == 216 && unsignedByte(header[2]) == 255) {
            return JPEG;
        }
        if (validLength >= 6 && (startsWithBytes(header, GIF87A_HEADER) || startsWithBytes(header, GIF89A_HEADER))) {
            return GIF;
        }
        // WebP needs the RIFF tag at bytes 0–3 and WEBP at bytes 8–11; bytes 4–7 are not examined.
        if (validLength >= 12 && Arrays.equals(ArraysKt.copyOfRange(header, 0, 4), RIFF_TAG) && Arrays.equals(ArraysKt.copyOfRange(header, 8, 12), WEBP_TAG)) {
            return WEBP;
        }
        // null means no known signature matched, including when fewer bytes were read than any
        // check needs.
        return null;
    }

    /**
     * Example: " my/photo.JPEG " with JPEG is trimmed, the slash becomes an underscore, the
     * extension "jpeg" is found in JPEG's set, and the result is "my_photo.jpeg". The same name
     * with PNG returns "my_photo.png", dropping the old extension. A null, blank or all-dot name
     * yields "wallpaper" plus the default extension.
     */
    public final String buildFileName(String name, ImageFormat format) {
        CharSequence trimmed = StringsKt.trim((CharSequence) (name == null ? "" : name)).toString();
        Collection chars = new ArrayList<>(trimmed.length());
        for (int index = 0; index < trimmed.length(); index++) {
            char ch = trimmed.charAt(index);
            // Slashes, backslashes and control characters all become underscores, so the result
            // never contains a path separator.
            if (ch == '/' || ch == '\\' || Character.isISOControl(ch)) {
                ch = '_';
            }
            chars.add(ch);
        }
        // Leading and trailing dots and spaces are stripped after replacement, so a name like
        // "..." ends up empty and falls back to the default.
        String sanitized = StringsKt.trim(CollectionsKt.joinToString(chars, "", "", "", -1, "...", null), '.', ' ');
        int length = sanitized.length();
        String defaultName = "wallpaper";
        if (length == 0) {
            sanitized = "wallpaper";
        }
        // Text after the last dot, lowercased; it is empty when there is no dot, and then the
        // whole sanitized name is the base.
        String lowerNoDots = StringsKt.substringAfterLast(sanitized, '.', "").toLowerCase(Locale.ROOT);
        String base = StringsKt.trim(lowerNoDots.length() > 0 ? StringsKt.substringBeforeLast(sanitized, '.', sanitized) : sanitized, '.', ' ');
        // Only the base is capped at 120 characters, and the extension is appended afterwards. An
        // empty base falls back to "wallpaper".
        String truncated = StringsKt.take(base.length() != 0 ? base : defaultName, 120);
        // An extension is kept, in lowercase, only if it is in the format's set. Any other
        // extension, including one belonging to a different format, is replaced by the default,
        // e.g. "a.tar.gz" with PNG gives "a.tar.png".
        if (format.getExtensions().contains(lowerNoDots)) {
            return truncated + "." + lowerNoDots;
        }
        return truncated + "." + format.getDefaultExtension();
    }

    public final String fileNameFromUri(URI uri, ImageFormat format) {
        String rawPath;
        try {
            // getPath returns null for opaque URIs, and any failure here is treated the same way,
            // ending in the default name.
            rawPath = uri.getPath();
        } catch (Throwable error) {
            rawPath = null;
        }
        String name = null;
        if (rawPath != null) {
            // Takes the text after the last slash, e.g. "/img/cat.webp" gives "cat.webp". A path
            // ending in a slash gives a blank segment, which falls back to the default name.
            String lastSegment = StringsKt.substringAfterLast(rawPath, '/', rawPath);
            if (lastSegment != null && !StringsKt.isBlank(lastSegment)) {
                name = lastSegment;
            }
        }
        return buildFileName(name, format);
    }

    /**
     * A missing or blank type, or the generic application/octet-stream, is accepted. Only a
     * specific declared type that differs from the detected one fails, e.g. "IMAGE/JPG; q=1"
     * passes for JPEG after normalization.
     */
    public final boolean isContentTypeValid(String contentType, ImageFormat actual) {
        String mime = normalizeMimeType(contentType);
        if (mime == null) {
            return true;
        }
        if (Objects.equals(mime, "application/octet-stream")) {
            return true;
        }
        return Objects.equals(mime, actual.getMimeType());
    }

    public final String normalizeMimeType(String mimeType) {
        if (mimeType != null) {
            // Drops parameters after the first ';', then trims and lowercases; an empty result
            // yields null.
            String noParams = StringsKt.substringBefore(mimeType, ';', mimeType);
            if (noParams != null) {
                String trimmed = StringsKt.trim((CharSequence) noParams).toString();
                if (trimmed != null) {
                    String lower = trimmed.toLowerCase(Locale.ROOT);
                    if (lower != null) {
                        if (lower.length() <= 0) {
                            lower = null;
                        }
                        if (lower != null) {
                            // The hash comparisons only narrow the choice; each branch confirms
                            // with equals. image/jpg and image/pjpeg are then mapped to JPEG's
                            // type and image/x-png to PNG's, and any other value is returned
                            // lowercased.
                            int hashCode = lower.hashCode();
                            if (hashCode != -879264467) {
                                if (hashCode != 1140778788) {
                                    if (hashCode == 1146349984 && lower.equals("image/x-png")) {
                                        return PNG.getMimeType();
                                    }
                                    return lower;
                                }
                                if (!lower.equals("image/pjpeg")) {
                                    return lower;
                                }
                            } else if (!lower.equals("image/jpg")) {
                                return lower;
                            }
                            return JPEG.getMimeType();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when data is at least as long as prefix and its first prefix.length bytes equal prefix.
     * An empty prefix matches any array, and a prefix longer than data never matches.
     */
    public final boolean startsWithBytes(byte[] data, byte[] prefix) {
        if (data.length >= prefix.length) {
            List indices = CollectionsKt.take(ArraysKt.getIndices(data), prefix.length);
            if (!Objects.nonNull(indices) || !indices.isEmpty()) {
                Iterator iterator = indices.iterator();
                while (iterator.hasNext()) {
                    int index = ((Number) iterator.next()).intValue();
                    if (data[index] != prefix[index]) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Masks off sign extension, e.g. byte -1 becomes 255.
     */
    public final int unsignedByte(byte value) {
        return value & 255;
    }
}
