package com.talterio.toolkit.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;

/**
 * 文件类型工具类, get mimetype
 */
public class FileTypeUtils {
    public static final String ALL_AUDIOS = "audio/*";
    public static final String ALL_IMAGES = "image/*";
    public static final String ALL_APP = "application/*";
    public static final String ALL_VIDEOS = "video/*";
    public static final String ALL_TEXT = "text/*";
    public static final String ALL_MIME_TYPES = "*/*";

    /**
     * This map is public and mutable, so entries put in by callers after class loading also take
     * part in lookups. A later put with the same key replaces the earlier value.
     */
    public static final HashMap<String, String> extensionToMimeType = new HashMap<String, String>();

    static {
        // text
        extensionToMimeType.put("asm", "text/x-asm"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("def", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("in", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("rc", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("list", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("log", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("pl", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("prop", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("properties", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("rc", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("epub", "application/epub+zip"); //$NON-NLS-1$//$NON-NLS-2$
        extensionToMimeType.put("ibooks", "application/x-ibooks+zip"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("ifb", "text/calendar"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("eml", "message/rfc822"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("msg", "application/vnd.ms-outlook"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("ace", "application/x-ace-compressed"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("bz", "application/x-bzip"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("bz2", "application/x-bzip2"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("cab", "application/vnd.ms-cab-compressed"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("gz", "application/x-gzip"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("lrf", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("jar", "application/java-archive"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("xz", "application/x-xz"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("Z", "application/x-compress"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("bat", "application/x-msdownload"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("ksh", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("sh", "application/x-sh"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("db3", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$

        // ttf、otf、psf
        extensionToMimeType.put("otf", "application/x-font-otf"); //$NON-NLS-1$
        extensionToMimeType.put("ttf", "application/x-font-ttf"); //$NON-NLS-1$
        extensionToMimeType.put("psf", "application/x-font-linux-psf"); //$NON-NLS-1$

        // Pictures
        extensionToMimeType.put("png", "image/png"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("jpg", "image/jpg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("jpeg", "image/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("cgm", "image/cgm"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("btif", "image/prs.btif"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("dwg", "image/vnd.dwg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("dxf", "image/vnd.dxf"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("fbs", "image/vnd.fastbidsheet"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("fpx", "image/vnd.fpx"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("fst", "image/vnd.fst"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("mdi", "image/vnd.ms-mdi"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("npx", "image/vnd.net-fpx"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("xif", "image/vnd.xiff"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("pct", "image/x-pict"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("pic", "image/x-pict"); //$NON-NLS-1$ //$NON-NLS-2$

        // Audio
        extensionToMimeType.put("adp", "audio/adpcm"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("au", "audio/basic"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("snd", "audio/basic"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("m2a", "audio/mpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("m3a", "audio/mpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("oga", "audio/ogg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("spx", "audio/ogg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("aac", "audio/x-aac"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("mka", "audio/x-matroska"); //$NON-NLS-1$ //$NON-NLS-2$
        // These wildcard values pass the isAudio prefix check but name no concrete type.
        extensionToMimeType.put("ac3", "audio/*"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("mid", "audio/*"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("ape", "audio/*"); //$NON-NLS-1$ //$NON-NLS-2$

        // Video
        extensionToMimeType.put("jpgv", "video/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("jpgm", "video/jpm"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("jpm", "video/jpm"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("mj2", "video/mj2"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("mjp2", "video/mj2"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("mpa", "video/mpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("ogv", "video/ogg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("flv", "video/x-flv"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("mkv", "video/x-matroska"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("ts", "video/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("dat", "video/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("mts", "video/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("rm", "video/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("rmvb", "video/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("webm", "video/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
        extensionToMimeType.put("m2ts", "video/jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * 提取文件名称的后缀
     * .doc/.docx--->doc/docx
     */
    public static String getExtension(String file) {
        // Only the part after the last dot is returned: "a.tar.gz" gives "gz", ".bashrc" gives
        // "bashrc", and "name." gives an empty string. A null or empty name, or one without a dot,
        // gives null.
        if (!TextUtils.isEmpty(file) && file.contains("."))
            return file.substring(file.lastIndexOf(".") + 1);
        return null;
    }

    /**
     * 根据路径的mimetype
     */
    public static String getMimeType(String path) {
        // Only the name part of the path is used for the extension, so dots in parent directories
        // are ignored. A null path throws NullPointerException from the File constructor.
        File file = new File(path);
        return getMimeType(file);
    }

    public static String getMimeType(File file) {
        // The file must exist on disk. A missing file returns null even when its extension is in
        // the table.
        if (file != null && file.exists()) {
            // The extension comes from the file name only, never from the file contents.
            String ext = getExtension(file.getName());
            String mimeType = null;
            // An empty extension, as from a name ending in a dot, skips both lookups and yields
            // null.
            if (!TextUtils.isEmpty(ext)) {
                // 其一
                mimeType = extensionToMimeType.get(ext.toLowerCase());
                if (!TextUtils.isEmpty(mimeType))
                    return mimeType;
                // 其二
                MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                // The platform map gets the extension in its original case and may return null for
                // an unknown extension. That null is returned to the caller as is.
                mimeType = mimeMap.getMimeTypeFromExtension(ext);
                return mimeType;
            }
        }
        return null;
    }

    public static boolean isPicture(String path) {
        return isPicture(new File(path));
    }

    // 图片
    public static boolean isPicture(File file) {
        String mimeType = getMimeType(file);
        // image/xxx
        return !TextUtils.isEmpty(mimeType) && mimeType.startsWith("image");
    }

    // 视频
    public static boolean isVideo(File file) {
        String mimeType = getMimeType(file);
        // video/xxx
        return !TextUtils.isEmpty(mimeType) && mimeType.startsWith("video");
    }

    public static boolean isAudio(File file) {
        String mimeType = getMimeType(file);
        return !TextUtils.isEmpty(mimeType) && mimeType.startsWith("audio");
    }
}
