/*
 * Serialises an off_days record to JSON and inserts it as a new row through a ContentResolver
 * under its own festivita authority. After the insert, the id the provider assigns is read back
 * from the returned URI into _id. deleteAll empties the table. FestivitaTecnicoContract holds the
 * column names and URIs that both of them use.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FestivitaTecnico implements CommonInterface{

    public static final String SHARED_PREFS             = "FestTecnicoPrefs";
    public static final String SHARED_PREFS_LAST_SYNC   = "FestTecnicoPrefsLastSync";

    /**
     * Has no JsonProperty, so Jackson uses the field name. saveToDB sets it from the URI of the
     * inserted row.
     */
    public Integer _id;

    @JsonProperty("DataFerie")
    public Date data_ferie;

    @JsonProperty("OraInizio")
    public String ora_inizio;

    @JsonProperty("OraFine")
    public String ora_fine;

    @JsonProperty("Motivazione")
    public String motivazione;

    @JsonProperty("TecnicoID")
    public String tecnico_id;


    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        try {
            ContentValues cv = new ContentValues();
            // The date is written as text in the DateUtils FULL format, while ora_inizio and
            // ora_fine are stored as the strings they already are.
            SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.FULL);
            // A null data_ferie makes format throw here; the catch prints it and res stays
            // unmarked.
            cv.put(FestivitaTecnicoContract.COLUMN_NAME_DATA_FERIE,sdf.format(data_ferie));
            cv.put(FestivitaTecnicoContract.COLUMN_NAME_MOTIVAZIONE,motivazione);
            cv.put(FestivitaTecnicoContract.COLUMN_NAME_ORA_FINE,ora_fine);
            cv.put(FestivitaTecnicoContract.COLUMN_NAME_ORA_INIZIO,ora_inizio);
            cv.put(FestivitaTecnicoContract.COLUMN_NAME_TECNICO_ID,tecnico_id);
            Uri lastRow = context.getContentResolver().insert(
                    FestivitaTecnicoContract.CONTENT_URI, cv);
            // The new id is the last path segment of the returned URI, so ".../festivitas/42"
            // gives 42. A null URI or a non-numeric segment throws, and the catch leaves res
            // unmarked.
            _id = Integer.valueOf(lastRow.getLastPathSegment());
            res.setInserted(Integer.toString(_id));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * A null selection removes every row. There is no try block here, so any exception from delete
     * reaches the caller.
     */
    public static void deleteAll(Context context) {
        context.getContentResolver().delete(FestivitaTecnicoContract.CONTENT_URI,null,null);
    }

    public static final class FestivitaTecnicoContract implements BaseColumns {
        public  static final String COLUMN_NAME_TECNICO_ID     = "tecnico_id";

        public  static final String COLUMN_NAME_DATA_FERIE     = "data_ferie";
        public  static final String COLUMN_NAME_ORA_INIZIO      = "ora_inizio";
        public  static final String COLUMN_NAME_ORA_FINE        = "ora_fine";
        public  static final String COLUMN_NAME_MOTIVAZIONE    = "motivazione";

        public static final String[]  ALL_SELECTION = {_ID, COLUMN_NAME_DATA_FERIE,
                COLUMN_NAME_ORA_INIZIO, COLUMN_NAME_ORA_FINE,COLUMN_NAME_MOTIVAZIONE,COLUMN_NAME_TECNICO_ID};

        public static final String DEFAULT_ORDER_BY =  COLUMN_NAME_DATA_FERIE + " ASC";

        public static final String TABLE_NAME = "off_days";
        public static final String PATH_FESTIVITA = "festivitas";
        public static final int PATH_POSITION_FESTIVITA_BYID = 1;
        public static final String PATH_FESTIVITA_BYID = "festivita/";

        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.festivita";
        public static final String BASE_URI = "content://" + AUTHORITY + '/';

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd." + AUTHORITY + ".off_days";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd." + AUTHORITY + ".off_days";

        /**
         * The collection path "festivitas" differs from the single-item prefix "festivita/".
         * Inserts and deleteAll use this collection form.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + '/' + PATH_FESTIVITA);

        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse("content://" + AUTHORITY + '/'+ PATH_FESTIVITA_BYID );

        public static final Uri CONTENT_ID_URI_PATTERN
                = Uri.parse("content://" + AUTHORITY + '/' + PATH_FESTIVITA_BYID + "#");

        public static Uri uriById(String _id) {
            Uri u = Uri.parse(BASE_URI
                    + PATH_FESTIVITA_BYID  + _id);
            return u;
        }
    }
}
