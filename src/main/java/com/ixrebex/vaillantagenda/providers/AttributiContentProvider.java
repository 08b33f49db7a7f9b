/*
 * Exposes the SQLite tables versions and tipologies through an Android ContentProvider. Its
 * UriMatcher maps each table's collection path and its "/<id>" item path to a code. query, delete
 * and update switch on that code to choose the table and, for item URIs, put an escaped _id test
 * ahead of the caller's selection, while insert accepts only collection URIs. All database access
 * goes through the MasterDataHelper instance obtained in onCreate, so onCreate must run before any
 * other call. Each write that does not throw notifies the ContentResolver, so cursors registered
 * in query can reload.
 */
package com.ixrebex.vaillantagenda.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.ixrebex.vaillantagenda.db.MasterDataHelper;
import com.ixrebex.vaillantagenda.models.TipologiaProdotto;
import com.ixrebex.vaillantagenda.models.VersioneProdotto;

import java.util.HashMap;

public class AttributiContentProvider extends ContentProvider {

    /**
     * Identity maps from the column names a caller may project to the real columns, applied per
     * table in query; a null projection selects every value in the map.
     */
    private static final HashMap<String, String> sVersioniProjectionMap;
    private static final HashMap<String, String> sTipologieProjectionMap;
    /**
     * Codes returned by sUriMatcher; the _BYID codes mark item URIs whose second path segment is
     * the row id.
     */
    private static final int URIMATCH_VERSIONI= 1;
    private static final int URIMATCH_VERSIONI_BYID = 2;
    private static final int URIMATCH_TIPOLOGIE = 3;
    private static final int URIMATCH_TIPOLOGIE_BYID = 4;

    private static final UriMatcher sUriMatcher;

