/*
 * Exposes four SQLite tables (business units, brands, families and products) to other components
 * through Android content URIs. Each table answers on a collection path and on an item path whose
 * second segment is the row _id. The static UriMatcher turns a URI into an integer code, and every
 * ContentProvider method switches on that code to pick the table and, for item URIs, an extra
 * `_id` condition. All methods share the one DatabaseHelper obtained in onCreate, and each write
 * ends with a notifyChange so that cursors registered by query are told to reload.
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

import com.ixrebex.vaillantagenda.db.DatabaseHelper;
import com.ixrebex.vaillantagenda.models.BusinessUnit;
import com.ixrebex.vaillantagenda.models.Famiglia;
import com.ixrebex.vaillantagenda.models.Marchio;
import com.ixrebex.vaillantagenda.models.Prodotto;

import java.util.HashMap;

/**
 * Each CRUD method is routed the same way: sUriMatcher.match(uri) gives one of the URIMATCH codes
 * below, and anything else ends in an IllegalArgumentException.
 */
public class GerarchiaProdottoProvider extends ContentProvider {

    /**
     * Odd codes are collection URIs and even codes are single-row URIs, one pair per table; query
     * relies on these pairs being handled together.
     */
    private static final int URIMATCH_BU = 1;
    private static final int URIMATCH_BU_BYID = 2;
    private static final int URIMATCH_MARCHIO = 3;
    private static final int URIMATCH_MARCHIO_BYID = 4;
    private static final int URIMATCH_FAMIGLIA = 5;
    private static final int URIMATCH_FAMIGLIA_BYID = 6;
    private static final int URIMATCH_PRODOTTO = 7;
    private static final int URIMATCH_PRODOTTO_BYID = 8;

    /**
     * Column maps handed to SQLiteQueryBuilder.setProjectionMap; each key maps to the same name,
     * so they act as a per-table list of columns a caller may request.
     */
    private final static HashMap<String, String> sProjectionBUMap;
    private final static HashMap<String, String> sProjectionMarchioMap;
    private final static HashMap<String, String> sProjectionFamigliaMap;
    private final static HashMap<String, String> sProjectionProdottoMap;

