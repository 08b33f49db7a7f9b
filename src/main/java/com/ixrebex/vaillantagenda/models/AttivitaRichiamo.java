/*
 * Models an activity record keyed by Attivita_ID and stores it through the activity content
 * provider. saveToDB inserts a new row when _id is null and otherwise updates the row addressed by
 * uriById. Because a saved object keeps its _id, later saves of it update that row.
 * getAttivitaRichiamoFromTN reads rows back by Attivita_ID through CommonMethods, using the nested
 * contract's projection and column names.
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

import java.util.ArrayList;
import java.util.List;

public class AttivitaRichiamo implements CommonInterface{
    public Integer _id;
    /**
     * String key that getAttivitaRichiamoFromTN matches against its tracing-number argument.
     */
    public String Attivita_ID;
    @JsonProperty("TipoAttivita")
    public String TipoAttivita;
    @JsonProperty("DescrizioneAttivita")
    public String DescrizioneAttivita;

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * Writes the same three columns on insert and on update. After an insert, _id holds the new
     * row id, so a second call on the same object takes the update path. Exceptions are printed,
     * and the Result is returned as far as it was filled.
     */
    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        try {
            // Creo o aggiorno il record AttivitaRichiamo nel DB
            ContentValues cv = new ContentValues();
            cv.put(AttivitaRichiamoContract.COLUMN_NAME_ATTIVITA_DESCRIZIONE, this.DescrizioneAttivita);
            cv.put(AttivitaRichiamoContract.COLUMN_NAME_ATTIVITA_ID, this.Attivita_ID);
            cv.put(AttivitaRichiamoContract.COLUMN_NAME_ATTIVITA_TIPO, this.TipoAttivita);
            if (this._id == null) {
                Uri lastInsertedRow = context.getContentResolver().insert(AttivitaRichiamoContract.CONTENT_URI, cv);
                this._id = Integer.valueOf(lastInsertedRow.getLastPathSegment());
                res.setInserted(Integer.toString(this._id));
            } else {
                // Updates by row URI with no selection. The Result is marked updated only when at
                // least one row changed, so a missing row leaves it empty.
                int updatedRow = context.getContentResolver().update(AttivitaRichiamoContract.uriById(Integer.toString(this._id)), cv, null, null);
                if (updatedRow > 0)
                    res.setUpdated(Integer.toString(this._id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns every row whose Attivita_ID equals TracingNumber. The value is passed as a bound
     * argument for the ? placeholder rather than concatenated, and exceptions from CommonMethods
     * propagate to the caller.
     */
    public static List<AttivitaRichiamo> getAttivitaRichiamoFromTN(Context ctx, String TracingNumber) throws Exception {
        List<AttivitaRichiamo> res = new ArrayList<>();
        res = CommonMethods.getObjectsListByConditions(ctx, AttivitaRichiamo.class, AttivitaRichiamoContract.ALL_SELECTION, AttivitaRichiamoContract.COLUMN_NAME_ATTIVITA_ID + " = ?", new String[] {TracingNumber});

        return res;
    }

    public static class AttivitaRichiamoContract implements BaseColumns{
        public static final String TABLE_NAME = "[Attivita_Richiamo]";
        public static final String COLUMN_NAME_ATTIVITA_TIPO = "TipoAttivita";
        public static final String COLUMN_NAME_ATTIVITA_DESCRIZIONE = "DescrizioneAttivita";
        public static final String COLUMN_NAME_ATTIVITA_ID = "Attivita_ID";

        public static final String DEFAULT_ORDER_BY = _ID + " ASC";
        /**
         * Projection used by getAttivitaRichiamoFromTN: _ID and the three saved columns.
         */
        public static final String[] ALL_SELECTION = {_ID,
                COLUMN_NAME_ATTIVITA_ID,COLUMN_NAME_ATTIVITA_DESCRIZIONE,
                COLUMN_NAME_ATTIVITA_TIPO};

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir"
                + "/" + "vnd.com.ixrebex.vaillantagenda.provider.attivita" + "." + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item"
                + "/" + "vnd.com.ixrebex.vaillantagenda.provider.attivita" + "." + TABLE_NAME;

        public static final String PATH_ATTIVITA_RICHIAMO = "Attivita_Richiamo";
        public static final String PATH_ATTIVITA_RICHIAMO_BYID = PATH_ATTIVITA_RICHIAMO + "/";

        /**
         * For Attivita_Richiamo/15, path segment 1 is the id 15.
         */
        public static final int PATH_POSITION_ATTIVITA_RICHIAMO_BYID = 1;

        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita" +
                "/" + PATH_ATTIVITA_RICHIAMO);

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita" +
                "/" + PATH_ATTIVITA_RICHIAMO_BYID);

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita" +
                "/" + PATH_ATTIVITA_RICHIAMO_BYID + "#");

        /**
         * Builds the row URI used by saveToDB's update; for example, uriById("15") ends in
         * Attivita_Richiamo/15.
         */
        public static Uri uriById(String id) {
            return Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita" +
                    "/" + PATH_ATTIVITA_RICHIAMO_BYID + id);
        }
    }
}
