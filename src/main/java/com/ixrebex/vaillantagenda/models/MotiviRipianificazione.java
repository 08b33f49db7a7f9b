/*
 * Holds one rescheduling reason, a code mapped to `_id` and a description, as read from JSON, and
 * stores it through the app's content provider. `saveToDB` inserts one row, `deleteAllRows` clears
 * the table, and the two static readers rebuild objects through `CommonMethods`. Every database
 * method catches its own exceptions and prints them, so callers always get a `Result`, or null,
 * and never an exception. The nested contract class supplies the column names, the projection and
 * the URIs that all of these calls share.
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

public class MotiviRipianificazione implements CommonInterface {

    /**
     * The JSON key "codice" becomes the row's primary key, and "descrizione" becomes the desc
     * column.
     */
    @JsonProperty("codice")
    public String _id;
    @JsonProperty("descrizione")
    public String desc;

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * Always a plain insert with no check for an existing row. If a row with the same `_id` is
     * already stored, what happens is up to the provider's insert.
     */
    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        try {
            // Set columns
            ContentValues cv = new ContentValues();
            cv.put(MotiviRipianificazioneContract._ID, _id);
            cv.put(MotiviRipianificazioneContract.COLUMN_NAME_DESCRIZIONE, desc);
            // Insert into db
            Uri lastInsertedRow = context.getContentResolver().insert(MotiviRipianificazioneContract.CONTENT_URI, cv);
            // update result object
            if (lastInsertedRow != null) {
                // The Result is marked inserted only when the resolver returns a row URI. A null
                // URI, or an exception, leaves it as constructed.
                res.setInserted(_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Passing null for both the selection and its arguments deletes every row under `CONTENT_URI`.
     * The Result is marked deleted even if the table was already empty.
     */
    public static Result deleteAllRows(Context context) {
        Result res = new Result();
        try {
            context.getContentResolver().delete(MotiviRipianificazioneContract.CONTENT_URI, null, null);
            res.setDeleted(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Looks up a single row by primary key and reads the `ALL_SELECTION` columns. Any exception is
     * printed and the method returns null.
     */
    public static MotiviRipianificazione getMotiviRipianificazioneById(Context ctx, String codiceTipologia) {
        MotiviRipianificazione motiviRipianificazione = null;
        try {
            motiviRipianificazione = CommonMethods.getObjectByRowId(ctx,
                    MotiviRipianificazione.class,
                    codiceTipologia,
                    MotiviRipianificazioneContract.ALL_SELECTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return motiviRipianificazione;
    }

    /**
     * Passes no selection and no arguments, so every stored reason is read. The list is null if
     * the call throws.
     */
    public static List<MotiviRipianificazione> getMotiviRipianificazioneList(Context context) {
        List<MotiviRipianificazione> motiviRipianificazioneList = null;
        try {
            motiviRipianificazioneList = CommonMethods.getObjectsListByConditions(context,
                    MotiviRipianificazione.class,
                    MotiviRipianificazioneContract.ALL_SELECTION,
                    null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return motiviRipianificazioneList;
    }

    /**
     * Table, column, URI and MIME constants that the model and its content provider must agree on.
     */
    public static final class MotiviRipianificazioneContract implements BaseColumns {

        // --------- TABLE PARAMETER -------
        public static final String TABLE_NAME = "MotiviRipianificazione";

        // --------- DEFAULT COLUMNS -------
        public static final String COLUMN_NAME_DESCRIZIONE = "desc";
        // --------- DEFAULT VALUES -------
        public static final String DEFAULT_ORDER_BY = COLUMN_NAME_DESCRIZIONE + " ASC";
        // --------- SELECTION ---------
        public static final String[] ALL_SELECTION = new String[]{
                _ID,
                COLUMN_NAME_DESCRIZIONE,

        };
        // URI segments
        public static final String PATH_MOTIVIRIPIANIFICAZIONE_BYID = "motiviRipianificazione/";
        public static final String PATH_MOTIVIRIPIANIFICAZIONE = "motiviRipianificazione";
        /**
         * In an id URI the id is path segment index 1. For example, `uriById("R1")` has segments
         * "motiviRipianificazione" and "R1".
         */
        public static final int PATH_POSITION_MOTIVIRIPIANIFICAZIONE_BYID = 1;

        // --------- URI PATTERN ---------
        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.motiviRipianificazione";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/motiviRipianificazione");
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/motiviRipianificazione/");
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://" + AUTHORITY + "/motiviRipianificazione//#");
        // MIME types for our provider
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.motiviRipianificazione." + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.motiviRipianificazione." + TABLE_NAME;
        public static final String BASE_URI = "content://" + AUTHORITY + "/";

        public static Uri uriById(String _id) {
            return Uri.parse(CONTENT_ID_URI_BASE + _id);
        }

    }

}
