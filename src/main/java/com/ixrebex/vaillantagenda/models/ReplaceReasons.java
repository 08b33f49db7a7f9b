/*
 * Keeps replacement reasons as id and name rows in a content provider table. saveToDB inserts the
 * object's two fields at CONTENT_URI, and deleteAll clears that URI. toJsonString hands the whole
 * object to JsonUtils. The nested contract defines the column names, the default ordering and the
 * URIs these calls use.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ReplaceReasons implements CommonInterface {

    public String _id;

    /**
     * Jackson maps this field to the lowercase JSON key name, while the database column is Name.
     */
    @JsonProperty("name")
    public String Name;

    public ReplaceReasons() {
    }

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        try {
            ContentValues cv = new ContentValues();
            cv.put(ReplaceReasonsContract._ID, _id);
            cv.put(ReplaceReasonsContract.COLUMN_NAME_NAME, Name);

            Uri lastInsertedRow = context.getContentResolver().insert(ReplaceReasonsContract.CONTENT_URI, cv);
            if (lastInsertedRow != null) {
                res.setInserted(_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void deleteAll(Context context) {
        // Null selection deletes every replacement reason row.
        context.getContentResolver().delete(ReplaceReasonsContract.CONTENT_URI, null, null);
    }


    public static class ReplaceReasonsContract implements BaseColumns {

        public static final String TABLE_NAME = "replacereasons";
        public static final String COLUMN_NAME_NAME = "Name";
        /**
         * Lists sort alphabetically by Name.
         */
        public static final String DEFAULT_ORDER_BY = COLUMN_NAME_NAME + " ASC";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.replacereasons.replacereasons";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.replacereasons.replacereasons";
        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.replacereasons";
        public static final String BASE_URI = "content://com.ixrebex.vaillantagenda.provider.replacereasons/";
        public static final String PATH_REPLACEREASONS = "replacereasons";
        /**
         * By-id URIs use the singular path replacereason/, not the collection path replacereasons
         * used by CONTENT_URI.
         */
        public static final String PATH_REPLACEREASON_BYID = "replacereason/";
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + PATH_REPLACEREASONS);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(BASE_URI + PATH_REPLACEREASON_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(BASE_URI + PATH_REPLACEREASON_BYID + "/#");

        /**
         * For replacereason/7 the path segments are replacereason and 7, so index 1 is the id.
         */
        public static final int PATH_POSITION_REPLACEREASON_BYID = 1;

        public static final String[] ALL_SELECTION =
                {
                        _ID,
                        COLUMN_NAME_NAME
                };


        public static Uri uriById(String id) {
            // Id 7 gives BASE_URI + replacereason/7, the same prefix as CONTENT_ID_URI_BASE.
            return Uri.parse(BASE_URI + PATH_REPLACEREASON_BYID + id);
        }

    }
}
