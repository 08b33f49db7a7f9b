/*
 * Stores product price-list rows through a content provider and looks up one price list by
 * network, family and product code. saveToDB copies the public fields into ContentValues and
 * inserts them at CONTENT_URI, and deleteAll clears that URI. The three get...LevelData methods
 * check their arguments first, then share one private query that reads only the PriceList column.
 * The nested contract defines the column names and URIs that all of these calls use.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ProductActivityValueManagement implements CommonInterface{

    /**
     * Read from the JSON key Id and stored in the _ID column inherited from BaseColumns.
     */
    @JsonProperty("Id")
    public String _id;
    public int CatTypology;
    public String Network;
    public String Brand;
    public String Family;
    public String ProductCode;
    public String PriceList;

    public ProductActivityValueManagement() {
    }

    @Override
    public String toJsonString() throws Exception {
        return null;
    }

    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        try {
            ContentValues cv = new ContentValues();
            cv.put(ProductActivityValueManagementContract._ID, _id);
            // CatTypology is a primitive int, so it is always written, as 0 when never set.
            cv.put(ProductActivityValueManagementContract.COLUMN_NAME_CAT_TYPOLOGY, CatTypology);
            cv.put(ProductActivityValueManagementContract.COLUMN_NAME_NETWORK, Network);
            cv.put(ProductActivityValueManagementContract.COLUMN_NAME_BRAND, Brand);
            cv.put(ProductActivityValueManagementContract.COLUMN_NAME_FAMILY, Family);
            cv.put(ProductActivityValueManagementContract.COLUMN_NAME_PRODUCT_CODE, ProductCode);
            cv.put(ProductActivityValueManagementContract.COLUMN_NAME_PRICE_LIST, PriceList);

            Uri lastInsertedRow = context.getContentResolver().insert(ProductActivityValueManagementContract.CONTENT_URI, cv);
            if (lastInsertedRow != null) {
                res.setInserted(_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void deleteAll(Context context) {
        // Null selection and arguments ask the provider to delete every row at CONTENT_URI.
        context.getContentResolver().delete(ProductActivityValueManagementContract.CONTENT_URI, null, null);
    }

    /**
     * Most specific lookup. Network, family and product code must all be non-empty; otherwise null
     * is returned without a query.
     */
    public static String getThirdLevelData(Context context, String rete, String codFamiglia, String codProdotto) {
        if (!TextUtils.isEmpty(rete) &&
                !TextUtils.isEmpty(codFamiglia) &&
                !TextUtils.isEmpty(codProdotto)) {
            return getPriceListForData(context, rete, codFamiglia, codProdotto);
        } else
            return null;
    }

    /**
     * Middle lookup. Matches network and family on rows whose ProductCode is NULL. An empty rete
     * or codFamiglia returns null.
     */
    public static String getSecondLevelData(Context context, String rete, String codFamiglia) {
        if (!TextUtils.isEmpty(rete) && !TextUtils.isEmpty(codFamiglia)) {
            return getPriceListForData(context, rete, codFamiglia, null);
        } else
            return null;
    }

    /**
     * Broadest lookup. Matches only rows for the network whose Family and ProductCode are both
     * NULL. An empty rete returns null.
     */
    public static String getFirstLevelData(Context context, String rete) {
        if (!TextUtils.isEmpty(rete)) {
            return getPriceListForData(context, rete, null, null);
        } else
            return null;
    }

    /**
     * Builds a three-part WHERE clause whose placeholders line up, in order, with whereArgs.
     * Example: rete R1, codFamiglia F2 and codProdotto null give Network = ? AND Family = ? AND
     * ProductCode IS NULL, with arguments [R1, F2]. Only the first matching row's PriceList is
     * returned. No sort order is passed, so among several matches the provider decides which comes
     * first.
     */
    private static String getPriceListForData(Context context, String rete, String codFamiglia, String codProdotto) {
        String priceList = null;
        Cursor cursor = null;
        StringBuilder strWhere = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();

        strWhere.append(ProductActivityValueManagementContract.COLUMN_NAME_NETWORK + " = ?");
        whereArgs.add(rete);
        // Both AND separators are appended without a check because each branch below adds exactly
        // one condition.
        strWhere.append(" AND ");

        // empty family or product code match rows where the column is NULL
        if (!TextUtils.isEmpty(codFamiglia)) {
            strWhere.append(ProductActivityValueManagementContract.COLUMN_NAME_FAMILY + " = ?");
            whereArgs.add(codFamiglia);
        } else {
            strWhere.append(ProductActivityValueManagementContract.COLUMN_NAME_FAMILY + " IS NULL");
        }

        strWhere.append(" AND ");

        if (!TextUtils.isEmpty(codProdotto)) {
            strWhere.append(ProductActivityValueManagementContract.COLUMN_NAME_PRODUCT_CODE + " = ?");
            whereArgs.add(codProdotto);
        } else {
            strWhere.append(ProductActivityValueManagementContract.COLUMN_NAME_PRODUCT_CODE + " IS NULL");
        }

        try {
            cursor = context.getContentResolver().query(
                    ProductActivityValueManagementContract.CONTENT_URI,
                    new String[]{ProductActivityValueManagementContract.COLUMN_NAME_PRICE_LIST},
                    strWhere.toString(), whereArgs.toArray(new String[0]), null);

            // On a fresh cursor moveToNext moves to the first row. With no match, or with any
            // exception from the query or cursor, priceList stays null.
            if (cursor.moveToNext()) {
                priceList = cursor.getString(cursor.getColumnIndex(ProductActivityValueManagementContract.COLUMN_NAME_PRICE_LIST));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released on both the normal path and the
            // exception path.
            if (cursor != null)
                cursor.close();
        }
        return priceList;
    }

    /**
     * Column names, URIs and MIME types for the provider table; _ID comes from BaseColumns.
     */
    public static final class ProductActivityValueManagementContract implements BaseColumns {

        // Table and columns name
        public static final String TABLE_NAME = "Product_Value_Management";
        public static final String COLUMN_NAME_CAT_TYPOLOGY = "CatTypology";
        public static final String COLUMN_NAME_NETWORK = "Network";
        public static final String COLUMN_NAME_BRAND = "Brand";
        public static final String COLUMN_NAME_FAMILY = "Family";
        public static final String COLUMN_NAME_PRODUCT_CODE = "ProductCode";
        public static final String COLUMN_NAME_PRICE_LIST = "PriceList";

        // Table and columns default ordering
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";
        // MIME types for ALL_RECORDS and BY_ID uri
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.productvaluemanagement.Product_Value_Management";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.productvaluemanagement.Product_Value_Management";
        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.productvaluemanagement";
        public static final String BASE_URI = "content://com.ixrebex.vaillantagenda.provider.productvaluemanagement/";

        public static final String PATH_PRODUCT_VALUE_MANAGER = "productvaluemanagement";
        public static final String PATH_PRODUCT_VALUE_MANAGER_BYID = "productvaluemanagement/";

        // CONTENT_URIs
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + PATH_PRODUCT_VALUE_MANAGER);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(BASE_URI + PATH_PRODUCT_VALUE_MANAGER_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(BASE_URI + PATH_PRODUCT_VALUE_MANAGER_BYID + "/#");

        /**
         * Index of the id among the path segments of a by-id URI. For productvaluemanagement/42
         * the segments are productvaluemanagement and 42, so position 1 is 42.
         */
        public static final int PATH_POSITION_PRODUCT_VALUE_MANAGER_BYID = 1;

        /**
         * Projection of _ID and all six data columns, in the order saveToDB writes them.
         */
        public static final String[] ALL_SELECTION =
                {
                        _ID,
                        COLUMN_NAME_CAT_TYPOLOGY,
                        COLUMN_NAME_NETWORK,
                        COLUMN_NAME_BRAND,
                        COLUMN_NAME_FAMILY,
                        COLUMN_NAME_PRODUCT_CODE,
                        COLUMN_NAME_PRICE_LIST
                };


        /**
         * Id 42 gives BASE_URI + productvaluemanagement/42, the same prefix as
         * CONTENT_ID_URI_BASE.
         */
        public static Uri uriById(String id) {
            return Uri.parse(BASE_URI + PATH_PRODUCT_VALUE_MANAGER + "/" + id);
        }

    }
}
