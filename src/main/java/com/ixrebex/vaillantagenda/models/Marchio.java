/*
 * Maps a Marchio record between JSON and rows of the Marchi table, under the same prodotto
 * authority as Famiglia. saveToDB only inserts and does not first check for an existing row. The
 * static helpers clear the table, list all rows, list them sorted for a selector with a "-1"
 * placeholder on top, and fetch one row by id. Each helper catches exceptions, prints them and
 * returns what it held by then.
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

import java.util.List;

public class Marchio implements CommonInterface{
    public static final String SHARED_PREFS = "MarchiPrefs";
    public static final String SHARED_PREFS_LAST_SYNC = "MarchiPrefsLastSync";

    @JsonProperty("Id")
    public String _id;

    @JsonProperty("Descrizione")
    public String description;

    /**
     * A boxed Boolean, so it may be null, and in that case a null goes into the column.
     */
    @JsonProperty("MarchioProprio")
    public Boolean proprio;

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        try {
            ContentValues cv = new ContentValues();
            cv.put(MarchioContract._ID, _id);
            cv.put(MarchioContract.COLUMN_NAME_DESCRIPTION, description);
            cv.put(MarchioContract.COLUMN_NAME_PROPRIO, proprio);

            // A plain insert carrying the caller's _ID. Unlike Famiglia.saveToDB, no existence
            // check comes first.
            Uri lastInsertedRow = context.getContentResolver().insert(
                    MarchioContract.CONTENT_URI, cv);
            if (lastInsertedRow != null) res.setInserted(_id);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static Result deleteAllRows(Context context) {
        Result res = new Result();
        try {
            context.getContentResolver().delete(MarchioContract.CONTENT_URI,null,null);
            // setDeleted(null) runs whenever delete returns, whatever the count of rows removed.
            res.setDeleted(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static List<Marchio> getMarchiList(Context context){
        List<Marchio> marchiList = null;
        try {
            // A null selection and null arguments fetch every row, and the method returns null if
            // the query throws.
            marchiList = CommonMethods.getObjectsListByConditions(context,Marchio.class,
                    MarchioContract.ALL_SELECTION,null,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return marchiList;
    }

    public static List<Marchio> getMarchiForSpinner(Context context) {
        List<Marchio> marchiList = null;
        // Sorts by proprio descending, with ties ordered by _ID ascending. The placeholder is
        // added after sorting, so it stays first.
        String orderBy = MarchioContract.COLUMN_NAME_PROPRIO + " DESC, " + MarchioContract._ID + " ASC";
        try {
            marchiList = CommonMethods.getObjectsListByConditionsWithOrder(context,Marchio.class,
                    MarchioContract.ALL_SELECTION,null,null,
                    orderBy);
            Marchio marchio = new Marchio();
            marchio._id = "-1";
            marchio.description = "Seleziona un valore";
            // If the query throws, the placeholder is never added and the method returns null.
            marchiList.add(0,marchio);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return marchiList;
    }

    public static Marchio getMarchioFromId(Context context,String id) {
        Marchio marchio = null;
        try {
            // Looks up one row by id, and returns null on exception.
            marchio = CommonMethods.getObjectByRowId(context, Marchio.class,
                    id, BusinessUnit.BusinessUnitContract.ALL_SELECTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return marchio;
    }

    public static final class MarchioContract implements BaseColumns {

        public  static final String COLUMN_NAME_DESCRIPTION  = "description";
        public  static final String COLUMN_NAME_PROPRIO = "proprio";

        /**
         * Each column name equals its field name, and BaseColumns._ID is "_id", matching the field
         * _id.
         */
        public static final String[]  ALL_SELECTION = {_ID, COLUMN_NAME_DESCRIPTION, COLUMN_NAME_PROPRIO};
        public static final String DEFAULT_ORDER_BY =  _ID + " ASC";

        public static final String TABLE_NAME = "Marchi";
        public static final String PATH_MARCHIO = "Marchi";
        public static final int PATH_POSITION_MARCHIO_BYID = 1;
        public static final String PATH_MARCHIO_BYID = "Marchio/";


        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.ixrebex.vaillantagenda.provider.prodotto." + PATH_MARCHIO;

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.ixrebex.vaillantagenda.provider.prodotto." + PATH_MARCHIO;

        /**
         * Shares the prodotto authority with Famiglia, so only the path differs (Marchi instead of
         * Famiglie).
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto/" + PATH_MARCHIO);

        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto/" + PATH_MARCHIO_BYID );

        public static final Uri CONTENT_ID_URI_PATTERN
                = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto/" + PATH_MARCHIO_BYID + "/#");

        public static Uri uriById(String _id) {
            Uri u = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto/"
                    + PATH_MARCHIO_BYID + _id);
            return u;
        }
    }
}
