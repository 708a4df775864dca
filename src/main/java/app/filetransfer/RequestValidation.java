/*
 * Static checks on caller-supplied request headers and request ids, plus the factory for CANCELLED
 * exceptions used by the downloader. Header validation returns a new map in the input's iteration
 * order, and id validation returns the trimmed id.
 */
package app.filetransfer;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class RequestValidation {
    /**
     * Header names must be one or more HTTP token characters; spaces, colons and non-ASCII
     * characters fail.
     */
    public static final Regex TOKEN_PATTERN = new Regex("^[!#$%&'*+.^_`|~0-9A-Za-z-]+$");

    /**
     * Compared with the lower-cased name, so Host or CONTENT-LENGTH are rejected too.
     */
    public static final Set RESTRICTED_HEADERS = SetsKt.setOf(new String[]{"host", "content-length", "transfer-encoding", "connection", "range", "if-range"});

    public static final DownloadException cancelled(String message, Throwable cause) {
        return new DownloadException("CANCELLED", message, cause);
    }

    /**
     * Bit 1 substitutes the default message and bit 2 drops the cause; the callers shown pass 1,
     * so they get download cancelled with their cause kept.
     */
    public static DownloadException cancelled$default(String message, Throwable cause, int mask, Object obj) {
        if ((mask & 1) != 0) {
            message = "download cancelled";
        }
        if ((mask & 2) != 0) {
            cause = null;
        }
        return cancelled(message, cause);
    }

    public static final Map<String, String> validateHeaders(Map<String, String> headers) throws DownloadException {
        // More than 32 entries fails before any entry is examined; exactly 32 is allowed.
        if (headers.size() > 32) {
            throw new DownloadException("INVALID_PARAMS", "too many request headers", null, 4, null);
        }
        Map result = new LinkedHashMap(headers.size());
        for (Map.Entry entry : headers.entrySet()) {
            String name = (String) entry.getKey();
            String value = (String) entry.getValue();
            // Locale.ROOT keeps lower-casing independent of the default locale.
            if (!TOKEN_PATTERN.matches(name) || RESTRICTED_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                throw new DownloadException("INVALID_PARAMS", "request header name is invalid", null, 4, null);
            }
            // Counted in UTF-16 chars: 4096 passes, 4097 fails.
            if (value.length() > 4096) {
                throw new DownloadException("INVALID_PARAMS", "request header value is invalid", null, 4, null);
            }

            for (int index = 0; index < value.length(); index++) {
                char current = value.charAt(index);
                // CR and LF are ISO controls as well; tab is the only control allowed, while 0x7F
                // to 0x9F are rejected like 0x00 to 0x1F.
                if (current == '\r' || current == '\n' || (Character.isISOControl(current) && current != '\t')) {
                    throw new DownloadException("INVALID_PARAMS", "request header value is invalid", null, 4, null);
                }
            }
            // Names keep their original case in the returned copy.
            result.put(name, value);
        }
        return result;
    }

    /**
     * The length and character checks apply to what StringsKt.trim returns, and that result is what is
     * returned, not the raw value. It must be 1 to 128 chars.
     */
    public static final String validateRequestId(String value) throws DownloadException {
        String requestId = StringsKt.trim((CharSequence) value).toString();
        if (requestId.length() == 0 || requestId.length() > 128) {
            throw new DownloadException("INVALID_PARAMS", "requestId is invalid", null, 4, null);
        }

        int index = 0;
        while (true) {
            if (index < requestId.length()) {
                // Unlike header values, tab is rejected here too.
                if (Character.isISOControl(requestId.charAt(index))) {
                    break;
                }
                index++;
            } else {
                return requestId;
            }
        }
        throw new DownloadException("INVALID_PARAMS", "requestId is invalid", null, 4, null);
    }
}
