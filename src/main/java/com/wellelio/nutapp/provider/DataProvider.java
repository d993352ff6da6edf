/*
 * Backs a ContentProvider with one SQLite database, data.db at schema version 1, holding a user
 * table and a product table. table() maps each URI through MATCHER to its table, and query,
 * insert, update and delete all go through it, so an unmatched URI throws IllegalArgumentException
 * before the database is touched. Queries register the request URI for change notification, and
 * each write notifies that URI afterwards, so cursors from earlier queries on it learn of the
 * change.
 */
package com.wellelio.nutapp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Serves the two tables of the Data contract: the logged-in user and the product list.
 */
public class DataProvider extends ContentProvider {
    private static final int USER = 1;
    private static final int PRODUCT = 2;
    /**
     * Only the two bare table paths match; a URI with an id appended, like the one insert returns,
     * does not.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(Data.CONTENT_AUTHORITY, Data.User.TABLE_NAME, USER);
        MATCHER.addURI(Data.CONTENT_AUTHORITY, Data.Product.TABLE_NAME, PRODUCT);
    }

    private DbHelper mDbHelper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // The helper runs onCreate only when data.db does not exist yet.
            super(context, "data.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Data.User.TABLE_NAME + " (" + Data.User._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Data.User.UUID + " TEXT, " + Data.User.USER_INFO + " TEXT)");
            // The UNIQUE on the product id column is what lets insert's CONFLICT_REPLACE replace
            // an existing product's row instead of adding a second one.
            db.execSQL("CREATE TABLE " + Data.Product.TABLE_NAME + " (" + Data.Product._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Data.Product.PRODUCT_ID + " INTEGER UNIQUE, "
                    + Data.Product.CALL_DEVICE_TIME + " INTEGER, " + Data.Product.MODE + " INTEGER, "
                    + Data.Product.ALERT + " INTEGER, " + Data.Product.VALID_RECONNECTION_RSSI + " INTEGER, "
                    + Data.Product.BIND_PATH + " TEXT, " + Data.Product.SHOP_TYPE + " INTEGER, "
                    + Data.Product.BUILTIN + " INTEGER, " + Data.Product.CUSTOMIZATION + " TEXT, "
                    + Data.Product.APP_ALERT_DELAY + " INTEGER, " + Data.Product.UNBIND_COUNTDOWN + " INTEGER, "
                    + Data.Product.LOW_BATTERY_ALERT + " INTEGER, " + Data.Product.LOW_BATTERY_LEVEL + " INTEGER, "
                    + Data.Product.WORK_MODE + " INTEGER, " + Data.Product.RADIO_PARAMS + " TEXT, "
                    + Data.Product.LAST_FIRMWARE + " TEXT, " + Data.Product.FIRMWARE_UPDATED + " INTEGER, "
                    + Data.Product.DISCONNECT_ALERT + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case USER:
                return Data.User.TABLE_NAME;
            case PRODUCT:
                return Data.Product.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping or having clause; a null selection returns every row of the table.
        Cursor cursor = mDbHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI so the notifyChange calls in the write methods reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return MATCHER.match(uri) == USER ? Data.User.CONTENT_TYPE : Data.Product.CONTENT_TYPE;
    }

    /**
     * A row whose unique product id exists already replaces it.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // On a clash with the unique product id, SQLite deletes the old row and inserts this one,
        // so columns not in values come back null. The id is the new rowid, or -1 when the insert
        // fails; e.g. rowid 7 yields the table URI with "/7" appended.
        long id = mDbHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes all rows of the table and returns their count.
        int count = mDbHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Notifies observers even when no row matched and the count is 0.
        int count = mDbHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
