package crypto;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Decrypts a downloaded package: a 16-byte IV, then the file XORed with a keystream whose blocks
 * are SHA-256(key | IV | block counter, big-endian int). The key is hidden in the app; here it
 * comes from a setting (system property cast.package.key), empty when unset.
 */
public final class FileDecryptor {
    private static final int IV_LENGTH = 16;

    private FileDecryptor() {
    }

    public static void decrypt(File src, File dst) {
        byte[] key = System.getProperty("cast.package.key", "").getBytes(StandardCharsets.UTF_8);
        if (key.length == 0) {
            throw new IllegalStateException("no package key set");
        }
        try {
            byte[] data = Files.readAllBytes(src.toPath());
            if (data.length < IV_LENGTH) {
                throw new IOException("package too short: " + src);
            }
            byte[] iv = Arrays.copyOf(data, IV_LENGTH);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] out = Arrays.copyOfRange(data, IV_LENGTH, data.length);
            byte[] stream = null;
            for (int i = 0; i < out.length; i++) {
                if (i % 32 == 0) {
                    int block = i / 32;
                    sha.update(key);
                    sha.update(iv);
                    sha.update(new byte[]{(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
                    stream = sha.digest();
                }
                out[i] ^= stream[i % 32];
            }
            Files.write(dst.toPath(), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
