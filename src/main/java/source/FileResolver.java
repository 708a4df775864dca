package source;

import android.net.Uri;

import com.talterio.toolkit.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Copies a package named by an assets:/// or file:// uri into a fresh directory of its own under
 * tempDir (the installer unpacks beside it and removes that directory afterwards).
 */
public final class FileResolver {
    private FileResolver() {
    }

    public static File resolve(Uri uri, File tempDir) {
        String path = uri.getPath();
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("no file in " + uri);
        }
        File dir = new File(tempDir, UUID.randomUUID().toString());
        File target = new File(dir, new File(path).getName());
        try {
            Files.createDirectories(dir.toPath());
            try (InputStream in = open(uri, path)) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return target;
    }

    private static InputStream open(Uri uri, String path) throws IOException {
        if ("assets".equals(uri.getScheme())) {
            return Utils.getApp().getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        }
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(path);
        }
        throw new IllegalArgumentException("unsupported uri " + uri);
    }
}
