/*
 * Packs a file tree into a zip through a recursive walk that streams each file into one
 * ZipOutputStream, and unpacks a zip entry by entry into a directory, creating folders as it goes.
 * Entry names are relative to the source's parent, so the source's own name is the top level of
 * the archive.
 */
package com.talterio.toolkit.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers.
 */
public final class ZipUtils {

    /**
     * Zips a file, or a directory with its tree, into zipFile. Returns false on any I/O error.
     */
    public static boolean zipFile(File srcFile, File zipFile) {
        if (srcFile == null || zipFile == null || !srcFile.exists()) return false;
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // An empty prefix makes names relative: zipping a folder photos that holds a.jpg gives
            // the entries photos/ and photos/a.jpg.
            zip(srcFile, "", zos);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void zip(File src, String parent, ZipOutputStream zos) throws IOException {
        String name = parent + src.getName();
        if (src.isDirectory()) {
            // listFiles gives null when the directory cannot be read; the folder still gets its
            // own entry, which also keeps empty folders in the archive.
            File[] children = src.listFiles();
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            if (children != null) {
                for (File child : children) zip(child, name + "/", zos);
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        try (InputStream in = new BufferedInputStream(new FileInputStream(src))) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) zos.write(buf, 0, n);
        }
        zos.closeEntry();
    }

    /**
     * Unpacks zipFile into destDir, keeping the entries' paths.
     */
    public static void unzipFile(File zipFile, File destDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            String destPath = destDir.getCanonicalPath();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(destDir, entry.getName());
                String outPath = out.getCanonicalPath();
                // Canonical paths resolve .. and links, so an entry such as ../x lands outside
                // destDir and is refused, while entries already unpacked stay on disk; the
                // separator suffix keeps a sibling such as out2 from passing as inside out.
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                    throw new IOException("entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) throw new IOException("cannot create " + out);
                    continue;
                }
                File parent = out.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
                // An existing file at this path is overwritten.
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
                }
            }
        }
    }
}
