/*
 * Subclasses call addTable from onCreate after setting mDatabaseHelper, and each call appends a
 * Table whose index also encodes its UriMatcher codes. Every request goes through match, which
 * rejects unregistered URIs; halving the code picks the Table and its parity says whether the row
 * id in the path must become an _id condition through where and whereArgs. Writes pass writable
 * first, run on the helper's writable database and notify observers of the request URI, or of the
 * new row's URI for inserts. Queries register the request URI on their cursor so these
 * notifications reach it.
 */
package com.ixrebex.vaillantagenda.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Base of the providers that serve one table per authority. A table has its list URI and, when
 * its contract has one, a by-id URI "path/<id>" selecting the row whose _id is the id. A table
 * with no item MIME type (a view) is read only. Insert accepts only the list URI.
 */
abstract class TableContentProvider extends ContentProvider {

    private static class Table {
        String name;
        Uri itemBase;
        String dirType;
        String itemType;
        String orderBy;
    }

    /**
     * Built with NO_MATCH, which is -1, so unregistered URIs give the negative code match rejects.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final ArrayList<Table> mTables = new ArrayList<Table>();

    protected SQLiteOpenHelper mDatabaseHelper;

    /**
     * Code 2n matches the list URI of table n, 2n+1 its by-id URI.
     */
    protected void addTable(Uri contentUri, Uri idUriBase, String name, String dirType, String itemType, String orderBy) {
        Table t = new Table();
        t.name = name;
        // Tables with no by-id URI still need a base for insert results, so the list URI serves.
        t.itemBase = idUriBase != null ? idUriBase : contentUri;
        t.dirType = dirType;
        t.itemType = itemType;
        t.orderBy = orderBy;
        // The path's leading '/' is dropped for the pattern; the list code is twice the new
        // table's index, e.g. the third table gets 4.
        mUriMatcher.addURI(contentUri.getAuthority(), contentUri.getPath().substring(1), mTables.size() * 2);
        if (idUriBase != null) {
            // "*" forms a separate segment matching any text only when the base path ends in '/';
            // the id is not checked to be numeric.
            mUriMatcher.addURI(idUriBase.getAuthority(), idUriBase.getPath().substring(1) + "*", mTables.size() * 2 + 1);
        }
        mTables.add(t);
    }

    private int match(Uri uri) {
        int code = mUriMatcher.match(uri);
        // Fails here, before any table lookup, so later code can index mTables without checks.
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** Table of a URI that may be written. */
    private Table writable(int code, Uri uri) {
        Table t = mTables.get(code / 2);
        // A null item type marks a read-only view; writes to it get the same error as an unknown
        // URI.
        if (t.itemType == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return t;
    }

    /** A by-id URI (odd code) puts "_id = ?" before the caller's selection. */
    private static String where(int code, String selection) {
        if (code % 2 == 0) {
            return selection;
        }
        // E.g. code 3 with selection "x = ? OR y = ?" gives "_id = ? AND (x = ? OR y = ?)"; the
        // parentheses stop the OR from escaping the id condition.
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
        if (code % 2 == 0) {
            return selectionArgs;
        }
        int n = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[n + 1];
        args[0] = uri.getPathSegments().get(1);
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public String getType(final Uri uri) {
        int code = match(uri);
        Table t = mTables.get(code / 2);
        // Even codes give the list MIME type, odd ones the single-row type.
        return code % 2 == 0 ? t.dirType : t.itemType;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        int code = match(uri);
        Table t = mTables.get(code / 2);
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = db.query(t.name, projection, where(code, selection), whereArgs(code, uri, selectionArgs), null, null,
                TextUtils.isEmpty(sortOrder) ? t.orderBy : sortOrder);
        // The cursor watches this URI and its descendants, so a later insert's row URI beneath it
        // also reaches it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        int code = match(uri);
        Table t = writable(code, uri);
        // A row URI cannot take an insert, since the new id comes from the database.
        if (code % 2 == 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // With no null-column hack, empty ContentValues make the insert fail and reach the -1
        // branch.
        long rowId = mDatabaseHelper.getWritableDatabase().insert(t.name, null, values);
        // SQLiteDatabase.insert returns -1 on failure rather than throwing, so the failure is
        // raised here.
        if (rowId == -1) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        Uri insertedUri = ContentUris.withAppendedId(t.itemBase, rowId);
        getContext().getContentResolver().notifyChange(insertedUri, null, false);
        return insertedUri;
    }

    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
        int code = match(uri);
        Table t = writable(code, uri);
        int count = mDatabaseHelper.getWritableDatabase().delete(t.name, where(code, where), whereArgs(code, uri, whereArgs));
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
        int code = match(uri);
        Table t = writable(code, uri);
        int count = mDatabaseHelper.getWritableDatabase().update(t.name, values, where(code, where), whereArgs(code, uri, whereArgs));
        // Like delete, this notifies the request URI whatever the count.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }
}
