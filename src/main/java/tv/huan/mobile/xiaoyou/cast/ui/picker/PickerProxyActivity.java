/*
 * Lets a host pick local media or files through a system picker and copies each chosen item into
 * the app cache, reporting the outcome through PickerModule.Companion. onCreate reads the mode,
 * media type, selection limit and MIME filters from the launch intent and starts either the Photo
 * Picker or a GET_CONTENT chooser. onActivityResult collects the returned URIs, trims them to the
 * limit and hands them to the single-thread executor. There exportPickedFiles calls importUri for
 * each URI, then resolves the whole list or rejects with one error code, and finally finishes the
 * activity on the UI thread.
 */
package tv.huan.mobile.xiaoyou.cast.ui.picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.talterio.toolkit.utils.log.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import app.media.PickedItem;

import tv.huan.mobile.xiaoyou.cast.module.PickerModule;

/**
 * 用系统选择器选择手机本地文件并导入到应用缓存目录。
 *
 * 通过 Intent 启动。
 * 生命周期：
 *   onCreate          → 启动系统选择器
 *   onActivityResult   → 交给 executor 线程导出文件
 *   onDestroy          → 关闭 executor
 */
public final class PickerProxyActivity extends Activity {

    /**
     * Launch extras read in onCreate. Any mode other than MODE_MEDIA gets the generic GET_CONTENT
     * chooser, but only MODE_FILE forces every imported item to type file.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_MEDIA_TYPE = "mediaType";
    public static final String EXTRA_SELECTION_LIMIT = "selectionLimit";
    public static final String EXTRA_MIME_TYPES = "mimeTypes";
    public static final String MODE_MEDIA = "media";
    public static final String MODE_FILE = "file";

    /**
     * A single thread runs the copy off the UI thread. onDestroy calls shutdown, which refuses new
     * work but lets an export already submitted run to the end.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set from the intent in onCreate and read later by importUri on the executor thread to choose
     * the item type.
     */
    public String mode = MODE_MEDIA;
    /**
     * Exactly 1 means single select; 0 or negative means multi-select with no cap; larger values
     * cap the count in buildPickerIntent and onActivityResult.
     */
    public int selectionLimit = 1;

