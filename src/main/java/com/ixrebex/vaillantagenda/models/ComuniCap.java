/*
 * Maps one municipality and zip-code record between JSON, through the Jackson names on its fields,
 * and a row of the comuni table reached through the comunicap content provider. The nested
 * contract holds the column names, URIs and MIME types that the methods hand to the
 * ContentResolver. saveToDB inserts the current field values as one row, getComuneById reads a row
 * back by its _id through CommonMethods, and eraseTableData deletes every row. None of these
 * methods needs another to be called first.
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

public class ComuniCap implements CommonInterface{

    @JsonProperty("_Id")
    public String _id;

    @JsonProperty("DescCompleta")
    public String description;

    @JsonProperty("DescComune")
    public String name;

    @JsonProperty("Cap")
    public String zipcode;

    @JsonProperty("IstatRegione")
    public String regione;

    @JsonProperty("provincia")
    public String provincia;

    public static final class ComuniCapContract implements BaseColumns {

        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.comunicap";

        public static final String BASE_URI = "content://com.ixrebex.vaillantagenda.provider.comunicap/";

        public static final String TABLE_NAME = "comuni";

        /*
         * string comunicap
         */
        public static final String PATH_COMUNICAP = TABLE_NAME+"cap";

        /*
         * string comunicap/ (used to build the uri to get one comuni by id)
         */
        public static final String PATH_COMUNICAP_BYID = PATH_COMUNICAP+"/";

        /*
         * position of the comuni id in the path
         */
        public static final int PATH_POSITION_COMUNICAP_BYID = 1;

        /*
         * comunicap table column names
         */

        public static final String COLUMN_NAME_DESCRIPTION = "description";
        /**
         * Each column name is spelled exactly like the field of this class that saveToDB writes
         * into it.
         */
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_ZIPCODE = "zipcode";
        public static final String COLUMN_NAME_REGIONE = "regione";
        public static final String COLUMN_NAME_PROVINCIA = "provincia";

        /**
         * Projection that getComuneById passes so that every stored column is read back.
         */
        public static final String [] ALL_SELECTION = { _ID
                ,COLUMN_NAME_DESCRIPTION
                ,COLUMN_NAME_ZIPCODE
                ,COLUMN_NAME_NAME
                ,COLUMN_NAME_REGIONE
                ,COLUMN_NAME_PROVINCIA
        };

        /*
         * The default sort order for this table
         */
        public static final String DEFAULT_ORDER_BY = COLUMN_NAME_NAME + " ASC";

        /*
         * Uri for content provider and table
         */
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI+PATH_COMUNICAP);

        /*
         * Base uri for a single comuni
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(BASE_URI+PATH_COMUNICAP_BYID);

        /*
         * uri pattern for a single comuni
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(BASE_URI+PATH_COMUNICAP_BYID+"/#");

        /*
         * mime type for a collection of comuni
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."+AUTHORITY+"."+TABLE_NAME;

        /*
         * mime type for a single comunicap
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."+AUTHORITY+"."+TABLE_NAME;

        /**
         * Appends the id after comunicap/, so the id is path segment 1 as
         * PATH_POSITION_COMUNICAP_BYID says; for id 42 the path ends in comunicap/42.
         */
        public static Uri uriById(String id) {
            return Uri.parse(BASE_URI + PATH_COMUNICAP_BYID + id);
        }
    }

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    @Override
    public Result saveToDB(Context context) {
        final Result res = new Result();
        try {
            // Every field goes into the row, null ones included.
            ContentValues cv = new ContentValues();
            cv.put(ComuniCapContract._ID, _id);
            cv.put(ComuniCapContract.COLUMN_NAME_DESCRIPTION, description);
            cv.put(ComuniCapContract.COLUMN_NAME_NAME, name);
            cv.put(ComuniCapContract.COLUMN_NAME_ZIPCODE, zipcode);
            cv.put(ComuniCapContract.COLUMN_NAME_REGIONE, regione);
            cv.put(ComuniCapContract.COLUMN_NAME_PROVINCIA, provincia);

            // insert returns the URI of the new row, or null when the provider stored nothing;
            // only a non-null URI marks the Result as inserted with this _id.
            Uri lastInsertedRow = context.getContentResolver().insert(ComuniCapContract.CONTENT_URI, cv);
            if (lastInsertedRow != null)
                res.setInserted(_id);
        }catch (Exception e){
            // Failures are only printed, so the caller gets a Result with nothing marked instead
            // of an exception.
            e.printStackTrace();
        }
        return res;
    }

    public static ComuniCap getComuneById(Context ctx, String idComuneCap) {
        ComuniCap cc = null;
        try {
            // If the lookup throws, cc stays null and null is returned.
            cc = CommonMethods.getObjectByRowId(ctx,ComuniCap.class
                    ,idComuneCap,ComuniCapContract.ALL_SELECTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cc;
    }

    public static void eraseTableData(Context ctx) {
        // Null selection and arguments make the delete cover the whole table.
        ctx.getContentResolver().delete(ComuniCapContract.CONTENT_URI,null,null);
    }
}
