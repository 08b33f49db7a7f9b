/*
 * Records sync error messages in a content provider table and prunes old ones. addCustomLog
 * inserts a row stamped with the current time. removeOldErrorLogs deletes rows whose stamp is at
 * or before a fixed cutoff, so both methods rely on stamp holding epoch milliseconds. The nested
 * contract holds the column names and URIs.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class SyncErrors {

    public String _id;
    /**
     * Not written by addCustomLog, which stamps each row with the current time instead.
     */
    public String stamp;
    public String longmessage;
    public String shortmessage;

    public void addCustomLog(Context c) {
        ContentValues cv = new ContentValues();
        // Epoch milliseconds, the same unit removeOldErrorLogs compares against. _id is not put,
        // so the provider assigns it.
        cv.put(SyncErrorsContract.COLUMN_NAME_STAMP, System.currentTimeMillis());
        cv.put(SyncErrorsContract.COLUMN_NAME_LONGMESSAGE, longmessage);
        cv.put(SyncErrorsContract.COLUMN_NAME_SHORTMESSAGE, shortmessage);

        c.getContentResolver().insert(SyncErrorsContract.CONTENT_URI, cv);
    }

    public static void removeOldErrorLogs(Context c) {
        // Exceptions are swallowed without logging, so a failed cleanup is silent to the caller.
        try {
            // cancella gli errori più vecchi di 30 giorni
            long createdBefore = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
            // Example: at now = 1,000,000,000,000 ms the cutoff is 1,000,000,000,000 −
            // 2,592,000,000 = 997,408,000,000, and rows stamped at or before it are deleted. The
            // cutoff is passed as a string argument.
            int rows = c.getContentResolver().delete(
                    SyncErrorsContract.CONTENT_URI,
                    SyncErrorsContract.COLUMN_NAME_STAMP + " <= ?",
                    new String[]{ Long.toString(createdBefore) });
            Log.d("Logs deleted", "deleted " + rows + " rows from error table");
        }
        catch (Exception e) {
        }
    }

    /**
     * Unlike the other contracts, this one defines no projection array.
     */
    public static final class SyncErrorsContract implements BaseColumns {

        public static final String TABLE_NAME = "sync_errors";
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";
        public static final String COLUMN_NAME_STAMP = "stamp";
        public static final String COLUMN_NAME_LONGMESSAGE = "longmessage";
        public static final String COLUMN_NAME_SHORTMESSAGE = "shortmessage";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.syncerrors.sync_errors";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.syncerrors.sync_errors";
        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.syncerrors";
        public static final String BASE_URI = "content://com.ixrebex.vaillantagenda.provider.syncerrors/";
        public static final String PATH_SYNC_ERROR = "syncerrors";
        public static final String PATH_SYNC_ERROR_BYID = "syncerrors/";
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + PATH_SYNC_ERROR);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(BASE_URI + PATH_SYNC_ERROR_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(BASE_URI + PATH_SYNC_ERROR_BYID + "/#");
        /**
         * For syncerrors/3 the path segments are syncerrors and 3, so index 1 is the id.
         */
        public static final int PATH_POSITION_SYNC_ERROR_BYID = 1;

        /**
         * Id 3 gives BASE_URI + syncerrors/3, the same prefix as CONTENT_ID_URI_BASE.
         */
        public static Uri uriById(String id) {
            return Uri.parse(BASE_URI + PATH_SYNC_ERROR_BYID + id);
        }
    }
}
