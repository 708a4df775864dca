/*
 * Builds a value key describing a font request so that requests can be compared and hashed.
 * fromFont stores a SHA-256 hex fingerprint of the URI rather than the URI itself, along with the
 * expected file hash, the fallback name and the raw bits of the size. equals and hashCode cover
 * the same four fields, so two signatures match exactly when all four do.
 */
package canvas2d;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class FontSignature {
    public static final FontSignatureFactory factory = new FontSignatureFactory(null);
    @Nullable
    public final String uriFingerprint;
    @Nullable
    public final String sha256;
    @NonNull
    public final String fallback;
    /**
     * Raw double bits make size equality bitwise: 12.0 matches 12.0, but 0.0 and -0.0 differ.
     */
    public final long sizeBits;


    public FontSignature(@Nullable String uriFingerprint, @Nullable String sha256, @NonNull String fallback, long sizeBits) {
        if (fallback == null) {
            throw new NullPointerException("fallback");
        } else {
            this.uriFingerprint = uriFingerprint;
            this.sha256 = sha256;
            this.fallback = fallback;
            this.sizeBits = sizeBits;
        }
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof FontSignature)) {
            return false;
        } else {
            FontSignature signature = (FontSignature) other;
            if (!Intrinsics.areEqual(this.uriFingerprint, signature.uriFingerprint)) {
                return false;
            } else if (!Intrinsics.areEqual(this.sha256, signature.sha256)) {
                return false;
            } else if (!Intrinsics.areEqual(this.fallback, signature.fallback)) {
                return false;
            } else {
                return this.sizeBits == signature.sizeBits;
            }
        }
    }


    @Override
    public int hashCode() {
        String fingerprint = this.uriFingerprint;
        int result = (fingerprint != null ? fingerprint.hashCode() : 0) * 31;
        String sha = this.sha256;
        // Null strings contribute 0, and the multiply-by-31 chain over the same four fields keeps
        // hashCode consistent with equals.
        return (((result + (sha != null ? sha.hashCode() : 0)) * 31 + this.fallback.hashCode()) * 31 + Long.hashCode(this.sizeBits));
    }


    @NonNull
    @Override
    public String toString() {
        return "Canvas2DFontSignature(uriFingerprint=" + this.uriFingerprint + ", sha256=" + this.sha256 + ", fallback=" + this.fallback + ", sizeBits=" + this.sizeBits + ")";
    }


    public static final class FontSignatureFactory {
        public FontSignatureFactory(DefaultConstructorMarker marker) {
            this();
        }


        public FontSignatureFactory() {
        }


        @NonNull
        public final FontSignature fromFont(@NonNull Canvas2DFont font) throws NoSuchAlgorithmException {
            if (font == null) {
                throw new NullPointerException("font");
            } else {
                String uri = font.getUri();
                String fingerprint = uri != null ? this.sha256Hex(uri) : null;
                String sha = font.getSha256();
                String fallback = font.getFallback();
                // doubleToLongBits maps every NaN to one bit pattern, so two NaN sizes produce
                // equal signatures.
                long sizeBits = Double.doubleToLongBits(font.getSize());
                return new FontSignature(fingerprint, sha, fallback, sizeBits);
            }
        }


        /**
         * Hashes the UTF-8 bytes and writes two lowercase hex characters per byte, high nibble
         * first, giving 64 characters. For a byte of -1, masking with 0xff gives 255, so both the
         * high and the low nibble are 15 and the pair is ff.
         */
        public final String sha256Hex(String value) throws NoSuchAlgorithmException {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = value.getBytes(kotlin.text.Charsets.UTF_8);
            byte[] hash = digest.digest(bytes);
            char[] hex = new char[hash.length * 2];
            int index = 0;

            for (byte current : hash) {
                int position = index * 2;
                hex[position] = "0123456789abcdef".charAt((current & 0xff) >>> 4);
                hex[position + 1] = "0123456789abcdef".charAt(current & 0xf);
                index++;
            }

            return new String(hex);
        }
    }
}
