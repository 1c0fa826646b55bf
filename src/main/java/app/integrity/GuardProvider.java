/*
 * Content provider whose only behaviour is running the integrity check when it is created; every
 * data operation returns null or zero.
 */
package app.integrity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class GuardProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Android creates content providers before Application.onCreate, so this check runs early
        // in process start; a failing check kills the process before true is returned.
        IntegrityGuard.enforce(getContext());
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
