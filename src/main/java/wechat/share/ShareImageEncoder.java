/*
 * Prepares images for a WeChat image share. parseRequest turns raw string arguments into a request
 * with an absolute file and a known scene. validateSourceFile checks that the file exists, is a
 * readable regular file and is at most 25 MiB. encodeThumbnail decodes the image downsampled and
 * re-encodes it as JPEG until it fits in 64 KiB. Failures are reported as ShareException with
 * fixed codes such as INVALID_PARAMS, IMAGE_DECODE_FAILED or THUMBNAIL_FAILED.
 */
package wechat.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class ShareImageEncoder {
public static final ShareImageEncoder INSTANCE = new ShareImageEncoder();
/**
 * Qualities are tried in this order at each size, highest first. The first encoding that is
 * non-empty and at most 65536 bytes is returned.
 */
public static final int[] JPEG_QUALITIES = {85, 70, 55, 40, 25};
public final byte[] encodeThumbnail(File source) throws ShareException {
    Intrinsics.checkNotNullParameter(source, "source");
    // The bounds-only decode reads width and height without allocating pixels. If either dimension
    // comes back non-positive, the method throws IMAGE_DECODE_FAILED from its final else branch.
    BitmapFactory.Options boundsOnly = new BitmapFactory.Options();
    boundsOnly.inJustDecodeBounds = true;
    try {
        BitmapFactory.decodeFile(source.getAbsolutePath(), boundsOnly);
    } catch (RuntimeException e) {
        throw new ShareException("IMAGE_DECODE_FAILED", "image cannot be decoded");
    } catch (OutOfMemoryError e) {
        throw new ShareException("IMAGE_DECODE_FAILED", "image cannot be decoded");
    }

    if (boundsOnly.outWidth > 0 && boundsOnly.outHeight > 0) {
        // Double the sample size until the decoded image is at most 256 px on each side.
        int sampleSize;
        // Example for a 1000 x 600 image: 1000/1 and 1000/2 exceed 256, while 1000/4 = 250 and
        // 600/4 = 150 do not. The sample size is therefore 4, and the decode comes out at about
        // 250 x 150.
        for(sampleSize = 1; boundsOnly.outWidth / sampleSize > 256 || boundsOnly.outHeight / sampleSize > 256; sampleSize *= 2) {
        }

        Bitmap decoded;
        try {
            BitmapFactory.Options sampled = new BitmapFactory.Options();
            sampled.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), sampled);
            // A null bitmap means the full decode failed even though the bounds were read.
            if (bitmap == null) {
                throw new ShareException("IMAGE_DECODE_FAILED", "image cannot be decoded");
            } else {
                decoded = bitmap;
            }
        } catch (ShareException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ShareException("IMAGE_DECODE_FAILED", "image cannot be decoded");
        } catch (OutOfMemoryError e) {
            throw new ShareException("IMAGE_DECODE_FAILED", "image cannot be decoded");
        }

        Bitmap current = decoded;

        try {
            while (true) {
                for (int quality : JPEG_QUALITIES) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    if (current.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                        byte[] bytes = stream.toByteArray();
                        Intrinsics.checkNotNull(bytes);
                        // An empty array is rejected along with an oversized one, the same bounds
                        // that validateThumbnail enforces.
                        if (bytes.length != 0 && bytes.length <= 65536) {
                            return bytes;
                        }
                    }
                }

                // Gives up once every quality has failed at a size of 24 x 24 or smaller. The
                // break leads to the THUMBNAIL_FAILED throw after the finally block.
                if (current.getWidth() <= 24 && current.getHeight() <= 24) {
                    break;
                }

                // Shrink to three quarters of the current size and try the qualities again.
                int thumbWidth = RangesKt.coerceAtLeast(current.getWidth() * 3 / 4, 1);
                // Continuing the example, 250 x 150 becomes 187 x 112, then 140 x 84. Integer
                // division rounds down, and the floor of 1 keeps each side positive.
                int thumbHeight = RangesKt.coerceAtLeast(current.getHeight() * 3 / 4, 1);

                Bitmap scaled;
                try {
                    scaled = Bitmap.createScaledBitmap(current, thumbWidth, thumbHeight, true);
                } catch (RuntimeException e) {
                    throw new ShareException("THUMBNAIL_FAILED", "thumbnail generation failed");
                } catch (OutOfMemoryError e) {
                    throw new ShareException("THUMBNAIL_FAILED", "thumbnail generation failed");
                }

                Intrinsics.checkNotNull(scaled);
                // The previous intermediate bitmap is recycled as soon as it is replaced, but the
                // first decoded bitmap is kept until the finally block.
                if (current != decoded) {
                    current.recycle();
                }

                current = scaled;
            }
        } catch (ShareException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ShareException("THUMBNAIL_FAILED", "thumbnail generation failed");
        } catch (OutOfMemoryError e) {
            throw new ShareException("THUMBNAIL_FAILED", "thumbnail generation failed");
        } finally {
            // This runs on return as well as on failure. toByteArray has already copied the bytes,
            // so recycling the bitmaps here does not touch the returned array.
            if (current != decoded) {
                current.recycle();
            }

            decoded.recycle();
        }
        throw new ShareException("THUMBNAIL_FAILED", "thumbnail generation failed");
    } else {
        throw new ShareException("IMAGE_DECODE_FAILED", "image cannot be decoded");
    }
}