    /**
     * Set in onCreate and shared by all operations, which ask it for a readable or writable
     * database on each call.
     */
    private MasterDataHelper mDatabaseHelper;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AttributiAuthority.AUTHORITY, "versions", URIMATCH_VERSIONI);
        // The "*" wildcard matches any single segment text, not only digits, so the id is handled
        // as a string and quoted when it is put into SQL.
        sUriMatcher.addURI(AttributiAuthority.AUTHORITY, "versions/*", URIMATCH_VERSIONI_BYID);
        sUriMatcher.addURI(AttributiAuthority.AUTHORITY, "tipologies", URIMATCH_TIPOLOGIE);
        sUriMatcher.addURI(AttributiAuthority.AUTHORITY, "tipologies/*", URIMATCH_TIPOLOGIE_BYID);


        sVersioniProjectionMap = new HashMap<String, String>();
        sVersioniProjectionMap.put("_id", "_id");
        sVersioniProjectionMap.put("versione", "versione");

        sTipologieProjectionMap = new HashMap<String, String>();
        sTipologieProjectionMap.put("_id", "_id");
        sTipologieProjectionMap.put("description", "description");
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = MasterDataHelper.getInstance(getContext());
        return true;
    }

    /**
     * Returns a dir MIME type for collection URIs and an item type for by-id URIs; an unmatched
     * URI throws IllegalArgumentException instead of returning null.
     */
    @Override
    public String getType(final Uri uri) {
        String res;
        switch (sUriMatcher.match(uri)) {
            case URIMATCH_VERSIONI:
                res = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attributi.versions";
                break;
            case URIMATCH_VERSIONI_BYID:
                res = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attributi.versions";
                break;
            case URIMATCH_TIPOLOGIE:
                res = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attributi.tipologies";
                break;
            case URIMATCH_TIPOLOGIE_BYID:
                res = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attributi.tipologies";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return res;
    }

    /**
     * Builds the query with SQLiteQueryBuilder; for an item URI such as versions/5 the WHERE
     * starts as _id='5' and the builder ANDs the caller's selection onto it, so a selection can
     * narrow the single-row match but not widen it.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String orderBy;

        switch (sUriMatcher.match(uri)) {
            case URIMATCH_VERSIONI_BYID:
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                // fall through to the collection case
            case URIMATCH_VERSIONI:
                qb.setProjectionMap(sVersioniProjectionMap);
                qb.setTables("versions");
                // A null or empty sortOrder falls back to ascending order on the table's text
                // column, here versione.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "versione ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case URIMATCH_TIPOLOGIE_BYID:
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                // fall through to the collection case
            case URIMATCH_TIPOLOGIE:
                qb.setProjectionMap(sTipologieProjectionMap);
                qb.setTables("tipologies");
                // Same fallback for tipologies, sorting on description.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "description ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // An unknown URI has already thrown in the switch, so orderBy is always assigned by this
        // point.
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Registering the request URI lets later notifyChange calls from the write methods tell
        // the cursor's observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Only collection URIs are accepted; an item URI such as versions/5 reaches the default branch
     * and throws IllegalArgumentException.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        Uri insertedUri = null;
        long rowId;
        switch (sUriMatcher.match(uri)) {
            case URIMATCH_VERSIONI:
                ContentValues values;
                // The values are copied into a new ContentValues, and null input becomes an empty
                // set, so insert always has a non-null object to pass on.
                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }
                rowId = mDatabaseHelper.getWritableDatabase().insert("versions", null, values);
                // SQLiteDatabase.insert reports failure as -1 rather than throwing, so -1 is
                // turned into SQLException here; on success the new row id is appended to the
                // versions item URI base, and that item URI, not the request URI, is notified.
                if (rowId != -1) {
                    insertedUri = ContentUris.withAppendedId(VersioneProdotto.VersioniContract.CONTENT_ID_URI_BASE, rowId);
                    getContext().getContentResolver().notifyChange(insertedUri, null, false);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case URIMATCH_TIPOLOGIE:
                SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                ContentValues initialValues2;
                if (initialValues != null) {
                    initialValues2 = new ContentValues(initialValues);
                } else {
                    initialValues2 = new ContentValues();
                }

                // Same flow as versions, but the returned and notified URI is built on the
                // tipologies contract's item base.
                rowId = db.insert("tipologies", null, initialValues2);
                if (rowId != -1) {
                    insertedUri = ContentUris.withAppendedId(TipologiaProdotto.TipologieContract.CONTENT_ID_URI_BASE, rowId);
                    getContext().getContentResolver().notifyChange(insertedUri, null, false);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return insertedUri;
    }


    /**
     * Collection URIs pass the caller's where straight through, so a null where deletes every row
     * of the table. Item URIs build "_id='<id>'" with sqlEscapeString and add the caller's clause
     * in parentheses, which keeps an OR inside it from reaching past the id test; for example,
     * versions/5 with "versione=?" becomes "_id='5' AND (versione=?)".
     */
    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
        int count;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case URIMATCH_VERSIONI:
                count = db.delete("versions", where, whereArgs);
                break;
            case URIMATCH_VERSIONI_BYID:
                String sel = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (where != null) {
                    sel += " AND (" + where + ")";
                }
                count = db.delete("versions", sel, whereArgs);
                break;
            case URIMATCH_TIPOLOGIE:
                count = db.delete("tipologies", where, whereArgs);
                break;
            case URIMATCH_TIPOLOGIE_BYID:
                String sel2 = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (where != null) {
                    sel2 += " AND (" + where + ")";
                }
                count = db.delete("tipologies", sel2, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The request URI is notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Mirrors delete: the same table choice and the same item selection building, and a null where
     * on a collection URI updates every row.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
        int count;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case URIMATCH_VERSIONI:
                count = db.update("versions", values, where, whereArgs);
                break;
            case URIMATCH_VERSIONI_BYID:
                String sel = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (where != null) {
                    sel += " AND (" + where + ")";
                }
                count = db.update("versions", values, sel, whereArgs);
                break;
            case URIMATCH_TIPOLOGIE:
                count = db.update("tipologies", values, where, whereArgs);
                break;
            case URIMATCH_TIPOLOGIE_BYID:
                String sel2 = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (where != null) {
                    sel2 += " AND (" + where + ")";
                }
                count = db.update("tipologies", values, sel2, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As in delete, observers are notified whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }
}
