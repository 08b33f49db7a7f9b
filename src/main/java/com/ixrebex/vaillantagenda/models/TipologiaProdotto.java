/*
 * Maps product-type records between JSON and a content-provider table. Jackson fills _id and
 * description from "codice" and "descrizione", saveToDB inserts one row through the content URI,
 * and static helpers either delete every row or read rows back through CommonMethods using the
 * contract's column list. TipologieContract holds the table, column, URI and MIME constants that
 * these calls share. Each data-access method catches exceptions, prints them and returns its
 * default, so callers get null or an unmarked Result instead of an exception.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TipologiaProdotto implements CommonInterface{

    public static final String SHARED_PREFS = "tipProdSharePred";
    public static final String SHARED_PREFS_LAST_SYNC  = "tipProdLastSync";

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * The JSON key "codice" lands in _id, which saveToDB writes to the BaseColumns _ID column, so
     * the row key is this text code rather than a generated number.
     */
    @JsonProperty("codice")
    public String _id;

    @JsonProperty("descrizione")
    public String description;


    @Override
    public Result saveToDB(Context context)  {
        Result res = new Result();
        try {
            ContentValues cv = new ContentValues();
            cv.put(TipologieContract._ID, this._id);
            cv.put(TipologieContract.COLUMN_NAME_DESCRIZIONE, this.description);
            // Inserts the new row, returning the primary key value of the new row
            Uri lastInsertedRow = context.getContentResolver().insert(TipologieContract.CONTENT_URI, cv);
            // A null Uri from insert means the provider added nothing, so the Result is left
            // without an inserted id; a thrown exception leaves it the same way.
            if(lastInsertedRow != null){
                res.setInserted(this._id);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    public static Result deleteAllRows(Context context)  {
        Result res = new Result();
        try {
            // Null selection and arguments make the delete apply to every row in the table;
            // setDeleted gets no id because no single row is meant.
            context.getContentResolver().delete(TipologieContract.CONTENT_URI,null,null);
            res.setDeleted(null);
        } catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    public static TipologiaProdotto getTipologiaById(Context ctx, String codiceTipologia){
        TipologiaProdotto tipologia = null;
        try {
            // Reads only the ALL_SELECTION columns; if the lookup throws, null is returned, the
            // value the variable starts with.
            tipologia = CommonMethods.getObjectByRowId(ctx, TipologiaProdotto.class,
                                                    codiceTipologia, TipologieContract.ALL_SELECTION);
        }catch (Exception e){
            e.printStackTrace();
        }
        return tipologia;
    }

    public static List<TipologiaProdotto> getTipologieList(Context context) {
        List<TipologiaProdotto> tipologieList = null;
        try {
            // Null selection and arguments ask for every row; the list stays null if the query
            // throws.
            tipologieList = CommonMethods.getObjectsListByConditions(context, TipologiaProdotto.class,
                            TipologieContract.ALL_SELECTION, null, null);
        } catch (Exception e){
            e.printStackTrace();
        }
        return tipologieList;
    }

    final public static class TipologieContract implements BaseColumns {

        // Table contents
        public static final String TABLE_NAME = "tipologies";

        public static final String COLUMN_NAME_DESCRIZIONE ="description";

        public static final String DEFAULT_ORDER_BY = COLUMN_NAME_DESCRIZIONE + " ASC";
        public static final String[] ALL_SELECTION = {_ID,COLUMN_NAME_DESCRIZIONE};

        //path in URI to identify operation with all records of the database
        public static final String PATH_TIPOLOGIE = "tipologies";
        //path in URI to identify operation with one record of the database
        public static final String PATH_TIPOLOGIE_BYID = PATH_TIPOLOGIE + "/";
        //path position to get record id in the matcher uri
        public static final int PATH_POSITION_TIPOLOGIE_BYID = 1;

        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attributi/" + PATH_TIPOLOGIE);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attributi/" + PATH_TIPOLOGIE_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attributi/" + PATH_TIPOLOGIE_BYID + "/#");

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.ixrebex.vaillantagenda.provider.attributi." + PATH_TIPOLOGIE;

        //single row
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.ixrebex.vaillantagenda.provider.attributi." + PATH_TIPOLOGIE;


        /**
         * Appends the id straight after PATH_TIPOLOGIE_BYID, so uriById("7") gives the authority
         * followed by "tipologies/7".
         */
        public static Uri uriById(String id){
            return Uri.parse("content://com.ixrebex.vaillantagenda.provider.attributi/" + PATH_TIPOLOGIE_BYID + id);
        }
    }

    public static List<TipologiaProdotto> getTipologieForSpinner(Context context) {
        List<TipologiaProdotto> tipologieList = new ArrayList<>();
        try {
            // If this query throws, the empty list created above is returned without the
            // placeholder; otherwise the placeholder with id "-1" is put at index 0 so the
            // spinner's first position shows it ahead of the stored rows.
            tipologieList = CommonMethods.getObjectsListByConditions(context, TipologiaProdotto.class,
                    TipologieContract.ALL_SELECTION, null, null);
            TipologiaProdotto tipologia = new TipologiaProdotto();
            tipologia._id = "-1";
            tipologia.description = "Seleziona un valore";
            tipologieList.add(0,tipologia);
        } catch (Exception e){
            e.printStackTrace();
        }
        return tipologieList;
    }
}
