/*
 * Models a business unit read from the server and kept in a table behind the prodotto provider
 * authority. saveToDB writes the server Id straight into _ID instead of leaving the row id to the
 * provider. The static helpers clear the table, read all rows, read one row by id through
 * CommonMethods, or build a spinner list that starts with a placeholder entry. The read helpers
 * print exceptions instead of throwing them.
 */
package com.ixrebex.vaillantagenda.models;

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

public class BusinessUnit implements CommonInterface {
    public static final String SHARED_PREFS = "BuPrefs";
    public static final String SHARED_PREFS_LAST_SYNC = "BuPrefsLastSync";
    /**
     * The server's Id key maps to _id, which saveToDB also uses as the row's _ID.
     */
    @JsonProperty("Id")
    public String _id;
    @JsonProperty("Descrizione")
    public String description;

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * Inserts with the given _ID. The Result is marked inserted with that server id only when
     * insert returns a URI; a null URI or any exception leaves it empty.
     */
    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();

        try {
            // Creo nuovo record BusinessUnit nel DB
            ContentValues cv = new ContentValues();

            cv.put(BusinessUnitContract._ID,_id);
            cv.put(BusinessUnitContract.COLUMN_NAME_DESCRIPTION,description);

            Uri lastInsertedRow = context.getContentResolver().insert(BusinessUnitContract.CONTENT_URI,cv);

            if (lastInsertedRow != null) {
                res.setInserted(_id);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Deletes every row by passing no selection, and marks the Result deleted with a null id
     * whatever the number of rows removed.
     */
    public static Result deleteAllRows(Context context) {
        Result res = new Result();
        context.getContentResolver().delete(BusinessUnitContract.CONTENT_URI,
                null,
                null);
        res.setDeleted(null);
        return res;
    }

    /**
     * Returns all rows, or null if the query throws.
     */
    public static List<BusinessUnit> getBusinessUnitList(Context context) {
        List<BusinessUnit> buList = null;
        try {
            buList = CommonMethods.getObjectsListByConditions(context, BusinessUnit.class,
                    BusinessUnitContract.ALL_SELECTION,
                    null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buList;
    }

    /**
     * Runs the same query as getBusinessUnitList, then puts a placeholder at index 0 with id "-1"
     * and the text Seleziona un valore. With two stored units, the list has three entries. If the
     * query returns null, the add throws and null is returned.
     */
    public static List<BusinessUnit> getBuForSpinner(Context context) {
        List<BusinessUnit> buList = null;
        try {
            buList = CommonMethods.getObjectsListByConditions(context, BusinessUnit.class,
                    BusinessUnitContract.ALL_SELECTION,
                    null,
                    null);
            //Aggiungiamo un elemento id = -1 description = "Seleziona un valore"
            BusinessUnit bu = new BusinessUnit();
            bu._id = "-1";
            bu.description = "Seleziona un valore";
            buList.add(0, bu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buList;
    }

    /**
     * Looks up one row by its _ID string. It returns null when the lookup throws, and otherwise
     * whatever CommonMethods.getObjectByRowId returns.
     */
    public static BusinessUnit getBuFromId(Context context, String _id) {
        BusinessUnit bu = null;
        try {
            bu = CommonMethods.getObjectByRowId(context, BusinessUnit.class,
                    _id,
                    BusinessUnitContract.ALL_SELECTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bu;
    }


    public static final class BusinessUnitContract implements BaseColumns {

        public static final String TABLE_NAME = "BusinessUnit";
        public static final String COLUMN_NAME_DESCRIPTION = "description";

        public static final String DEFAULT_ORDER_BY = _ID + " ASC";
        public static final String[] ALL_SELECTION = {_ID,
                COLUMN_NAME_DESCRIPTION};

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir"
                + "/" + "vnd.com.ixrebex.vaillantagenda.provider.prodotto" + "." + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item"
                + "/" + "vnd.com.ixrebex.vaillantagenda.provider.prodotto" + "." + TABLE_NAME;

        /**
         * The list path is plural, while the by-id path is built from the singular TABLE_NAME.
         */
        public static final String PATH_BUSINESS_UNIT = "BusinessUnits";
        public static final String PATH_BUSINESS_UNIT_BYID = TABLE_NAME + "/";

        /**
         * For BusinessUnit/3, path segment 1 is the id 3.
         */
        public static final int PATH_POSITION_BUSINESS_UNIT_BYID = 1;
        // content://com.ixrebex.vaillantagenda.provider.prodotto/BusinessUnits
        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto" +
                "/" + PATH_BUSINESS_UNIT);
        // content://com.ixrebex.vaillantagenda.provider.prodotto/BusinessUnit/
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto" +
                "/" + PATH_BUSINESS_UNIT_BYID);
        // content://com.ixrebex.vaillantagenda.provider.prodotto/BusinessUnit//#
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto" +
                "/" + PATH_BUSINESS_UNIT_BYID + "/#");

        /**
         * uriById("3") ends in BusinessUnit/3, using the singular by-id path.
         */
        public static Uri uriById(String id) {
            return Uri.parse("content://com.ixrebex.vaillantagenda.provider.prodotto" +
                    "/" + PATH_BUSINESS_UNIT_BYID + id);
        }
    }
}