    /**
     * 读取启动参数并打开系统选择器；宿主被重建时直接以 INTERRUPTED 结束。
     * selectionLimit 默认 1（单选）。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the system rebuilt this activity. Rather than launching a second
        // picker, the pending request is rejected with INTERRUPTED.
        if (savedInstanceState != null) {
            PickerModule.Companion.rejectWith("INTERRUPTED", "host recreated");
            finish();
            return;
        }
        try {
            mode = getIntent().getStringExtra(EXTRA_MODE);
            if (mode == null) mode = MODE_MEDIA;
            String mediaType = getIntent().getStringExtra(EXTRA_MEDIA_TYPE);
            if (mediaType == null) mediaType = "all";
            selectionLimit = getIntent().getIntExtra(EXTRA_SELECTION_LIMIT, 1);
            String[] mimeTypes = getIntent().getStringArrayExtra(EXTRA_MIME_TYPES);

            Intent pickerIntent = buildPickerIntent(mode, mediaType, selectionLimit, mimeTypes);
            // onActivityResult checks this request code; a result with any other code just
            // finishes.
            startActivityForResult(pickerIntent, 0x9101);
        } catch (Exception e) {
            L.logE("picker launch failed", e);
            // Launch errors, such as no app able to handle the intent, are reported as
            // EXPORT_FAILED. The message falls back to "launch failed" when the exception has
            // none.
            PickerModule.Companion.rejectWith("EXPORT_FAILED", e.getMessage() != null ? e.getMessage() : "launch failed");
            finish();
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A foreign request code closes the activity without resolving or rejecting PickerModule.
        if (requestCode != 0x9101) {
            finish();
            return;
        }

        // Cancelling the picker, or getting no data intent, counts as an empty selection rather
        // than an error.
        if (resultCode != RESULT_OK || data == null) {
            PickerModule.Companion.resolveEmpty();
            finish();
            return;
        }

        final List<Uri> uris = extractUris(data);
        // This covers an OK result that has neither clip data nor a data URI.
        if (uris.isEmpty()) {
            PickerModule.Companion.resolveEmpty();
            finish();
            return;
        }

        final int limit = selectionLimit;
        // GET_CONTENT cannot cap the count, so the cap is enforced here. Example: limit 3 with 5
        // URIs returned keeps the first 3; limit 0 keeps all 5.
        final List<Uri> effectiveUris = limit > 0
                ? CollectionsKt.take(uris, limit)
                : uris;

        final ContentResolver contentResolver = getApplicationContext().getContentResolver();
        final PickerProxyActivity activity = this;

        // The copy may be slow, so it runs on the executor. The activity stays open until
        // finishOnUi closes it.
        executor.execute(() -> exportPickedFiles(effectiveUris, activity, contentResolver));
    }

    /**
     * 根据 mediaType 和能力等级构建选择器 Intent。
     *
     * 模式总览：
     *   media + 支持 PickImages  → Photo Picker
     *   media + 不支持 PickImages → GET_CONTENT 按图片/视频类型过滤
     *   file                     → GET_CONTENT（通用文档选择）
     */
    public final Intent buildPickerIntent(String mode, String mediaType, int limit, String[] mimeTypes) {
        // ── Photo Picker 优先（API 33+ 原生，API 30+ 需 extension 2 模块更新）──
        if (MODE_MEDIA.equals(mode) && isPickImagesSupported()) {
            // For mediaType "all", or any other value, no type is set, so the picker offers both
            // images and videos.
            Intent pickIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if ("image".equals(mediaType)) {
                pickIntent.setType("image/*");
            } else if ("video".equals(mediaType)) {
                pickIntent.setType("video/*");
            }
            // Example: limit 3 with a platform maximum of 100 asks for 3, and limit 0 asks for
            // 100. With limit 1 the extra is left out, so the picker stays single select.
            if (isMultiSelect()) {
                int maxLimit = getPickImagesMaxLimit();
                int effectiveMax = (limit > 0) ? Math.min(limit, maxLimit) : maxLimit;
                pickIntent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, effectiveMax);
            }
            return pickIntent;
        }

        // ── GET_CONTENT 回退（Photo Picker 不可用时）────────────────────────────
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // OPENABLE keeps the choices to URIs that openInputStream can read, which importUri needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (isMultiSelect()) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        if (MODE_MEDIA.equals(mode)) {
            // 旧版 API 不支持 selectionLimit，通过 ALLOW_MULTIPLE extra 启用多选
            if ("image".equals(mediaType)) {
                intent.setType("image/*");
            } else if ("video".equals(mediaType)) {
                intent.setType("video/*");
            } else {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
        } else {
            // file 模式：宿主透传 mimeTypes extra，默认通配
            intent.setType("*/*");
            // With a null or empty filter, any type stays selectable.
            if (mimeTypes != null && mimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
        }

        return intent;
    }

    /** API 33+ 无条件支持；API 30+ 检查扩展模块版本 ≥ 2 */
    public final boolean isPickImagesSupported() {
        // Short-circuit evaluation calls SdkExtensions only on API 30 or later, where that class
        // exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && android.os.ext.SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2);
    }

    /** 是否允许多选。宿主 selectionLimit=1 表示单选，其他值表示多选。 */
    public final boolean isMultiSelect() {
        // 0, negative and values above 1 all enable multi-select.
        return selectionLimit != 1;
    }

    /** Photo Picker 允许的最大选择数量；不支持 Photo Picker 时不限 */
    public final int getPickImagesMaxLimit() {
        // MediaStore.getPickImagesMaxLimit exists from API 33, or from API 30 with extension 2.
        return isPickImagesSupported()
                ? MediaStore.getPickImagesMaxLimit()
                : Integer.MAX_VALUE;
    }

