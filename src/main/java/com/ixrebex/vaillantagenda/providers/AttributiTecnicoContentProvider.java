/*
 * Serves the tables attributi_cat and Tipologia_Cat through a ContentProvider under the
 * attributitecnico authority, using the DatabaseHelper instance set up in onCreate. Each method
 * matches the URI to a collection code or an item code, and item URIs take the id from the second
 * path segment and quote it. attributi_cat items are filtered on _id, but Tipologia_Cat items are
 * filtered on AttributiCat_ID. query picks the table in a first switch and the filter, projection
 * and order in a second, while insert accepts only collection URIs. Writes notify the
 * ContentResolver so cursors registered in query can reload.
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
import com.ixrebex.vaillantagenda.models.AttributiCAT;

import java.util.HashMap;

public class AttributiTecnicoContentProvider extends ContentProvider {

    /**
     * Identity map of the attributi_cat columns a query may name; query applies it only to the
     * attributitecnico paths.
     */
    private static final HashMap<String, String> sProjectionMap;
    private static final HashMap<String, String> sProjectionMapTipologiaCat;
    /**
     * Codes returned by sUriMatcher; the _BYID codes mark item URIs that carry an id in their
     * second segment.
     */
    private static final int URIMATCH_ATTRIBUTI_CAT = 1;
    private static final int URIMATCH_ATTRIBUTI_CAT_BYID = 2;
    private static final int URIMATCH_TIPOLOGIA_CAT = 3;
    private static final int URIMATCH_TIPOLOGIA_CAT_BYID = 4;

    private static final UriMatcher sUriMatcher;

    /**
     * Set in onCreate and used for every database call; this provider reads the DatabaseHelper
     * database, not the MasterDataHelper one used by the attributi provider.
     */
    private DatabaseHelper mDatabaseHelper;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The authority string is written out literally here, so a URI under any other authority
        // gets NO_MATCH; "*" accepts any segment text as the id.
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attributitecnico", "attributitecnico", URIMATCH_ATTRIBUTI_CAT);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attributitecnico", "attributitecnico/*", URIMATCH_ATTRIBUTI_CAT_BYID);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attributitecnico", "tipologiacat", URIMATCH_TIPOLOGIA_CAT);
        sUriMatcher.addURI("com.ixrebex.vaillantagenda.provider.attributitecnico", "tipologiacat/*", URIMATCH_TIPOLOGIA_CAT_BYID);


        sProjectionMap = new HashMap<String, String>();
        sProjectionMap.put("_id", "_id");
        sProjectionMap.put("cap", "cap");
        sProjectionMap.put("cellulare", "cellulare");
        sProjectionMap.put("codice", "codice");
        sProjectionMap.put("codice_fiscale", "codice_fiscale");
        sProjectionMap.put("comune", "comune");
        sProjectionMap.put("denominazione", "denominazione");
        sProjectionMap.put("email", "email");
        sProjectionMap.put("iban", "iban");
        sProjectionMap.put("indirizzo", "indirizzo");
        sProjectionMap.put("LetDM372008", "LetDM372008");
        sProjectionMap.put("partita_iva", "partita_iva");
        sProjectionMap.put("provincia", "provincia");
        sProjectionMap.put("sped_cap", "sped_cap");
        sProjectionMap.put("sped_comune", "sped_comune");
        sProjectionMap.put("sped_denominazione", "sped_denominazione");
        sProjectionMap.put("sped_indirizzo", "sped_indirizzo");
        sProjectionMap.put("sped_provincia", "sped_provincia");
        sProjectionMap.put("telefono", "telefono");
        sProjectionMap.put("tipologia_cat", "tipologia_cat");
        sProjectionMap.put("CCIAA", "CCIAA");

        sProjectionMapTipologiaCat = new HashMap<String, String>();
        sProjectionMapTipologiaCat.put("AttributiCat_ID", "AttributiCat_ID");
        sProjectionMapTipologiaCat.put("IdTipologia", "IdTipologia");

    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * Returns a dir MIME type for collection URIs and an item type for item URIs; an unmatched URI
     * throws IllegalArgumentException.
     */
    @Override
    public String getType(final Uri uri) {
        String res;
        switch (sUriMatcher.match(uri)) {
            case URIMATCH_ATTRIBUTI_CAT:
                res = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attributitecnico.attributi_cat";
                break;
            case URIMATCH_ATTRIBUTI_CAT_BYID:
                res = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attributitecnico.attributi_cat";
                break;
            case URIMATCH_TIPOLOGIA_CAT:
                res = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attributitecnico.Tipologia_Cat";
                break;
            case URIMATCH_TIPOLOGIA_CAT_BYID:
                res = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attributitecnico.Tipologia_Cat";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return res;
    }

    /**
     * Matches the URI twice: the first pass names the table, and the second adds the item filter,
     * projection map and default order, and is where an unknown URI throws.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String orderBy;

        switch (sUriMatcher.match(uri)) {
            case URIMATCH_ATTRIBUTI_CAT:
            case URIMATCH_ATTRIBUTI_CAT_BYID:
                qb.setTables("attributi_cat");
                break;
            case URIMATCH_TIPOLOGIA_CAT:
            case URIMATCH_TIPOLOGIA_CAT_BYID:
                qb.setTables("Tipologia_Cat");
            default:
                break;
        }

        switch (sUriMatcher.match(uri)) {
            case URIMATCH_ATTRIBUTI_CAT_BYID:
                // For attributitecnico/7 the builder's WHERE starts as _id='7', and any caller
                // selection is ANDed after it.
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                // fall through to the collection case
            case URIMATCH_ATTRIBUTI_CAT:
                qb.setProjectionMap(sProjectionMap);
                // A null or empty sortOrder falls back to ascending tipologia_cat.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "tipologia_cat ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            case URIMATCH_TIPOLOGIA_CAT_BYID:
                // Tipologia_Cat rows are addressed by AttributiCat_ID, so tipologiacat/7 matches
                // rows whose AttributiCat_ID is '7', not a row _id.
                qb.appendWhere("AttributiCat_ID=");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                // fall through to the collection case
            case URIMATCH_TIPOLOGIA_CAT:
                // No projection map is set on this path, so the caller's projection reaches SQL as
                // given, and a null projection selects all columns.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "AttributiCat_ID ASC";
                } else {
                    orderBy = sortOrder;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reads use a readable database; orderBy is assigned on every path that does not throw.
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Registering the request URI lets the write methods' notifyChange calls reach this
        // cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Only collection URIs are accepted; item URIs reach the default branch and throw
     * IllegalArgumentException.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        Uri insertedUri = null;
        long rowId;
        switch (sUriMatcher.match(uri)) {
            case URIMATCH_ATTRIBUTI_CAT:
                ContentValues values;
                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }
                // Passing "cap" as the null-column hack lets an empty ContentValues still insert a
                // row, with cap set to NULL. A -1 result becomes SQLException, and on success the
                // new row's item URI is built on the AttributiCAT contract base and notified.
                rowId = mDatabaseHelper.getWritableDatabase().insert("attributi_cat", "cap", values);
                if (rowId != -1) {
                    insertedUri = ContentUris.withAppendedId(AttributiCAT.AttributiCATContract.CONTENT_ID_URI_BASE, rowId);
                    getContext().getContentResolver().notifyChange(insertedUri, null, false);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case URIMATCH_TIPOLOGIA_CAT:

                ContentValues initialValues2;
                if (initialValues != null) {
                    initialValues2 = new ContentValues(initialValues);
                } else {
                    initialValues2 = new ContentValues();
                }

                // Same flow without a null-column hack; the returned URI appends the SQLite row id
                // to the TipologiaCat contract base.
                rowId = mDatabaseHelper.getWritableDatabase().insert("Tipologia_Cat", null, initialValues2);
                if (rowId != -1) {
                    insertedUri = ContentUris.withAppendedId(AttributiCAT.TipologiaCat.TipologiaCatContract.CONTENT_ID_URI_BASE, rowId);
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
     * Collection URIs use the caller's where unchanged, so null deletes all rows. Item URIs put an
     * escaped id test in front, on _id for attributi_cat and on AttributiCat_ID for Tipologia_Cat.
     */
    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
        int count;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case URIMATCH_ATTRIBUTI_CAT:
                count = db.delete("attributi_cat", where, whereArgs);
                break;
            case URIMATCH_ATTRIBUTI_CAT_BYID:
                // Example: attributitecnico/7 with no where gives "_id='7'"; with "cap=?" it gives
                // "_id='7' AND (cap=?)".
                String sel = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (where != null) {
                    sel += " AND (" + where + ")";
                }
                count = db.delete("attributi_cat", sel, whereArgs);
                break;
            case URIMATCH_TIPOLOGIA_CAT:
                count = db.delete("Tipologia_Cat", where, whereArgs);
                break;
            case URIMATCH_TIPOLOGIA_CAT_BYID:
                // Example: tipologiacat/3 with where "IdTipologia=?" becomes "AttributiCat_ID='3'
                // AND (IdTipologia=?)".
                String sel2 = "AttributiCat_ID=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (where != null) {
                    sel2 += " AND (" + where + ")";
                }
                count = db.delete("Tipologia_Cat", sel2, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies the request URI even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Mirrors delete: the same tables, the same id columns and the same selection building, and a
     * null where on a collection URI updates every row.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
        int count;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case URIMATCH_ATTRIBUTI_CAT:
                count = db.update("attributi_cat", values, where, whereArgs);
                break;
            case URIMATCH_ATTRIBUTI_CAT_BYID:
                String sel = "_id=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (where != null) {
                    sel += " AND (" + where + ")";
                }
                count = db.update("attributi_cat", values, sel, whereArgs);
                break;
            case URIMATCH_TIPOLOGIA_CAT:
                count = db.update("Tipologia_Cat", values, where, whereArgs);
                break;
            case URIMATCH_TIPOLOGIA_CAT_BYID:
                // tipologiacat/<id> updates by AttributiCat_ID, so every Tipologia_Cat row holding
                // that value is changed.
                String sel2 = "AttributiCat_ID=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                if (where != null) {
                    sel2 += " AND (" + where + ")";
                }
                count = db.update("Tipologia_Cat", values, sel2, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }
}
