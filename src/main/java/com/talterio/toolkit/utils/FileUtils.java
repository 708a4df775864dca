package com.talterio.toolkit.utils;

import java.io.File;

/**
 * File helpers.
 */
public final class FileUtils {

    /**
     * Deletes a file, or a directory with everything in it. A null or missing file counts as
     * deleted.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) return true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!delete(child)) return false;
                }
            }
        }
        return file.delete();
    }
}
