/*
 * Copies a package archive named by an assets or file URI into a folder of its own under tempDir
 * and returns the copy. resolve builds the destination and open picks the stream by scheme; any
 * failure to create the folder or read the source becomes an InstallException with code 101.
 */
package source;

import android.net.Uri;

import com.talterio.toolkit.utils.Utils;

import install.InstallException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Brings a package archive into the install work area: an "assets:///name" or "file://path" URI
 * is copied to tempDir/<time>/<name>, so each install works on its own copy.
 */
public final class FileResolver {

    public static File resolve(Uri uri, File tempDir) {
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if (path == null || path.isEmpty()) {
            throw new InstallException(101, "安装包路径为空 " + uri);
        }
        File dir = new File(tempDir, String.valueOf(System.nanoTime()));
        File dst = new File(dir, new File(path).getName());
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            try (InputStream in = open(scheme, path)) {
                Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new InstallException(101, "安装包读取失败 " + e.getMessage());
        }
        return dst;
    }

    private static InputStream open(String scheme, String path) throws IOException {
        if ("assets".equals(scheme)) {
            // Asset names are relative to the assets root, so the URI path's leading slash is
            // dropped: /app.apk opens app.apk.
            return Utils.getApp().getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        }
        // A URI with no scheme is read as a plain file path.
        if ("file".equals(scheme) || scheme == null) {
            return new FileInputStream(path);
        }
        throw new IOException("unsupported uri scheme: " + scheme);
    }
}
