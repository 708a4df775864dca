package com.talterio.toolkit.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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

    /**
     * True when dir is a directory afterwards (made with its parents if missing).
     */
    public static boolean createOrExistsDir(File dir) {
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /**
     * The file's MD5 as lower-case hex; "" when it cannot be read.
     */
    public static String getFileMD5ToString(File file) {
        try (InputStream in = new DigestInputStream(new FileInputStream(file), MessageDigest.getInstance("MD5"))) {
            byte[] buf = new byte[8192];
            while (in.read(buf) != -1) {
                // reading feeds the digest
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : ((DigestInputStream) in).getMessageDigest().digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
