/*
 * Validates strings as absolute `https` URIs, both for the initial request URL and for redirect
 * targets. `parseHttpsUrl` and `resolveRedirect` each enforce a length of 1 to 8192 characters and
 * reject whitespace and control characters before parsing. Both finish with `requireHttps`, and
 * every rejection is a `DownloadException` coded `INVALID_URI`.
 */
package app.filetransfer;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import java.net.URI;
import java.util.Objects;

public final class HttpsUrlValidator {
    public static final HttpsUrlValidator INSTANCE = new HttpsUrlValidator();

    public final DownloadException invalidUrl(String message) {
        return new DownloadException("INVALID_URI", message, null, 4, null);
    }

    public final URI parseUri(String value) throws DownloadException {
        // Any parse exception becomes the generic message, and the original exception is not
        // attached.
        try { return new URI(value); } catch (Exception e) { throw invalidUrl("HTTPS URL is invalid"); }
    }

    public final URI parseHttpsUrl(String value) throws DownloadException {
        if (value.length() == 0 || value.length() > 8192) { throw invalidUrl("HTTPS URL is missing or too long"); }
        checkCharacters(value);
        return requireHttps(parseUri(value));
    }

    public final void checkCharacters(String value) throws DownloadException {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // `isWhitespace` covers Unicode whitespace, and `isISOControl` covers U+0000–U+001F
            // and U+007F–U+009F.
            if (CharsKt.isWhitespace(c) || Character.isISOControl(c)) { throw invalidUrl("URL must not contain whitespace or control characters"); }
        }
    }

    public final URI resolveRedirect(URI base, String location) throws DownloadException {
        if (location.length() == 0 || location.length() > 8192) { throw invalidUrl("redirect URL is missing or too long"); }
        checkCharacters(location);
        URI uri;
        try { uri = base.resolve(new URI(location)); } catch (Exception exception) { throw invalidUrl("redirect URL is invalid"); }
        return requireHttps(uri);
    }

    public final URI requireHttps(URI uri) throws DownloadException {
        if (!uri.isAbsolute() || uri.isOpaque() || !Objects.equals(uri.getScheme(), "https")) {
            throw invalidUrl("URL must use lowercase https");
        }
        String host = uri.getHost();
        // An authority that `java.net.URI` cannot parse as server-based leaves the host null, and
        // such a URI is rejected here.
        if (host == null || StringsKt.isBlank(host)) {
            throw invalidUrl("HTTPS URL must include a host");
        }
        if (uri.getRawUserInfo() != null) {
            throw invalidUrl("HTTPS URL must not include user information");
        }
        if (uri.getRawFragment() != null) {
            throw invalidUrl("HTTPS URL must not include a fragment");
        }
        String rawAuthority = uri.getRawAuthority();
        // Any colon in the raw authority leads to the port error, including an explicit `:443` or
        // a bracketed IPv6 literal.
        if (rawAuthority == null || !StringsKt.contains(rawAuthority, ':', false)) {
            if (uri.getPort() == -1) {
                return uri;
            }
            int port = uri.getPort();
            if (1 <= port && port < 65536) {
                return uri;
            }
        }
        throw invalidUrl("HTTPS URL port is invalid");
    }
}
