/*
 * Keeps downloaded APKs in one directory, naming them by version code. A download goes to
 * "<code>.apk.part" and is renamed to "<code>.apk" once it is complete. createPartialFile creates
 * the directory and removes any old partial file before writing starts, and promotePartialFile
 * does the rename. deleteVersionFiles and clearDirectory remove leftover files. Failures are
 * raised as IOExceptions whose messages are short codes.
 */
package app.update;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateFileStore {
    public final File directory;

    public UpdateFileStore(File directory) {
        Intrinsics.checkNotNullParameter(directory, "directory");
        this.directory = directory;
    }

    public final void clearDirectory() {
        // listFiles returns null when the directory is missing or unreadable; in that case nothing
        // is deleted.
        File[] fileArrListFiles = this.directory.listFiles();
        if (fileArrListFiles == null) {
            fileArrListFiles = new File[0];
        }
        int length = fileArrListFiles.length;
        for (int i = 0; i < length; i++) {
            File file = fileArrListFiles[i];
            // Only plain files are removed, so a subdirectory leaves the directory non-empty and
            // the final delete does nothing. Delete results are ignored.
            if (file.isFile()) {
                file.delete();
            }
        }
        this.directory.delete();
    }

    public final File getCompleteApkFile(long versionCode) {
        // Version 120 gives "120.apk" in the store directory.
        return new File(this.directory, versionCode + ".apk");
    }

    public final File getPartialApkFile(long versionCode) {
        return new File(this.directory, versionCode + ".apk.part");
    }

    public final void deleteVersionFiles(long versionCode) {
        getPartialApkFile(versionCode).delete();
        getCompleteApkFile(versionCode).delete();
    }

    public final void ensureDirectory() throws IOException {
        // An existing path skips mkdirs; if it is a plain file, the next check fails with
        // UPDATE_DIR_INVALID.
        if (!this.directory.exists() && !this.directory.mkdirs()) {
            throw new IOException("UPDATE_DIR_CREATE_FAILED");
        }
        if (!this.directory.isDirectory()) {
            throw new IOException("UPDATE_DIR_INVALID");
        }
    }

    public final File createPartialFile(long versionCode) throws IOException {
        ensureDirectory();
        File partialApkFile = getPartialApkFile(versionCode);
        // The file itself is not created here; the caller creates it when it starts writing.
        if (!partialApkFile.exists() || partialApkFile.delete()) {
            return partialApkFile;
        }
        throw new IOException("PARTIAL_DELETE_FAILED");
    }

    public final File promotePartialFile(long versionCode) throws IOException {
        File partialApkFile = getPartialApkFile(versionCode);
        File completeApkFile = getCompleteApkFile(versionCode);
        if (!partialApkFile.isFile()) {
            throw new IOException("PARTIAL_MISSING");
        }
        // Any old complete file is removed first so the rename target is free.
        if (completeApkFile.exists() && !completeApkFile.delete()) {
            throw new IOException("COMPLETE_DELETE_FAILED");
        }
        if (partialApkFile.renameTo(completeApkFile)) {
            return completeApkFile;
        }
        throw new IOException("APK_PROMOTE_FAILED");
    }
}
