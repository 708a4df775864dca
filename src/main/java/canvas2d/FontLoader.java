/*
 * Turns the font of a text node into a typeface for a canvas document. A caller first opens a
 * per-document scope with resolveScope, then calls loadFont, which builds a FontSignature and
 * hands the scope a callback that does the real load. That load reads a local file or fetches an
 * https file through the AssetCache, checks its size, optional SHA-256 and contents, and builds
 * the typeface with the FileLoader. Recoverable failures fall back to systemSans with a
 * FONT_FALLBACK warning, while cancellation, memory, document and URI errors propagate.
 */
package canvas2d;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class FontLoader {
    public static final FontLoaderFactory factory = new FontLoaderFactory(null);
    /**
     * Every loader built through FontLoaderFactory.create receives this same instance, so those
     * loaders share one decision cache.
     */
    public static final FontDecisionCache defaultDecisions = new FontDecisionCache();
    public final AssetCache remoteCache;
    public final FileLoader typefaceFactory;
    public final Object systemSans;
    public final FontDecisionCache decisions;


    public FontLoader(@NonNull AssetCache remoteCache, @NonNull FileLoader typefaceFactory, @NonNull Object systemSans, @NonNull FontDecisionCache decisions) {
        if (remoteCache == null) {
            throw new NullPointerException("remoteCache");
        } else if (typefaceFactory == null) {
            throw new NullPointerException("typefaceFactory");
        } else if (systemSans == null) {
            throw new NullPointerException("systemSans");
        } else if (decisions == null) {
            throw new NullPointerException("decisions");
        } else {
            this.remoteCache = remoteCache;
            this.typefaceFactory = typefaceFactory;
            this.systemSans = systemSans;
            this.decisions = decisions;
        }
    }


    public static final FontDecisionCache getDefaultDecisions() {
        return defaultDecisions;
    }


    /**
     * Opens a scope from both the document id and its revision; loadFont needs the returned scope.
     */
    public final FontDecisionScope resolveScope(@NonNull Canvas2DDocument document) {
        if (document == null) {
            throw new NullPointerException("document");
        } else {
            return this.decisions.openScope(document.getDocumentId(), document.getRevision());
        }
    }


    /**
     * Checks cancellation, parses the URI and builds the signature before the scope is asked. The
     * scope receives the node id, signature, token and a callback to loadDynamicFont, and the
     * scope decides whether that callback runs. A font without a URI gets a null uri here, which
     * the callback turns into systemSans.
     */
    @NonNull
    public final Canvas2DResolvedFont loadFont(@NonNull FontDecisionScope scope, @NonNull TextNode node, @NonNull CancellationToken token) throws IOException, NoSuchAlgorithmException, AssetException {
        if (scope == null) {
            throw new NullPointerException("scope");
        } else if (node == null) {
            throw new NullPointerException("node");
        } else if (token == null) {
            throw new NullPointerException("token");
        } else {
            token.throwIfCancelled();
            final Canvas2DFont font = node.getFont();
            final String uriText = font.getUri();
            final URI uri = uriText != null ? ImageUriValidator.INSTANCE.parseImageUri(uriText) : null;
            final FontSignature signature = FontSignature.factory.fromFont(font);
            return scope.resolveFont(node.getId(), signature, token, () -> FontLoader.loadDynamicFont(token, uri, FontLoader.this, font, node));
        }
    }


    /**
     * A missing URI gives systemSans with no warning; a loaded font gives flag false and no
     * warning. For a URI whose scheme is neither file nor https, including a null scheme,
     * loadTypeface throws INVALID_URI and that error is rethrown rather than replaced by the
     * fallback. An OutOfMemoryError becomes an OUT_OF_MEMORY AssetException carrying the node id.
     */
    public static final Canvas2DResolvedFont loadDynamicFont(CancellationToken token, URI uri, FontLoader loader, Canvas2DFont font, TextNode node) {
        try {
            token.throwIfCancelled();
            if (uri == null) {
                return new Canvas2DResolvedFont(loader.systemSans, (Canvas2DWarning) null, true);
            }
            try {
                String scheme = uri.getScheme();
                Object typeface = loader.loadTypeface(font, scheme, token);
                // A cancel that arrives while the typeface is being built discards the result
                // instead of returning it.
                token.throwIfCancelled();
                return new Canvas2DResolvedFont(typeface, (Canvas2DWarning) null, false);
            } catch (OutOfMemoryError error) {
                throw new AssetException("OUT_OF_MEMORY", "not enough memory to load the dynamic font", node.getId(), error);
            } catch (AssetException error) {
                // These failures must reach the caller instead of falling back to the system font.
                switch (error.getErrorCode()) {
                    case "CANCELLED":
                    case "OUT_OF_MEMORY":
                    case "INVALID_DOCUMENT":
                    case "INVALID_URI":
                        throw error;
                    default:
                        return loader.systemFallback(node.getId());
                }
            } catch (Exception error) {
                // Any other exception, runtime failures included, yields systemSans with a warning
                // naming the node.
                return loader.systemFallback(node.getId());
            }
        } catch (Throwable thrown) {
            // Lets the checked AssetException thrown above leave a method that declares no checked
            // exceptions.
            throw sneakyThrow(thrown);
        }
    }


    @NonNull
    public final Canvas2DResolvedFont systemFallback(@NonNull String nodeId) {
        // Flag true plus a FONT_FALLBACK warning carrying the node id marks that systemSans
        // replaced the requested font.
        return new Canvas2DResolvedFont(this.systemSans, new Canvas2DWarning("FONT_FALLBACK", nodeId, "Dynamic font could not be loaded; systemSans was used."), true);
    }


    /**
     * Streams the file in 8 KiB blocks, checking cancellation before each read, and returns the
     * digest as 64 lowercase hex characters. The running total is checked after each read, so a
     * file that grew past the limit after validateFontFile is still rejected. The stream is closed
     * on success and on failure, and a close error is added to the original failure as a
     * suppressed exception.
     */
    @NonNull
    public final String computeSha256(@NonNull File file, @NonNull CancellationToken token) throws IOException, NoSuchAlgorithmException, AssetWrapException, AssetException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream input = new FileInputStream(file);
        Throwable failure = null;

        try {
            byte[] buffer = new byte[8192];
            long total = 0L;

            while (true) {
                token.throwIfCancelled();
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }

                total += read;
                // Font files larger than 30 MiB are rejected.
                if (total > 31457280L) {
                    throw new AssetWrapException((Throwable) null, 1, (DefaultConstructorMarker) null);
                }

                digest.update(buffer, 0, read);
            }
        } catch (Throwable error) {
            failure = error;
            throw error;
        } finally {
            CloseableKt.closeFinally(input, failure);
        }

        byte[] hash = digest.digest();
        // No separator, prefix or postfix, and limit -1 joins every byte, so the ellipsis text is
        // never used.
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", value -> formatHexByte(value));
    }


    /**
     * %02x prints a byte as its unsigned value in two digits: -1 gives ff, and 10 gives 0a.
     */
    public static final CharSequence formatHexByte(byte value) {
        Object[] args = new Object[]{value};
        String hex = String.format("%02x", Arrays.copyOf(args, args.length));
        return hex;
    }


    /**
     * Rejects anything that is not a readable regular file, as well as sizes outside 1 to 31457280
     * bytes, so an empty file also fails. The bound below 31457281 is the same 30 MiB limit used
     * while hashing.
     */
    public final void validateFontFile(File file) throws AssetWrapException {
        if (!file.isFile() || !file.canRead()) {
            throw new AssetWrapException((Throwable) null, 1, (DefaultConstructorMarker) null);
        } else {
            long length = file.length();
            boolean withinLimit = 1L <= length && length < 31457281L;
            if (!withinLimit) {
                throw new AssetWrapException((Throwable) null, 1, (DefaultConstructorMarker) null);
            }
        }
    }


    @NonNull
    public final Object loadTypeface(Canvas2DFont font, @NonNull String scheme, CancellationToken token) throws IOException, NoSuchAlgorithmException, AssetException {
        CachedFileHandle cacheHandle = null;
        // Set only when the file turned out to be invalid, so the cached copy gets dropped.
        boolean invalidFile = false;

        try {
            try {
                String uri = font.getUri();
                if (uri == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                File file;
                if (Intrinsics.areEqual(scheme, "file")) {
                    file = new File(ImageUriValidator.INSTANCE.parseImageUri(uri));
                    cacheHandle = null;
                } else {
                    // Any other scheme, a null one included, is refused with INVALID_URI, which
                    // loadDynamicFont passes on instead of falling back.
                    if (!Intrinsics.areEqual(scheme, "https")) {
                        throw new AssetException("INVALID_URI", "font URI scheme is unsupported", (String) null, (Throwable) null, 12, (DefaultConstructorMarker) null);
                    }

                    cacheHandle = this.remoteCache.open(new Canvas2DImageSource(uri, font.getSha256(), (String) null, 4, (DefaultConstructorMarker) null), token);
                    file = cacheHandle.getFile();
                }

                this.validateFontFile(file);
                if (Intrinsics.areEqual(scheme, "file")) {
                    String expectedSha = font.getSha256();
                    if (expectedSha != null) {
                        String actualSha = this.computeSha256(file, token);
                        if (!StringsKt.equals(actualSha, expectedSha, true)) {
                            throw new AssetWrapException((Throwable) null, 1, (DefaultConstructorMarker) null);
                        }
                    }
                }

                FontFileChecker.INSTANCE.check(file, token);
                token.throwIfCancelled();
                // An AssetException from the factory keeps its code. Other exceptions are wrapped
                // so that the catch below reports them as FONT_LOAD_FAILED and drops the cached
                // file. OutOfMemoryError passes through unchanged for loadDynamicFont to convert.
                try {
                    return typefaceFactory.load(file);
                } catch (OutOfMemoryError error) {
                    throw error;
                } catch (Exception error) {
                    if (error instanceof AssetException) {
                        throw (AssetException) error;
                    }
                    throw new AssetWrapException(error);
                }
            } catch (AssetWrapException error) {
                invalidFile = true;
                throw new AssetException("FONT_LOAD_FAILED", "dynamic font file is invalid", (String) null, (Throwable) error, 4, (DefaultConstructorMarker) null);
            }
        } finally {
            // Invalidation runs before close, so the bad cached file is dropped while the handle
            // is still open.
            if (invalidFile && cacheHandle != null) {
                cacheHandle.invalidate();
            }

            if (cacheHandle != null) {
                cacheHandle.close();
            }
        }
    }


    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    public static final class FontLoaderFactory {
        public FontLoaderFactory(DefaultConstructorMarker marker) {
            this();
        }


        public FontLoaderFactory() {
        }


        /**
         * A null result from Typeface.createFromFile is treated as an invalid font file.
         */
        public static final Typeface createTypeface(File file) throws AssetWrapException {
            Typeface typeface = Typeface.createFromFile(file);
            if (typeface == null) {
                throw new AssetWrapException((Throwable) null, 1, (DefaultConstructorMarker) null);
            }
            return typeface;
        }


        @NonNull
        public final FontLoader create(@NonNull Context context, @NonNull OkHttpClient httpClient) {
            if (context == null) {
                throw new NullPointerException("context");
            } else if (httpClient == null) {
                throw new NullPointerException("httpClient");
            } else {
                Context appContext = context.getApplicationContext();
                AssetCache.Companion cacheFactory = AssetCache.companion;
                File cacheDir = appContext.getCacheDir();
                AssetCache assetCache = cacheFactory.obtain(new File(cacheDir, "canvas2d/assets"), httpClient);
                FileLoader typefaceLoader = file -> createTypeface(file);
                Typeface typeface = Typeface.SANS_SERIF;
                FontDecisionCache decisions = FontLoader.getDefaultDecisions();
                return new FontLoader(assetCache, typefaceLoader, typeface, decisions);
            }
        }
    }
}
