/*
 * Keeps the inserted entries in memory, keyed by the content Uri that insert hands back, and backs
 * each entry with a real file.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's MediaStore provider (the "media" authority, which Robolectric lacks).
 * insert makes the file RELATIVE_PATH/DISPLAY_NAME in the stand-in phone's external storage and
 * returns its content Uri, openFile opens that file, update applies IS_PENDING, query reads an
 * entry's values back. Registered with Robolectric.setupContentProvider(MediaStoreProvider.class,
 * MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<Uri, ContentValues> entries = new ConcurrentHashMap<>();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        File file = file(values);
        try {
            file.getParentFile().mkdirs();
            // The insert gives null when the file already exists, where MediaStore picks a unique
            // name instead.
            if (!file.createNewFile()) return null;
        } catch (IOException e) { return null; }
        Uri item = ContentUris.withAppendedId(uri, entries.size() + 1);
        entries.put(item, new ContentValues(values));
        return item;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues entry = entries.get(uri);
        if (entry == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(entry), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues entry = entries.get(uri);
        // Only IS_PENDING is applied, and the selection is ignored. MediaStore updates the other
        // columns too.
        if (entry == null || !values.containsKey(MediaStore.MediaColumns.IS_PENDING)) return 0;
        entry.put(MediaStore.MediaColumns.IS_PENDING, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        return 1;
    }

    /** The entry's values for the projected columns. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues entry = entries.get(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (entry == null) return cursor;
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) row[i] = entry.get(projection[i]);
        cursor.addRow(row);
        return cursor;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("not used by the app"); }

    @Override public String getType(Uri uri) { ContentValues entry = entries.get(uri); return entry == null ? null : entry.getAsString(MediaStore.MediaColumns.MIME_TYPE); }

    private static File file(ContentValues values) {
        return new File(new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }
}