public final WechatImageShareRequest parseRequest(String requestId, String path, String scene) throws ShareException {
    // A null or blank requestId or path is rejected first, before the path is examined.
    if (requestId != null && !StringsKt.isBlank(requestId) && path != null && !StringsKt.isBlank(path)) {
        File file;
        try {
            file = new File(path);
        } catch (RuntimeException e) {
            throw new ShareException("INVALID_PARAMS", "path must be an absolute raw path");
        }

        if (file.isAbsolute()) {
            ShareScene share;
            // scene is compared with the string values of SESSION and TIMELINE. Null or any other
            // text gives UNSUPPORTED_SCENE.
            if (Intrinsics.areEqual(scene, ShareScene.SESSION.getValue())) {
                share = ShareScene.SESSION;
            } else if (Intrinsics.areEqual(scene, ShareScene.TIMELINE.getValue())) {
                share = ShareScene.TIMELINE;
            } else {
                throw new ShareException("UNSUPPORTED_SCENE", "scene must be session or timeline");
            }

            return new WechatImageShareRequest(requestId, file, share);
        } else {
            throw new ShareException("INVALID_PARAMS", "path must be an absolute raw path");
        }
    } else {
        throw new ShareException("INVALID_PARAMS", "requestId and path must be non-empty strings");
    }
}

public final File validateSourceFile(File source) throws ShareException {
    Intrinsics.checkNotNullParameter(source, "source");
    // The checks run in order, so a missing file reports FILE_NOT_FOUND before readability or size
    // is checked. The limit of 26214400 bytes is 25 MiB.
    if (!source.exists()) {
        throw new ShareException("FILE_NOT_FOUND", "image file does not exist");
    } else if (!source.isFile() || !source.canRead()) {
        throw new ShareException("FILE_NOT_READABLE", "image file is not readable");
    } else if (source.length() > 26214400L) {
        throw new ShareException("IMAGE_TOO_LARGE", "image exceeds 25 MiB");
    } else {
        return source;
    }
}

public final byte[] validateThumbnail(byte[] thumbnail) throws ShareException {
    Intrinsics.checkNotNullParameter(thumbnail, "thumbnail");
    // Accepts only 1 to 65536 bytes, the same test encodeThumbnail applies before returning.
    if (thumbnail.length != 0 && thumbnail.length <= 65536) {
        return thumbnail;
    } else {
        throw new ShareException("THUMBNAIL_FAILED", "thumbnail generation failed");
    }
}
}
