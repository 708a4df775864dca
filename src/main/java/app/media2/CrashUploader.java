/*
 * Uploads a file under a category id, zipping it first unless its name already ends in .zip, and
 * deletes whatever file was sent once the upload returns or throws. uploadCrash and uploadMirror
 * only turn stored UTF-8 bytes into a category id and delegate to upload.
 */
package app.media2;

import com.talterio.toolkit.utils.FileUtils;
import com.talterio.toolkit.utils.ZipUtils;
import com.talterio.toolkit.utils.log.L;

import config.EncodedStrings;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import upload.UploadClient;

import java.io.File;

public final class CrashUploader {

    public static final CrashUploader INSTANCE = new CrashUploader();

    public void uploadCrash(File f) {
        byte[] c = EncodedStrings.CRASH_CATEGORY_ID;
        upload(new String(c, Charsets.UTF_8), f);
    }

    public void uploadMirror(File f) {
        byte[] c = EncodedStrings.MIRROR_CATEGORY_ID;
        upload(new String(c, Charsets.UTF_8), f);
    }

    public void upload(String categoryId, File file) {
        if (file == null) {
            L.logD("upload file NULL");
            return;
        }

        if (!file.exists()) {
            L.logD("upload file not exists");
            return;
        }

        // The suffix check is case-sensitive, so a name ending in .ZIP is zipped again into
        // name.ZIP.zip.
        boolean zip = StringsKt.endsWith(file.getName(), ".zip", false);
        if (!zip) {
            File tmp = new File(file.getParentFile(), file.getName() + ".zip");
            // Any archive left at the target path is removed first, so zipFile writes into a fresh
            // file.
            FileUtils.delete(tmp);
            if (ZipUtils.zipFile(file, tmp)) {
                file = tmp;
            } else {
                L.logD("upload file create zip failed");
                return;
            }
        }

        try {
            UploadClient.upload(categoryId, file);
        } finally {
            // Only the file handed to the client is deleted; when a zip copy was made, the source
            // file stays on disk.
            FileUtils.delete(file);
        }
    }
}