    /**
     * NO_MATCH is what match() returns for any URI not registered below, which makes every switch
     * fall into its default branch.
     */
    private final static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);



    static {

        // The "*" wildcard matches any single text segment, so an item URI such as Prodotto/42 or
        // Prodotto/abc is accepted; the value reaches SQL only as an escaped literal.
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.prodotto", "BusinessUnits", URIMATCH_BU);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.prodotto", "BusinessUnit/*", URIMATCH_BU_BYID);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.prodotto", "Marchi", URIMATCH_MARCHIO);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.prodotto", "Marchio/*", URIMATCH_MARCHIO_BYID);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.prodotto", "Famiglie", URIMATCH_FAMIGLIA);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.prodotto", "Famiglia/*", URIMATCH_FAMIGLIA_BYID);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.prodotto", "Prodotti", URIMATCH_PRODOTTO);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.prodotto", "Prodotto/*", URIMATCH_PRODOTTO_BYID);

        // Adding a column to a table means adding it here too, otherwise query rejects any
        // projection that names it.
        sProjectionBUMap = new HashMap<String, String>();
        sProjectionBUMap.put("_id", "_id");
        sProjectionBUMap.put("description", "description");

        sProjectionMarchioMap = new HashMap<String, String>();
        sProjectionMarchioMap.put("_id", "_id");
        sProjectionMarchioMap.put("description", "description");
        sProjectionMarchioMap.put("proprio", "proprio");

        sProjectionFamigliaMap = new HashMap<String, String>();
        sProjectionFamigliaMap.put("_id", "_id");
        sProjectionFamigliaMap.put("description", "description");
        sProjectionFamigliaMap.put("codFamiglia", "codFamiglia");
        sProjectionFamigliaMap.put("codBusinessUnit", "codBusinessUnit");
        sProjectionFamigliaMap.put("codMarchio", "codMarchio");

        sProjectionProdottoMap = new HashMap<String, String>();
        sProjectionProdottoMap.put("_id", "_id");
        sProjectionProdottoMap.put("codProdotto", "codProdotto");
        sProjectionProdottoMap.put("description", "description");
        sProjectionProdottoMap.put("codFamiglia", "codFamiglia");
        sProjectionProdottoMap.put("codMarchio", "codMarchio");
        sProjectionProdottoMap.put("codBusinessUnit", "codBusinessUnit");
        sProjectionProdottoMap.put("flag", "flag");

    }

    // reference to the database
    private DatabaseHelper mDatabaseHelper;

    /**
     * Returns true without opening the database; the database is opened lazily by
     * getWritableDatabase in each CRUD method.
     */
    @Override
    public boolean onCreate() {
        mDatabaseHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * Returns the type of data associated with an URI
     * @param uri
     * The URI to check against.
     * @return
     * The data type (MIME type) associated to the URI
     */
    @Override
    public String getType(Uri uri) {

        // Collection codes map to a vnd.android.cursor.dir type and item codes to the matching
        // vnd.android.cursor.item type, so a caller can tell a list from a single row.
        String mimeType;

        switch(sUriMatcher.match(uri)) {
            case URIMATCH_BU:
                mimeType = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.prodotto.BusinessUnit";
                break;
            case URIMATCH_BU_BYID:
                mimeType = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.prodotto.BusinessUnit";
                break;
            case URIMATCH_MARCHIO:
                mimeType = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.prodotto.Marchi";
                break;
            case URIMATCH_MARCHIO_BYID:
                mimeType = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.prodotto.Marchi";
                break;
            case URIMATCH_FAMIGLIA:
                mimeType = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.prodotto.Famiglie";
                break;
            case URIMATCH_FAMIGLIA_BYID:
                mimeType = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.prodotto.Famiglie";
                break;
            case URIMATCH_PRODOTTO:
                mimeType = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.prodotto.Prodotti";
                break;
            case URIMATCH_PRODOTTO_BYID:
                mimeType = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.prodotto.Prodotti";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI" + uri);
        }

        return mimeType;
    }


    /**
     * Builds the SELECT in two passes over the same match code: the first picks the table, the
     * second adds the item filter, projection map and ordering; a code not registered falls
     * through the first switch and is rejected by the default of the second.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Holds the table, WHERE fragment and projection map across both switches before the query
        // runs.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Each collection case shares its block with its item case, since both read the same
        // table.
        switch(sUriMatcher.match(uri))
        {
            case URIMATCH_BU:
            case URIMATCH_BU_BYID: {
                queryBuilder.setTables("BusinessUnit");
                break;
            }

            case URIMATCH_MARCHIO:
            case URIMATCH_MARCHIO_BYID: {
                queryBuilder.setTables("Marchi");
                break;
            }

            case URIMATCH_FAMIGLIA:
            case URIMATCH_FAMIGLIA_BYID: {
                queryBuilder.setTables("Famiglie");
                break;
            }

            case URIMATCH_PRODOTTO:
            case URIMATCH_PRODOTTO_BYID: {
                queryBuilder.setTables("Prodotti");
                break;
            }
        }

        // Holds the ORDER BY clause; it is always replaced in the switch below before use.
        String orderBy = "";
        switch(sUriMatcher.match(uri))
        {
            case URIMATCH_BU_BYID:
                queryBuilder.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
            case URIMATCH_BU: {
                queryBuilder.setProjectionMap(sProjectionBUMap);
                // A null or empty sortOrder falls back to ascending _id, so results come back in a
                // stable order.
                orderBy = TextUtils.isEmpty(sortOrder) ? "_id ASC" : sortOrder;
                break;
            }

            case URIMATCH_MARCHIO_BYID:
                queryBuilder.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
            case URIMATCH_MARCHIO: {
                queryBuilder.setProjectionMap(sProjectionMarchioMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? "_id ASC" : sortOrder;
                break;
            }

            case URIMATCH_FAMIGLIA_BYID:
                queryBuilder.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
            case URIMATCH_FAMIGLIA: {
                queryBuilder.setProjectionMap(sProjectionFamigliaMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? "_id ASC" : sortOrder;
                break;
            }

            case URIMATCH_PRODOTTO_BYID:
                queryBuilder.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
            case URIMATCH_PRODOTTO: {
                queryBuilder.setProjectionMap(sProjectionProdottoMap);
                orderBy = TextUtils.isEmpty(sortOrder) ? "_id ASC" : sortOrder;
                break;
            }
            // Reached for unknown URIs, so no query is built for a table the first switch never
            // set.
            default: throw new IllegalArgumentException("Unknown URI" + uri);
        }


        // Reads go through the writable handle as well, so every method uses the same database
        // object.
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        // With a projection map set, requested columns missing from the map are rejected, and a
        // null projection selects every column in the map; group by and having are not used.
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, orderBy);
        // Registers the cursor for the requested URI so that later notifyChange calls on this URI
        // reach it and loaders can requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }


    /**
     * Accepts only collection URIs; inserting on an item URI is rejected by the default branch
     * because the row id is assigned by the database, not taken from the path.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        // Works on a copy so the caller's ContentValues object is not touched, and a null argument
        // becomes an empty set.
        ContentValues cv = (values != null ? new ContentValues(values) : new ContentValues());
        Uri insertedUri;

        switch(sUriMatcher.match(uri)) {

            case URIMATCH_BU: {
                // Passing "_id" as the null-column hack lets an empty ContentValues still insert a
                // row, written as _id NULL so SQLite assigns the id.
                long rowId = database.insert("BusinessUnit", "_id", cv);
                // SQLiteDatabase.insert reports failure with -1 rather than throwing, so the
                // provider turns it into an SQLException for the caller.
                if (rowId == -1) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                // Builds the new row's URI by appending the row id returned by insert to the
                // table's item base URI from its contract.
                insertedUri = ContentUris.withAppendedId(BusinessUnit.BusinessUnitContract.CONTENT_ID_URI_BASE, rowId);
                // Notifies on the new row's URI, not the collection URI; false means no sync
                // request is made.
                getContext().getContentResolver().notifyChange(insertedUri, null, false);
                break;
            }

            case URIMATCH_MARCHIO: {
                long rowId = database.insert("Marchi", "_id", cv);
                if (rowId == -1) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                insertedUri = ContentUris.withAppendedId(Marchio.MarchioContract.CONTENT_ID_URI_BASE, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null, false);
                break;
            }

            case URIMATCH_FAMIGLIA: {
                long rowId = database.insert("Famiglie", "_id", cv);
                if (rowId == -1) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                insertedUri = ContentUris.withAppendedId(Famiglia.FamigliaContract.CONTENT_ID_URI_BASE, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null, false);
                break;
            }

            case URIMATCH_PRODOTTO: {
                long rowId = database.insert("Prodotti", "_id", cv);
                if (rowId == -1) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                insertedUri = ContentUris.withAppendedId(Prodotto.ProdottoContract.CONTENT_ID_URI_BASE, rowId);
                getContext().getContentResolver().notifyChange(insertedUri, null, false);
                break;
            }

            // Item URIs land here along with unknown ones.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return insertedUri;
    }


    /**
     * Returns the number of rows deleted; on a collection URI the caller's selection is used
     * as-is, so a null selection removes every row of the table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count;
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        switch(sUriMatcher.match(uri)) {

            case URIMATCH_BU: {
                // Deletes on a collection URI pass the caller's selection and args straight
                // through.
                count = database.delete("BusinessUnit", selection, selectionArgs);
                break;
            }

            case URIMATCH_BU_BYID: {
                // The id from the path is quoted with sqlEscapeString, so it enters the WHERE
                // clause as a string literal rather than as raw SQL.
                String finalWhere = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                // The caller's selection is wrapped in parentheses so an OR inside it cannot
                // escape the id condition; selectionArgs still bind only to placeholders in that
                // selection.
                if (selection != null) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }
                count = database.delete("BusinessUnit", finalWhere, selectionArgs);
                break;
            }

            case URIMATCH_MARCHIO: {
                count = database.delete("Marchi", selection, selectionArgs);
                break;
            }

            case URIMATCH_MARCHIO_BYID: {
                String finalWhere = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (selection != null) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }
                count = database.delete("Marchi", finalWhere, selectionArgs);
                break;
            }

            case URIMATCH_FAMIGLIA: {
                count = database.delete("Famiglie", selection, selectionArgs);
                break;
            }

            case URIMATCH_FAMIGLIA_BYID: {
                String finalWhere = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (selection != null) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }
                count = database.delete("Famiglie", finalWhere, selectionArgs);
                break;
            }

            case URIMATCH_PRODOTTO: {
                count = database.delete("Prodotti", selection, selectionArgs);
                break;
            }

            case URIMATCH_PRODOTTO_BYID: {
                String finalWhere = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (selection != null) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }
                count = database.delete("Prodotti", finalWhere, selectionArgs);
                break;
            }

            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the URI exactly as received, even when count is 0, so observers of that URI
        // requery after every delete call.
        getContext().getContentResolver().notifyChange(uri, null, false);

        return count;
    }

    /**
     * Mirrors delete: collection URIs update rows matching the caller's selection, item URIs
     * narrow it to one _id, and the row count is returned.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int count;
        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        switch(sUriMatcher.match(uri)) {

            case URIMATCH_BU: {
                // The ContentValues are passed through without a copy; unlike insert, they are not
                // replaced when null.
                count = database.update("BusinessUnit", values, selection, selectionArgs);
                break;
            }

            case URIMATCH_BU_BYID: {
                // Same id filter as in delete, e.g. Famiglia/3 with selection "codMarchio=?"
                // becomes _id='3' AND (codMarchio=?).
                String finalWhere = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (selection != null) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }
                count = database.update("BusinessUnit", values, finalWhere, selectionArgs);
                break;
            }

            case URIMATCH_MARCHIO: {
                count = database.update("Marchi", values, selection, selectionArgs);
                break;
            }

            case URIMATCH_MARCHIO_BYID: {
                String finalWhere = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (selection != null) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }
                count = database.update("Marchi", values, finalWhere, selectionArgs);
                break;
            }

            case URIMATCH_FAMIGLIA: {
                count = database.update("Famiglie", values, selection, selectionArgs);
                break;
            }

            case URIMATCH_FAMIGLIA_BYID: {
                String finalWhere = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (selection != null) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }
                count = database.update("Famiglie", values, finalWhere, selectionArgs);
                break;
            }


            case URIMATCH_PRODOTTO: {
                count = database.update("Prodotti", values, selection, selectionArgs);
                break;
            }

            case URIMATCH_PRODOTTO_BYID: {
                String finalWhere = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (selection != null) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }
                count = database.update("Prodotti", values, finalWhere, selectionArgs);
                break;
            }

            default: throw new IllegalArgumentException("Unknown URI" + uri);
        }

        // Observers of the given URI are notified after every update, whether or not any row
        // changed.
        getContext().getContentResolver().notifyChange(uri, null, false);

        return count;
    }
}
