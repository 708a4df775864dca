/*
 * Derives a file name from the URI, fetches it with a new OkHttpClient on the calling thread and
 * streams the body into dir, returning the written file.
 */
package download;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking download of one file into a directory, named after the URL's last path segment.
 */
public class FileDownloader {
    public File download(File dir, Uri uri) throws IOException {
        String name = uri.getLastPathSegment();
        // Only the part after any slash is kept so the name stays a single path component.
        if (name != null) name = name.substring(name.lastIndexOf('/') + 1);
        // Null, empty, . and .. fall back to the name download.
        File target = new File(dir, name == null || name.isEmpty() || name.equals(".") || name.equals("..") ? "download" : name);
        Request request = new Request.Builder().url(uri.toString()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("download failed: " + response.code() + " " + uri);
            }
            try (InputStream in = response.body().byteStream()) {
                // An existing file of that name is overwritten.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return target;
    }
}
