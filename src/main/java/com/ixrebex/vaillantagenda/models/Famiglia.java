/*
 * Maps a family record between JSON (through the Jackson keys on its fields) and rows of the
 * Famiglie table, which it reaches through a ContentResolver. saveToDB upserts: it first probes
 * the item URI for the id, then updates or inserts. The static helpers clear the table, list the
 * rows for a codBusinessUnit and codMarchio pair, or fetch one row by the code triple or by id.
 * The spinner variant also puts a placeholder with _id "-1" at the top of its list.
 * FamigliaContract holds the column names, projection and URIs that all of these share. Each query
 * or delete helper catches exceptions, prints them and returns whatever it held by then.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentResolver;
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

import java.util.ArrayList;
import java.util.List;

public class Famiglia implements CommonInterface{
    public static final String SHARED_PREFS = "FamigliePrefs";
    public static final String SHARED_PREFS_LAST_SYNC = "FamigliePrefsLastSync";

    /**
     * The same text value is the JSON "Id" and the row's _ID, so uriById can build the item URI
     * from it directly.
     */
    @JsonProperty("Id")
    public String _id;

    @JsonProperty("Descrizione")
    public String description;

    @JsonProperty("FamilyCode")
    public String codFamiglia;

    @JsonProperty("Business_Unit")
    public String codBusinessUnit;

    @JsonProperty("Marchio")
    public String codMarchio;

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        Cursor c = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(FamigliaContract._ID,_id);
            cv.put(FamigliaContract.COLUMN_NAME_DESCRIPTION,description);
            cv.put(FamigliaContract.COLUMN_NAME_COD_FAMIGLIA,codFamiglia);
            cv.put(FamigliaContract.COLUMN_NAME_ID_BUSINESS_UNIT,codBusinessUnit);
            cv.put(FamigliaContract.COLUMN_NAME_ID_MARCHIO,codMarchio);

            // Only _ID is projected, because the probe only needs to know whether a row exists.
            c = context.getContentResolver().query(FamigliaContract.uriById(_id),new String[]{FamigliaContract._ID},
                    null,null,null);

            // On a fresh cursor, moveToNext moves to the first row, so true means a row with this
            // id exists. A null cursor or an empty result falls through to insert.
            if(c !=null && c.moveToNext()){
                // The update targets the id URI with no extra selection. A count of 0 leaves res
                // unmarked.
                int updated = context.getContentResolver().update(FamigliaContract.uriById(_id),cv, null,null);
                if(updated > 0 ){
                    res.setUpdated(_id);
                }
            } else {
                // The insert goes to the collection URI, and _ID is carried inside cv rather than
                // taken from the returned URI.
                Uri lastInsertedRow = context.getContentResolver().insert(
                        FamigliaContract.CONTENT_URI, cv);
                if (lastInsertedRow != null) res.setInserted(_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The close sits in finally so the probe cursor is released on both the update and
            // insert paths, and after an exception.
            if(c!=null) c.close();
        }
        return res;
    }


    /**
     * Passing a null selection deletes every row. setDeleted(null) runs whenever delete returns,
     * whatever the count, and is skipped only if delete throws.
     */
    public static Result deleteAllRows(Context context) {
        Result res = new Result();
        try {
            context.getContentResolver().delete(FamigliaContract.CONTENT_URI,null,null);
            res.setDeleted(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static List<Famiglia> getFamiglieForBUandMarchio(Context context,String codMarchio,String codBusinessUnit) {
        List<Famiglia> faList = null;
        String selection = FamigliaContract.COLUMN_NAME_ID_BUSINESS_UNIT + " = ? AND " + FamigliaContract.COLUMN_NAME_ID_MARCHIO + " = ?";
        // Placeholders bind in order: the first ? gets codBusinessUnit and the second gets
        // codMarchio. That is why params reverse the order of the method's arguments.
        String[] params = new String[]{codBusinessUnit,codMarchio};
        try {
            // faList is assigned only on success, so the method returns null when the query
            // throws.
            faList = CommonMethods.getObjectsListByConditions(context,Famiglia.class,
                    FamigliaContract.ALL_SELECTION,selection,params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return faList;
    }

    /**
     * Runs the same query as above, then puts a placeholder with _id "-1" at index 0, so the first
     * entry of a selector is that prompt.
     */
    public static List<Famiglia> getFamiglieForBUandMarchioSpinner(Context context,String codMarchio,String codBusinessUnit) {
        List<Famiglia> faList = null;
        String selection = FamigliaContract.COLUMN_NAME_ID_BUSINESS_UNIT + " = ? AND " + FamigliaContract.COLUMN_NAME_ID_MARCHIO + " = ?";
        String[] params = new String[]{codBusinessUnit,codMarchio};
        try {
            faList = CommonMethods.getObjectsListByConditions(context,Famiglia.class,
                    FamigliaContract.ALL_SELECTION,selection,params);
            Famiglia fa = new Famiglia();
            fa._id = "-1";
            fa.description = "Seleziona prima BusinessUnit e Marchio";
            // When the query throws, the placeholder is never added and the method returns null.
            faList.add(0,fa);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return faList;
    }

    /**
     * Builds a fresh one-element list holding only the "-1" placeholder, the same entry the
     * spinner variant prepends.
     */
    public static List<Famiglia> getDummyFamiglia() {
        List<Famiglia> fakeList = new ArrayList<>();
        Famiglia fa = new Famiglia();
        fa._id = "-1";
        fa.description = "Seleziona prima BusinessUnit e Marchio";
        fakeList.add(fa);
        return fakeList;
    }

    public static Famiglia getFamigliaFromBuMarchioCodFamiglia(Context context,String codMarchio, String codBusinessUnit, String codFamiglia) {
        Famiglia famiglia = null;
        String selection = FamigliaContract.COLUMN_NAME_COD_FAMIGLIA + " = ? AND "
                + FamigliaContract.COLUMN_NAME_ID_BUSINESS_UNIT + " = ? AND "
                + FamigliaContract.COLUMN_NAME_ID_MARCHIO + " = ?";
        // Bound as codFamiglia, codBusinessUnit and codMarchio, reordered from the method's
        // parameters to match the three ? in the selection.
        String[] params = new String[]{codFamiglia,codBusinessUnit,codMarchio};
        try {
            // Yields a single Famiglia. If the lookup throws, famiglia stays null.
            famiglia = CommonMethods.getObjectByConditions(context, Famiglia.class,
                    FamigliaContract.ALL_SELECTION, selection, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return famiglia;
    }

    public static Famiglia getFamigliaFromId(Context context,String _id) {
        Famiglia famiglia = null;
        try {
            // Looks up by row id with the full projection, and returns null on exception.
            famiglia = CommonMethods.getObjectByRowId(context, Famiglia.class,
                    _id, FamigliaContract.ALL_SELECTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return famiglia;
    }

    public static final class FamigliaContract implements BaseColumns {

        public  static final String COLUMN_NAME_DESCRIPTION  = "description";
        public  static final String COLUMN_NAME_COD_FAMIGLIA = "codFamiglia";
        public  static final String COLUMN_NAME_ID_BUSINESS_UNIT = "codBusinessUnit";
        public  static final String COLUMN_NAME_ID_MARCHIO = "codMarchio";

        /**
         * This projection is used by every read here. Its column names equal the field names, and
         * BaseColumns._ID is "_id", matching the field _id.
         */
        public static final String[]  ALL_SELECTION = {_ID, COLUMN_NAME_DESCRIPTION, COLUMN_NAME_COD_FAMIGLIA,
                COLUMN_NAME_ID_BUSINESS_UNIT, COLUMN_NAME_ID_MARCHIO};
        public static final String DEFAULT_ORDER_BY =  _ID + " ASC";

        public static final String TABLE_NAME = "Famiglie";
        public static final String PATH_FAMIGLIA = "Famiglie";
        public static final int PATH_POSITION_FAMIGLIA_BYID = 1;
        public static final String PATH_FAMIGLIA_BYID = "Famiglia/";


        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.ixrebex.vaillantagenda.provider.prodotto." + PATH_FAMIGLIA;

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.ixrebex.vaillantagenda.provider.prodotto." + PATH_FAMIGLIA;

        public static final Uri CONTENT_URI =
                Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto/" + PATH_FAMIGLIA);

        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto/" + PATH_FAMIGLIA_BYID );

        public static final Uri CONTENT_ID_URI_PATTERN
                = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto/" + PATH_FAMIGLIA_BYID + "/#");

        public static Uri uriById(String _id) {
            Uri u = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto/"
                    + PATH_FAMIGLIA_BYID + _id);
            return u;
        }
    }
}
