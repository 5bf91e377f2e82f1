// Stand-in for the system's media store and contacts providers, which Robolectric lacks. Tests
// register it with Robolectric.setupContentProvider under "media" or "com.android.contacts", as
// the system would provide them. Rows live in an in-memory SQLite database: a URI's table is its
// last path segment that is not a number ("media" for .../audio/media, "contacts"), and a number
// after it selects that row. Values with no column are ignored, as the system's providers do.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class SystemProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, custom_ringtone TEXT)");
        return true;
    }

    private static boolean isRow(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.get(segments.size() - (isRow(uri) ? 2 : 1));
    }

    private static String where(Uri uri, String selection) {
        return isRow(uri) ? DatabaseUtils.concatenateWhere("_id = ?", selection) : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) return selectionArgs;
        String[] id = {uri.getLastPathSegment()};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private ContentValues known(String table, ContentValues values) {
        ContentValues kept = new ContentValues(values);
        try (Cursor columns = db.query(table, null, null, null, null, null, null, "0")) {
            for (String key : values.keySet()) {
                if (columns.getColumnIndex(key) < 0) kept.remove(key);
            }
        }
        return kept;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Inserts into any table, contacts included, whereas the system's contacts provider
        // refuses direct contact inserts and builds contacts from raw contacts.
        return ContentUris.withAppendedId(uri, db.insert(table, null, known(table, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        return db.update(table, known(table, values), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always throws here, while the system's providers delete rows.
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type, while the system's providers report one for their tables and rows.
        return null;
    }
}
