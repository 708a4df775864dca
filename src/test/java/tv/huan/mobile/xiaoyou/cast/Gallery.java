/*
 * Stands in for the system media store for the whole run: install registers it under the
 * MediaStore authority, and each insert stores a copy of the values under a new id and registers,
 * with the shadow content resolver, an output stream that writes to the row's file. update merges
 * new values into the row and prints the row once IS_PENDING is 0, delete drops the row and its
 * file, and getType answers from the row's MIME_TYPE. The rows map and the id counter are shared
 * by these methods, which are synchronized.
 */
package tv.huan.mobile.xiaoyou.cast;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The run's phone gallery: the system media provider (MediaStore, authority "media"). It keeps
 * each inserted row and writes the row's bytes to target/run-gallery/RELATIVE_PATH/DISPLAY_NAME;
 * a row published (IS_PENDING 0) is printed as "[gallery] ...".
 */
public class Gallery extends ContentProvider {
    static final File DIR = new File("target/run-gallery");
    private final Map<Long, ContentValues> rows = new HashMap<>();
    /**
     * Ids start at 1 and only grow, so a deleted row's id is never handed out again.
     */
    private long lastId;

    static void install() {
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(ContentValues row) {
        // For example RELATIVE_PATH "Pictures/" and DISPLAY_NAME "a.jpg" give
        // target/run-gallery/Pictures/a.jpg.
        return new File(new File(DIR, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri item = ContentUris.withAppendedId(uri, ++lastId);
        // The values are copied, so later changes to the caller's ContentValues do not reach the
        // stored row.
        ContentValues row = new ContentValues(values);
        rows.put(lastId, row);
        // The file is opened only when a stream for the item is opened, and its path is read from
        // the row at that moment, so name changes made by update before then still apply.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(item, () -> {
            file(row).getParentFile().mkdirs();
            try {
                return new FileOutputStream(file(row));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return item;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // An unknown id updates nothing and reports zero rows.
        if (row == null) return 0;
        row.putAll(values);
        // Comparing from the constant side means a row with no IS_PENDING value is simply not
        // printed.
        if (Integer.valueOf(0).equals(row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))) {
            System.out.println("[gallery] " + uri + " published: " + file(row) + ", " + file(row).length() + " bytes, " + row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        }
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        // A known row counts as deleted even if its file could not be removed, for example because
        // nothing was ever written.
        return row != null && (file(row).delete() || true) ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries are not answered; callers get no cursor.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
