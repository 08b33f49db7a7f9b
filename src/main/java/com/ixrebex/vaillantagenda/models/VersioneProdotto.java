/*
 * Maps product-version records between JSON and a content-provider table keyed by product code.
 * Jackson fills _id and versione from "codiceProdotto" and "versione", saveToDB inserts one row,
 * and static helpers clear the table or read rows back through CommonMethods. VersioniContract
 * holds the table, column, URI and MIME constants these calls share. The spinner helpers put a
 * placeholder entry with id "-1" ahead of the stored rows. Each data-access method catches and
 * prints its own exceptions and returns its default.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class VersioneProdotto implements CommonInterface {

    public static final String SHARED_PREFS = "verProdSharePred";
    public static final String SHARED_PREFS_LAST_SYNC  = "verProdLastSync";

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * The product code from "codiceProdotto" becomes the _ID column value, so the version table is
     * keyed by product code rather than a generated number.
     */
    @JsonProperty("codiceProdotto")
    public String _id;

    @JsonProperty("versione")
    public String versione;

    @Override
    public Result saveToDB(Context context)  {
        Result res = new Result();
        try {
            ContentValues cv = new ContentValues();
            cv.put(VersioniContract._ID, this._id);
            cv.put(VersioniContract.COLUMN_NAME_VERSIONE, this.versione);
            // Inserts the new row, returning the primary key value of the new row
            Uri lastInsertedRow = context.getContentResolver().insert(VersioniContract.CONTENT_URI, cv);
            // A null Uri means the provider added no row, and the Result stays without an inserted
            // id.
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
            // A null selection removes every row; setDeleted gets null because the whole table is
            // cleared rather than one id.
            context.getContentResolver().delete(VersioniContract.CONTENT_URI,null,null);
            res.setDeleted(null);
        } catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    public static List<VersioneProdotto> getVersioniList(Context context) {
        List<VersioneProdotto> versioniList = null;
        try {
            // Returns all rows, or null if the query throws.
            versioniList = CommonMethods.getObjectsListByConditions(context, VersioneProdotto.class,
                            VersioniContract.ALL_SELECTION, null, null);
        } catch (Exception e){
            e.printStackTrace();
        }
        return versioniList;
    }

    final public static class VersioniContract implements BaseColumns {

        // Table contents
        public static final String TABLE_NAME = "versions";

        public static final String COLUMN_NAME_VERSIONE ="versione";

        public static final String DEFAULT_ORDER_BY = COLUMN_NAME_VERSIONE + " ASC";
        public static final String[] ALL_SELECTION = {_ID,COLUMN_NAME_VERSIONE};

        //path in URI to identify operation with all records of the database
        public static final String PATH_VERSIONI = "versions";
        //path in URI to identify operation with one record of the database
        public static final String PATH_VERSIONI_BYID = PATH_VERSIONI + "/";
        //path position to get record id in the matcher uri
        public static final int PATH_POSITION_VERSIONI_BYID = 1;

        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attributi/" + PATH_VERSIONI);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attributi/" + PATH_VERSIONI_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attributi/" + PATH_VERSIONI_BYID + "/#");

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.ixrebex.vaillantagenda.provider.attributi." + PATH_VERSIONI;

        //single row
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.ixrebex.vaillantagenda.provider.attributi." + PATH_VERSIONI;


        /**
         * uriById("X1") yields the authority followed by "versions/X1".
         */
        public static Uri uriById(String id){
            return Uri.parse("content://com.ixrebex.vaillantagenda.provider.attributi/" + PATH_VERSIONI_BYID + id);
        }
    }

    public static List<VersioneProdotto> getVersioniForSpinner(Context context) {
        List<VersioneProdotto> versioniList = null;
        try {
            // The list starts as null here, so if the query throws, null is returned rather than
            // an empty list.
            versioniList = CommonMethods.getObjectsListByConditions(context, VersioneProdotto.class,
                                                        VersioniContract.ALL_SELECTION, null, null);
            VersioneProdotto versione = new VersioneProdotto();
            versione._id = "-1";
            versione.versione = "Seleziona un valore";
            versioniList.add(0,versione);
        } catch (Exception e){
            e.printStackTrace();
        }
        return versioniList;
    }

    public static List<VersioneProdotto> getVersioniFromIdForSpinner(Context context, String codiceProdotto) {
        List<VersioneProdotto> versioniList = null;
        try {
            // sqlEscapeString wraps the code in single quotes and doubles any inner quote, so O'1
            // becomes 'O''1'. String.valueOf turns a null code into the text "null", which is then
            // matched literally.
            String condition = VersioniContract._ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(codiceProdotto));
            versioniList = CommonMethods.getObjectsListByConditions(context, VersioneProdotto.class,
                    VersioniContract.ALL_SELECTION, condition,null);
            VersioneProdotto versione = new VersioneProdotto();
            versione._id = "-1";
            versione.versione = "Seleziona un valore";
            // Index 0 keeps the placeholder first, ahead of the versions of the given product.
            versioniList.add(0,versione);
        } catch (Exception e){
            e.printStackTrace();
        }
        return versioniList;
    }

}
