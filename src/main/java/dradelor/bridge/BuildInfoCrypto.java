package dradelor.bridge;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Body cipher of the info server: a 16-byte random IV, then the UTF-8 text XORed with a keystream
 * whose blocks are SHA-256(key | IV | block counter, big-endian int). The key is hidden in the
 * app; here it comes from a setting (system property cast.info.key), empty when unset.
 */
public final class BuildInfoCrypto {
    private static final int IV_LENGTH = 16;

    private BuildInfoCrypto() {
    }

    public static byte[] encrypt(String content) {
        byte[] key = key();
        if (key.length == 0) {
            throw new IllegalStateException("no info key set");
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] body = content.getBytes(StandardCharsets.UTF_8);
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(xor(key, iv, body), 0, out, IV_LENGTH, body.length);
        return out;
    }

    /**
     * Null when no key is set or the data is too short to hold an IV.
     */
    public static String decrypt(byte[] data) {
        byte[] key = key();
        if (key.length == 0 || data == null || data.length < IV_LENGTH) {
            return null;
        }
        byte[] iv = Arrays.copyOf(data, IV_LENGTH);
        byte[] body = Arrays.copyOfRange(data, IV_LENGTH, data.length);
        return new String(xor(key, iv, body), StandardCharsets.UTF_8);
    }

    private static byte[] key() {
        return System.getProperty("cast.info.key", "").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * XORs data with the keystream of key and iv; the same call encrypts and decrypts.
     */
    static byte[] xor(byte[] key, byte[] iv, byte[] data) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] out = new byte[data.length];
            for (int block = 0; block * 32 < data.length; block++) {
                sha.update(key);
                sha.update(iv);
                sha.update(new byte[]{(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
                byte[] stream = sha.digest();
                for (int i = 0; i < 32 && block * 32 + i < data.length; i++) {
                    out[block * 32 + i] = (byte) (data[block * 32 + i] ^ stream[i]);
                }
            }
            return out;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
