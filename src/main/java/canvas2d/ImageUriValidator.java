/*
 * Singleton validator that turns image URI strings into URI values or throws AssetException with
 * code INVALID_URI. Each string entry point rejects empty input and any whitespace or control
 * character, parses the string, then applies a scheme check: https goes through checkHttpsUri and
 * file through checkFileUri. A redirect location is resolved against its base and must pass the
 * HTTPS check.
 */
package canvas2d;

import java.net.URI;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

/** 画像 URI のスキーム別検証と、リダイレクト先 URI の検証を提供する。 */
public final class ImageUriValidator {

  public static final ImageUriValidator INSTANCE = new ImageUriValidator();

  public final AssetException invalidUriError(String message) {
    return new AssetException("INVALID_URI", message, null, null, 12, null);
  }

  /**
   * Any exception from parsing, including the NullPointerException for a null string, is replaced
   * by a generic INVALID_URI error, and the cause is dropped.
   */
  public final URI parseUri(String url) throws AssetException {
    try {
      return new URI(url);
    } catch (Exception e) {
      throw invalidUriError("image URI is invalid");
    }
  }

  public final URI parseHttpsUri(String value) throws AssetException {
    Intrinsics.checkNotNullParameter(value, "value");
    checkNoWhitespace(value);
    URI uri = parseUri(value);
    return checkHttpsUri(uri);
  }

  public final URI parseImageUri(String value) throws AssetException {
    Intrinsics.checkNotNullParameter(value, "value");
    checkNoWhitespace(value);
    URI uri = parseUri(value);
    String scheme = uri.getScheme();
    // The scheme comparison is exact and case-sensitive, so HTTPS or a missing scheme falls to the
    // error branch.
    if (Intrinsics.areEqual(scheme, "https")) {
      return checkHttpsUri(uri);
    } else if (Intrinsics.areEqual(scheme, "file")) {
      return checkFileUri(uri);
    } else {
      throw invalidUriError("image URI scheme must be file or https");
    }
  }

  public final void checkNoWhitespace(String url) throws AssetException {
    boolean hasInvalidChar = false;
    // Empty input is rejected with the same whitespace message. After that, the scan stops at the
    // first whitespace or ISO control character; for example, "a b" fails at index 1.
    if ((url.length() != 0)) {
    } else {
      AssetException error = invalidUriError("image URI must not contain whitespace or control characters");
      throw error;
    }
    int index = 0;
    while (index < url.length()) {
      char it = url.charAt(index);
      if (!CharsKt.isWhitespace(it) && !Character.isISOControl(it)) {
        ++index;
      } else {
        hasInvalidChar = true;
        break;
      }
    }
    if (!hasInvalidChar) return;
    throw invalidUriError("image URI must not contain whitespace or control characters");
  }

  public final URI resolveRedirect(URI base, String location) throws AssetException {
    Intrinsics.checkNotNullParameter(base, "base");
    Intrinsics.checkNotNullParameter(location, "location");
    checkNoWhitespace(location);
    URI resolved;
    try {
      // A relative location such as /img/b.png is resolved against base, while an absolute one
      // replaces it. Either way the result must pass the HTTPS rules, so redirects to file or http
      // fail.
      resolved = base.resolve(new URI(location));
    } catch (Exception e) {
      throw invalidUriError("image redirect URI is invalid");
    }

    Intrinsics.checkNotNull(resolved);
    URI redirectUri = resolved;
    return checkHttpsUri(redirectUri);
  }

  public final URI checkFileUri(URI uri) throws AssetException {
    if (uri.isAbsolute() && !uri.isOpaque() && Intrinsics.areEqual(uri.getScheme(), "file")) {
      String rawAuthority = uri.getRawAuthority();
      if (rawAuthority != null && rawAuthority.length() != 0) {
        throw invalidUriError("image file URI must not include an authority");
      } else {
        String path = uri.getPath();
        if (path != null && path.length() != 0) {
          path = uri.getPath();
          Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
          if (kotlin.text.StringsKt.startsWith(path, '/', false)) {
            if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
              throw invalidUriError("image file URI must not include query or fragment");
            } else {
              return uri;
            }
          }
        }

        throw invalidUriError("image file URI path must be absolute");
      }
    } else {
      throw invalidUriError("image file URI must be absolute and hierarchical");
    }
  }

  public final URI checkHttpsUri(URI uri) throws AssetException {
    if (uri.isAbsolute() && !uri.isOpaque() && Intrinsics.areEqual(uri.getScheme(), "https")) {
      String host = uri.getHost();
      if (host == null || kotlin.text.StringsKt.isBlank(host)) {
        throw invalidUriError("image HTTPS URI must include a host");
      }
      if (uri.getRawUserInfo() != null) {
        throw invalidUriError("image HTTPS URI must not include user information");
      } else if (uri.getRawFragment() != null) {
        throw invalidUriError("image HTTPS URI must not include a fragment");
      } else {
        String rawAuthority = uri.getRawAuthority();
        if (rawAuthority != null && kotlin.text.StringsKt.endsWith(rawAuthority, ':', false)) {
          throw invalidUriError("image HTTPS URI port is invalid");
        }

        if (!(uri.getPort() != -1)) return uri;
        int port = uri.getPort();
        if ((1 <= port) && (port < 65536)) {
        } else {
          throw invalidUriError("image HTTPS URI port is invalid");
        }
      }
      return uri;
    } else {
      throw invalidUriError("image HTTPS URI must be absolute and hierarchical");
    }
  }
}
