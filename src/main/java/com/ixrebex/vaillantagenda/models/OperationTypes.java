/*
 * Models an operation type read from JSON: business unit, name, price list, unit, typology, and
 * the numeric sales unit, maximum quantity and unit price. It stores these through the
 * operation-types content provider. `saveToDB` inserts one row per object, and `deleteAll` empties
 * the table. `getOperationTypeForCodiceAndPriceList` finds a row by its code and price list
 * together. The nested contract gives the column names, the projection and the URIs that both the
 * writes and the lookup depend on.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

public class OperationTypes implements CommonInterface {

    /**
     * The JSON keys differ from the field names in case ("businessUnit", "name"), so renaming a
     * field does not change its JSON key, but changing an annotation does.
     */
    @JsonProperty("businessUnit")
    public String BusinessUnit;
    @JsonProperty("name")
    public String Name;
    @JsonProperty("PriceList")
    public String PriceList;
    @JsonProperty("UnitOfMeasurement")
    public String UnitOfMeasurement;
    @JsonProperty("TypologyId")
    public String TypologyId;
    @JsonProperty("TypologyDescr")
    public String TypologyDescr;
    @JsonProperty("SalesUnit")
    public Double SalesUnit;
    @JsonProperty("MaxQuantity")
    public Double MaxQuantity;
    @JsonProperty("UnitPrice")
    public Double UnitPrice;

    /**
     * This field has no annotation, so Jackson binds it under its own name "_id". It fills the
     * primary key column when saving.
     */
    public String _id;

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * Copies every field into its matching column; null Doubles and Strings are stored as null. A
     * single insert is done with no check for an existing row.
     */
    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        try {
            // Set columns
            ContentValues cv = new ContentValues();
            cv.put(OperationTypesContract._ID, _id);
            cv.put(OperationTypesContract.COLUMN_NAME_BUSINESS_UNIT, BusinessUnit);
            cv.put(OperationTypesContract.COLUMN_NAME_NAME, Name);
            cv.put(OperationTypesContract.COLUMN_NAME_PRICE_LIST, PriceList);
            cv.put(OperationTypesContract.COLUMN_NAME_UNIT_OF_MEASUREMENT, UnitOfMeasurement);
            cv.put(OperationTypesContract.COLUMN_NAME_TYPOLOGY_ID, TypologyId);
            cv.put(OperationTypesContract.COLUMN_NAME_TYPOLOGY_DESC, TypologyDescr);
            cv.put(OperationTypesContract.COLUMN_NAME_SALES_UNIT, SalesUnit);
            cv.put(OperationTypesContract.COLUMN_NAME_MAX_QUANTITY, MaxQuantity);
            cv.put(OperationTypesContract.COLUMN_NAME_UNIT_PRICE, UnitPrice);

            // Insert into db
            Uri lastInsertedRow = context.getContentResolver().insert(OperationTypesContract.CONTENT_URI, cv);
            // update result object
            if (lastInsertedRow != null) {
                // Marked inserted only when the provider returns a non-null row URI. An exception
                // leaves the Result empty.
                res.setInserted(_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Deletes every row because the selection is null. Unlike the other methods, it has no
     * try/catch, so provider exceptions reach the caller.
     */
    public static void deleteAll(Context context) {
        context.getContentResolver().delete(OperationTypesContract.CONTENT_URI, null, null);
    }

    public static OperationTypes getOperationTypeForCodiceAndPriceList(Context context, String codiceAttivita, String priceList) {
        OperationTypes operationTypes = null;

        // If either key is null or empty, no query runs and null is returned.
        if (!TextUtils.isEmpty(codiceAttivita) && !TextUtils.isEmpty(priceList)) {
            try {
                // Both the `_ID` and the PriceList must match, so the same code can appear under
                // several price lists. For example, code "A1" with list "L2" only finds the row
                // stored for L2.
                operationTypes = CommonMethods.getObjectByConditions(context,
                        OperationTypes.class,
                        OperationTypesContract.ALL_SELECTION,
                        OperationTypesContract._ID + " = ? AND " + OperationTypesContract.COLUMN_NAME_PRICE_LIST + " = ?",
                        new String[]{codiceAttivita, priceList});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return operationTypes;
    }

    /**
     * Defines the table, columns, projection, URIs and MIME types that the model and the provider
     * share.
     */
    public static final class OperationTypesContract implements BaseColumns {

        // --------- TABLE PARAMETER -------
        public static final String TABLE_NAME = "operationtypes";

        // --------- DEFAULT COLUMNS -------
        public static final String COLUMN_NAME_NAME = "Name";
        public static final String COLUMN_NAME_BUSINESS_UNIT = "BusinessUnit";
        public static final String COLUMN_NAME_PRICE_LIST = "PriceList";
        public static final String COLUMN_NAME_UNIT_OF_MEASUREMENT = "UnitOfMeasurement";
        public static final String COLUMN_NAME_TYPOLOGY_ID = "TypologyId";
        public static final String COLUMN_NAME_TYPOLOGY_DESC = "TypologyDescr";
        public static final String COLUMN_NAME_SALES_UNIT = "SalesUnit";
        public static final String COLUMN_NAME_MAX_QUANTITY = "MaxQuantity";
        public static final String COLUMN_NAME_UNIT_PRICE = "UnitPrice";

        // --------- DEFAULT VALUES -------
        public static final String DEFAULT_ORDER_BY = COLUMN_NAME_NAME + " ASC";
        // --------- SELECTION ---------
        public static final String[] ALL_SELECTION = new String[]{
                _ID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_BUSINESS_UNIT,
                COLUMN_NAME_PRICE_LIST,
                COLUMN_NAME_UNIT_OF_MEASUREMENT,
                COLUMN_NAME_TYPOLOGY_ID,
                COLUMN_NAME_TYPOLOGY_DESC,
                COLUMN_NAME_SALES_UNIT,
                COLUMN_NAME_MAX_QUANTITY,
                COLUMN_NAME_UNIT_PRICE
        };
        // URI segments (all lower case)
        public static final String PATH_OPERATIONTYPE_BYID = "operationtype/";
        public static final String PATH_OPERATIONTYPES = "operationtypes";
        /**
         * The id in a by-id URI sits at path segment index 1, after "operationtype".
         */
        public static final int PATH_POSITION_OPERATIONTYPE_BYID = 1;

        // --------- URI PATTERN ---------
        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.operationtypes";
        /**
         * The list URI uses the plural "operationtypes", but `CONTENT_ID_URI_BASE` uses the
         * singular "operationtype/".
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/operationtypes");
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/operationtype/");
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://" + AUTHORITY + "/operationtype//#");
        // MIME types for our provider
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.operationtypes." + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.operationtypes." + TABLE_NAME;
        public static final String BASE_URI = "content://" + AUTHORITY + "/";

        public static Uri uriById(String _id) {
            return Uri.parse(CONTENT_ID_URI_BASE + _id);
        }

    }

}
