/*
 * Stand-in for the SqlLiteUtil of the MMS library the app was built with (not served by any
 * registry): a query through the ContentResolver that gives null instead of throwing when the
 * provider's database fails.
 */
package mmslib.database.wrapper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

public final class SqlLiteUtil {
    private static final String TAG = "SqlLiteUtil";

    private SqlLiteUtil() {
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException when query: ", e);
            return null;
        }
    }
}
