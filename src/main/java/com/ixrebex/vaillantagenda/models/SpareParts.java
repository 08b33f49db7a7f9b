/*
 * Stores spare parts as id, name and price rows through a content provider, updating a part that
 * already exists and inserting it otherwise. saveToDB first queries the part's by-id URI, then
 * chooses update or insert. On insert it replaces _id with the id at the end of the returned URI.
 * toJsonString serializes the object through JsonUtils, and the nested contract supplies the
 * column names and URIs.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SpareParts implements CommonInterface{

    public String _id;

    @JsonProperty("name")
    public String Name;

    /**
     * The JSON key is prezzo and the column is Price; both hold the value as a String.
     */
    @JsonProperty("prezzo")
    public String Price;

    public SpareParts() {
    }

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        Cursor cursor = null;

        try {
            ContentValues cv = new ContentValues();
            cv.put(SparePartsContract._ID, _id);
            cv.put(SparePartsContract.COLUMN_NAME_NAME, Name);
            cv.put(SparePartsContract.COLUMN_NAME_PREZZO, Price);

            // Only _ID is projected because this query just tests whether the row exists.
            cursor = context.getContentResolver().query(
                    SparePartsContract.uriById(_id),
                    new String[]{SparePartsContract._ID},
                    null, null, null);

            // update the existing row, otherwise insert a new one
            if (cursor.moveToNext()) {
                // A count of 0 leaves the Result unmarked even though the row was found.
                int count = context.getContentResolver().update(SparePartsContract.uriById(_id), cv, null, null);
                if (count > 0) {
                    res.setUpdated(null);
                }
            } else {
                Uri lastInsertedRow = context.getContentResolver().insert(SparePartsContract.CONTENT_URI, cv);
                // Overwrites _id with the provider's id: a returned URI ending in /17 sets _id to
                // 17. A null URI throws here, and the exception is caught below.
                _id = lastInsertedRow.getLastPathSegment();
                if (_id != null) {
                    res.setInserted(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally on every path, since the cursor stays open during the update or
            // insert.
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    public static final class SparePartsContract implements BaseColumns {

        // Table and columns name
        public static final String TABLE_NAME = "spareparts";
        public static final String COLUMN_NAME_NAME = "Name";
        public static final String DEFAULT_ORDER_BY = COLUMN_NAME_NAME + " ASC";
        public static final String COLUMN_NAME_PREZZO = "Price";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.spareparts.spareparts";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.spareparts.spareparts";
        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.spareparts";
        public static final String BASE_URI = "content://com.ixrebex.vaillantagenda.provider.spareparts/";
        public static final String PATH_SPAREPARTS = "spareparts";
        /**
         * By-id URIs use the singular path sparepart/. saveToDB's existence check and its update
         * both go through this path.
         */
        public static final String PATH_SPAREPART_BYID = "sparepart/";
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + PATH_SPAREPARTS);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(BASE_URI + PATH_SPAREPART_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(BASE_URI + PATH_SPAREPART_BYID + "/#");

        /**
         * For sparepart/17 the path segments are sparepart and 17, so index 1 is the id.
         */
        public static final int PATH_POSITION_SPAREPART_BYID = 1;

        public static final String[] ALL_SELECTION =
                {
                        _ID,
                        COLUMN_NAME_NAME,
                        COLUMN_NAME_PREZZO
                };


        /**
         * Id 17 gives BASE_URI + sparepart/17.
         */
        public static Uri uriById(String id) {
            return Uri.parse(BASE_URI + PATH_SPAREPART_BYID + id);
        }

    }
}
