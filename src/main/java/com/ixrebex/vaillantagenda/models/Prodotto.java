/*
 * Models a product read from JSON (id, code, description, family, brand, business unit, flag) and
 * keeps it in the products table through its content provider. `saveToDB` is an upsert keyed on
 * the JSON id. Static helpers find products by id, or by code, family and brand together, and
 * delete one by id. `validateProdottoDesc` counts rows whose description or code equals a given
 * text. Every method except `getCodProdottoFromIdProd` catches its exceptions, printing them and
 * returning a default. The nested contract holds the column names and URIs.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Prodotto implements CommonInterface {

    /**
     * Preference keys exposed as constants; nothing in this class reads or writes them.
     */
    public static final String SHARED_PREFS = "ProdottoPrefs";
    public static final String SHARED_PREFS_LAST_SYNC = "ProdottoPrefsLastSync";

    /**
     * The server's "Id" becomes the local primary key, so updates from the same source overwrite
     * the same row.
     */
    @JsonProperty("Id")
    public String _id;
    @JsonProperty("Codice")
    public String codProdotto;
    @JsonProperty("Descrizione")
    public String description;
    @JsonProperty("Famiglie")
    public String codFamiglia;
    @JsonProperty("Marchio")
    public String codMarchio;
    @JsonProperty("BusinessUnit")
    public String codBusinessUnit;
    @JsonProperty("Flag")
    public String flag;

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * Unlike `Preventivo`, `_id` is always written into the values and used for the existence
     * check, so the caller's id is kept as the key.
     */
    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        Cursor c = null;
        try {
            // Set columns
            ContentValues cv = new ContentValues();
            cv.put(ProdottoContract._ID, _id);
            cv.put(ProdottoContract.COLUMN_NAME_COD_PRODOTTO, codProdotto);
            cv.put(ProdottoContract.COLUMN_NAME_DESCRIPTION, description);
            cv.put(ProdottoContract.COLUMN_NAME_COD_FAMIGLIA, codFamiglia);
            cv.put(ProdottoContract.COLUMN_NAME_COD_MARCHIO, codMarchio);
            cv.put(ProdottoContract.COLUMN_NAME_COD_BU, codBusinessUnit);
            cv.put(ProdottoContract.COLUMN_NAME_FLAG, flag);
            // controllo esistenza
            c = context.getContentResolver().query(ProdottoContract.uriById(_id), new String[]{ProdottoContract._ID}, null, null, null);
            // Only `_ID` is projected, because the query just decides between update and insert.
            // Any returned row means the product already exists.
            if (c != null && c.moveToNext()) {
                int updatedRow = context.getContentResolver().update(ProdottoContract.uriById(_id), cv, null, null);
                // update result object
                if (updatedRow > 0) {
                    res.setUpdated(_id);
                }
            } else {
                // The Result records the caller's `_id`, not the segment of the returned URI.
                Uri lastRow = context.getContentResolver().insert(ProdottoContract.CONTENT_URI, cv);
                if (lastRow != null) {
                    res.setInserted(_id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // chiudo cursore
            if (c != null) {
                c.close();
            }
        }
        return res;
    }


    /**
     * Deletes with an `_ID` selection on the list URI instead of the by-id URI. The Result is
     * marked deleted even when no row matched.
     */
    public static Result deleteProdotto(Context ctx, String id) {
        Result res = new Result();
        try {
            ctx.getContentResolver().delete(ProdottoContract.CONTENT_URI, ProdottoContract._ID + " = ?", new String[]{id});
            res.setDeleted();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * All three codes must match exactly. It returns null if the lookup throws.
     */
    public static Prodotto getProdottoFromCodProdottoMarchioFamiglia(Context context, String codProdotto, String codFamiglia, String marchId) {
        Prodotto prodotto = null;
        try {
            prodotto = CommonMethods.getObjectByConditions(context,
                    Prodotto.class,
                    ProdottoContract.ALL_SELECTION,
                    ProdottoContract.COLUMN_NAME_COD_PRODOTTO + " = ? AND " +
                            ProdottoContract.COLUMN_NAME_COD_FAMIGLIA + " = ? AND " +
                            ProdottoContract.COLUMN_NAME_COD_MARCHIO + " = ?",
                    new String[]{codProdotto, codFamiglia, marchId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prodotto;
    }

    /**
     * Reads one product by primary key with all columns. It returns null if the lookup throws.
     */
    public static Prodotto getProdottoFromId(Context context, String prodottoId) {
        Prodotto prodotto = null;
        try {
            prodotto = CommonMethods.getObjectByRowId(context, Prodotto.class, prodottoId, ProdottoContract.ALL_SELECTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prodotto;
    }

    public static String getCodProdottoFromIdProd(Context context, String prodottoId) {
        Prodotto prodotto = getProdottoFromId(context, prodottoId);
        // If `getProdottoFromId` returns null, this field access throws `NullPointerException`,
        // because nothing catches it here.
        return prodotto.codProdotto;
    }

    /**
     * Projects only `_ID`, since just the number of matches is needed. For example, "ABC" counts
     * rows whose description is "ABC" plus rows whose code is "ABC".
     */
    public static int validateProdottoDesc(Context ctx, String prodDesc) {
        int size = 0;
        try {
            List<Prodotto> list = CommonMethods.getObjectsListByConditions(ctx,
                    Prodotto.class,
                    new String[]{ProdottoContract._ID},
                    ProdottoContract.COLUMN_NAME_DESCRIPTION + " = ? OR " + ProdottoContract.COLUMN_NAME_COD_PRODOTTO + " = ?",
                    new String[]{prodDesc, prodDesc});
            // If the list is null, the `NullPointerException` from `size()` is caught below and 0
            // is returned.
            size = list.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    // --------- TABELLA PRODOTTI  -------
    public static final class ProdottoContract implements BaseColumns {
        // --------- TABLE PARAMETER -------
        public static final String TABLE_NAME = "Prodotti";

        // --------- DEFAULT COLUMNS -------
        public static final String COLUMN_NAME_COD_PRODOTTO = "codProdotto";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_COD_FAMIGLIA = "codFamiglia";
        public static final String COLUMN_NAME_COD_MARCHIO = "codMarchio";
        public static final String COLUMN_NAME_COD_BU = "codBusinessUnit";
        public static final String COLUMN_NAME_FLAG = "flag";

        // --------- DEFAULT VALUES -------
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";
        // --------- SELECTION ---------
        public static final String[] ALL_SELECTION = new String[]{
                _ID,
                COLUMN_NAME_DESCRIPTION,
                COLUMN_NAME_COD_PRODOTTO,
                COLUMN_NAME_COD_MARCHIO,
                COLUMN_NAME_COD_FAMIGLIA,
                COLUMN_NAME_COD_BU,
                COLUMN_NAME_FLAG,
        };
        // URI segments
        public static final String PATH_PRODOTTO_BYID = "Prodotto/";
        public static final String PATH_PRODOTTO = "Prodotti";
        /**
         * The product id is path segment index 1 in "Prodotto/<id>" URIs.
         */
        public static final int PATH_POSITION_PRODOTTO_BYID = 1;

        // --------- URI PATTERN ---------
        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto/Prodotti");
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto/Prodotto/");
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto/Prodotto//#");
        // MIME types for our provider
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.prodotto." + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.prodotto." + TABLE_NAME;

        public static Uri uriById(String _id) {
            return Uri.parse(CONTENT_ID_URI_BASE + _id);
        }

    }
}