    // ── 多图 URI 解析 ─────────────────────────────────────────────

    public final List<Uri> extractUris(Intent data) {
        // Multi-select results come in ClipData, while a single pick may set only getData. Clip
        // items without a URI are skipped, so the list can be shorter than getItemCount.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            List<Uri> result = new ArrayList<>();
            Iterable<Integer> indices = RangesKt.until(0, clipData.getItemCount());
            for (int i : indices) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) result.add(uri);
            }
            return result;
        }
        Uri single = data.getData();
        // When neither is present, the result is an empty list, which onActivityResult treats as
        // an empty selection.
        return single != null ? CollectionsKt.listOf(single) : CollectionsKt.emptyList();
    }

    // ── 导入逻辑 ──────────────────────────────────────────────────

    public static final void exportPickedFiles(List<Uri> uris, PickerProxyActivity activity,
                                           ContentResolver resolver) {
        // All or nothing. The first URI that throws stops the loop and rejects the whole pick, and
        // files already copied for earlier URIs stay in the cache.
        try {
            List<PickedItem> resolved = new ArrayList<>();
            for (Uri uri : uris) {
                resolved.add(activity.importUri(resolver, uri));
            }
            PickerModule.Companion.resolveItems(resolved);
        } catch (Exception e) {
            L.logE("picker export failed", e);
            // 分类错误码：空间不足 vs 其他失败
            boolean isNoSpace = e instanceof java.io.IOException
                    && e.getMessage() != null
                    && StringsKt.contains(e.getMessage(), "space", true);
            // NO_SPACE is used only when an IOException's message contains "space", ignoring case.
            // Example: "No space left on device" gives NO_SPACE, and every other failure gives
            // EXPORT_FAILED.
            PickerModule.Companion.rejectWith(
                    isNoSpace ? "NO_SPACE" : "EXPORT_FAILED",
                    e.getMessage() != null ? e.getMessage() : "export failed");
        } finally {
            // Runs after both success and failure; finish has to run on the UI thread, while this
            // method runs on the executor.
            activity.runOnUiThread(() -> finishOnUi(activity));
        }
    }

    public final PickedItem importUri(ContentResolver resolver, Uri uri) throws IOException {


        // ── 文件名与大小 ──
        String fileName = "file";
        // These defaults stay when the provider gives no cursor, no row or null columns: name
        // "file", size 0.
        long expectedSize = 0;
        try (Cursor cursor = resolver.query(uri,
                new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIdx >= 0 && !cursor.isNull(nameIdx)) {
                    String name = cursor.getString(nameIdx);
                    if (name != null) fileName = name;
                }
                int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) {
                    expectedSize = cursor.getLong(sizeIdx);
                }
            }
        }

        // An unknown type falls back to octet-stream, which is classified as file.
        String mimeType = resolver.getType(uri);
        if (mimeType == null) mimeType = "application/octet-stream";

        // ── 返回类型（file 模式一律为 file，否则按 MIME 分类）──
        String pickType;
        // Example: in media mode a picked application/pdf becomes file; in file mode even a JPEG
        // becomes file, so no image size is read.
        if (MODE_FILE.equals(mode)) {
            pickType = "file";
        } else if (mimeType.startsWith("image/")) {
            pickType = "image";
        } else if (mimeType.startsWith("video/")) {
            pickType = "video";
        } else {
            pickType = "file";
        }

        // ── 写入宿主 cache ──
        File outDir = new File(getCacheDir(), "picker/" + UUID.randomUUID());
        //noinspection ResultOfMethodCallIgnored
        outDir.mkdirs();
        // Path separators are replaced, so the display name stays a single component inside
        // outDir.
        File outFile = new File(outDir, sanitizeFileName(fileName));

        try (InputStream in = resolver.openInputStream(uri)) {
            // A null stream is turned into an IOException, so exportPickedFiles rejects it like
            // any other copy failure.
            if (in == null) throw new IOException("openInputStream null: " + uri);
            try (FileOutputStream out = new FileOutputStream(outFile)) {
                ByteStreamsKt.copyTo(in, out, 8192);
            }
        }

        // The provider's SIZE is preferred. When it is 0 or missing, the length of the copied file
        // is used instead.
        long actualSize = expectedSize > 0 ? expectedSize : outFile.length();

        // ── 提取媒体元数据 ──
        int width = 0, height = 0;
        long durationMs = 0;
        String thumbUri = "";

        if ("video".equals(pickType)) {
            // 提取视频元数据 + 封面
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Metadata is read from the cached copy, not from the content URI.
                retriever.setDataSource(outFile.getAbsolutePath());
                String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                if (widthStr != null) {
                    // A non-numeric value leaves 0, because toIntOrNull returns null.
                    width = StringsKt.toIntOrNull(widthStr) != null ? StringsKt.toIntOrNull(widthStr) : 0;
                }
                String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (heightStr != null) {
                    height = StringsKt.toIntOrNull(heightStr) != null ? StringsKt.toIntOrNull(heightStr) : 0;
                }
                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durationStr != null) {
                    durationMs = StringsKt.toLongOrNull(durationStr) != null ? StringsKt.toLongOrNull(durationStr) : 0;
                }
                // Rotation is used only to size the thumbnail. The width and height returned stay
                // as stored, not swapped.
                String rotStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                int rotationDegrees = 0;
                if (rotStr != null) {
                    rotationDegrees = StringsKt.toIntOrNull(rotStr) != null ? StringsKt.toIntOrNull(rotStr) : 0;
                }
                // 提取封面，长边不超过 480
                thumbUri = extractVideoThumbnail(retriever, outDir, width, height,
                        rotationDegrees, durationMs);
            } catch (Exception e) {
                // A metadata failure is only logged. The item is still returned with whatever
                // values were read before the failure.
                L.logW("video metadata", e);
            } finally {
                // Release happens in finally, and its own failure is logged so it cannot hide the
                // imported item.
                try { retriever.release(); } catch (Exception e) {
                    L.logW("video metadata release", e);
                }
            }
        } else if ("image".equals(pickType)) {
            // 从 bitmap 头提取尺寸
            try {
                android.graphics.BitmapFactory.Options opts =
                        new android.graphics.BitmapFactory.Options();
                // Only the header is decoded, so no pixels are allocated. An undecodable file
                // leaves outWidth at -1, which Math.max turns into 0.
                opts.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(outFile.getAbsolutePath(), opts);
                width = Math.max(opts.outWidth, 0);
                height = Math.max(opts.outHeight, 0);
            } catch (Exception e) {
                L.logW("image metadata", e);
            }
        }
        String fileUri = outFile.getAbsolutePath();
        return new PickedItem(pickType, fileUri, thumbUri, fileName,
                actualSize, width, height, durationMs, mimeType);
    }

    /**
     * 从视频中截取封面（前 2 秒内的中点，时长未知时由系统决定），
     * 长边缩到不超过 480 后保存为 JPEG，返回 file URI；失败返回空串。
     *
     * - 宽高按 rotation 换算后再计算缩放目标。
     * - OutOfMemoryError 单独捕获，只放弃封面，不让整个导入失败。
     */
    public final String extractVideoThumbnail(MediaMetadataRetriever retriever,
                                                 File outDir, int width, int height,
                                                 int rotationDegrees, long durationMs) {
        // The empty string is the failure result seen by importUri.
        String thumbUri = "";
        String uuid = UUID.randomUUID().toString();
        File thumbFile = new File(outDir, "thumb-" + uuid + ".jpg");
        // The JPEG is written to a hidden temp file and renamed only after success, so a partial
        // file never sits at thumbFile's path.
        File tmpFile = new File(outDir, ".thumb-" + uuid + ".jpg.tmp");
        Bitmap bmp = null;
        try {
            // Example: a 10000 ms video gives min(10000, 2000) × 500 = 1,000,000 µs, which is 1 s.
            // A 1200 ms video gives 600,000 µs. Unknown duration passes -1 and lets the retriever
            // choose the frame.
            long targetTimeUs = durationMs > 0
                    ? RangesKt.coerceAtMost(durationMs, 2000L) * 500L
                    : -1L;

            // 标准化 rotation 后判方向决定宽高
            int rot = ((rotationDegrees % 360) + 360) % 360;
            // Example: 1920×1080 with rotation 90 gives rotW 1080 and rotH 1920. The long side is
            // 1920, so the scale is 0.25 and the request is 270×480.
            boolean angleSwap = rot == 90 || rot == 270;
            int rotW = angleSwap ? height : width;
            int rotH = angleSwap ? width : height;
            int longSide = Math.max(rotW, rotH);

            // getScaledFrameAtTime exists from API 27. The scaled call also needs known
            // dimensions; otherwise a full-size frame is fetched and shrunk below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                    && rotW > 0 && rotH > 0
                    && longSide > 480) {
                // API 27+ 解码阶段直接返回小位图，避免原解原尺寸
                float scale = 480.0f / longSide;
                bmp = retriever.getScaledFrameAtTime(targetTimeUs,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        RangesKt.coerceAtLeast((int) (rotW * scale), 1),
                        RangesKt.coerceAtLeast((int) (rotH * scale), 1));
            } else {
                bmp = retriever.getFrameAtTime(targetTimeUs,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }

            if (bmp == null) {
                return "";
            }

            // 解码结果长边仍超过 480 时再缩放
            int bmpLongSide = Math.max(bmp.getWidth(), bmp.getHeight());
            // Example: a full 1920×1080 frame gets scale 0.25 and becomes 480×270. Each side is
            // kept at 1 pixel or more.
            if (bmpLongSide > 480) {
                float scale = 480.0f / bmpLongSide;
                int nw = RangesKt.coerceAtLeast((int) (bmp.getWidth() * scale), 1);
                int nh = RangesKt.coerceAtLeast((int) (bmp.getHeight() * scale), 1);
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new bitmap was made.
                if (scaled != bmp) bmp.recycle();
                bmp = scaled;
            }

            boolean compressed;
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                compressed = bmp.compress(
                        Bitmap.CompressFormat.JPEG, 80, fos);
            }
            // A thumbnail counts only when compress succeeded, the file is non-empty and the
            // rename worked. Otherwise both files are removed and "" is returned.
            if (compressed && tmpFile.length() > 0 && tmpFile.renameTo(thumbFile)) {
                thumbUri = Uri.fromFile(thumbFile).toString();
            } else {
                //noinspection ResultOfMethodCallIgnored
                tmpFile.delete();
                //noinspection ResultOfMethodCallIgnored
                thumbFile.delete();
            }
        } catch (OutOfMemoryError e) {
            //noinspection ResultOfMethodCallIgnored
            tmpFile.delete();
            //noinspection ResultOfMethodCallIgnored
            thumbFile.delete();
            // OutOfMemoryError is not an Exception, so it needs its own catch to keep a failed
            // thumbnail from failing the whole import.
            L.logW("video thumbnail out of memory", e);
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            tmpFile.delete();
            //noinspection ResultOfMethodCallIgnored
            thumbFile.delete();
            L.logW("video thumbnail", e);
        } finally {
            // Recycles whichever bitmap is still held, whether the method succeeded or failed.
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        return thumbUri;
    }

    public final String sanitizeFileName(String name) {
        // The regex matches a slash or a backslash. Example: "a/b\c.mp4" becomes "a_b_c.mp4", and
        // a blank result becomes "file".
        String safe = name.replaceAll("[/\\\\]", "_");
        return StringsKt.isBlank(safe) ? "file" : safe;
    }

    /**
     * Called through runOnUiThread from exportPickedFiles.
     */
    public static final void finishOnUi(PickerProxyActivity activity) {
        activity.finish();
    }
}
