/*
 * Models a spare part replaced during an executed activity and stores it through the activity
 * content provider. Jackson maps the server's JSON keys onto the public fields. saveToDB copies
 * six of those fields into a ContentValues row, inserts it at the contract's CONTENT_URI and reads
 * the new row id back from the returned URI. The nested contract holds the table, column, MIME
 * type and URI constants that saveToDB and deleteByIdAttivita both build on.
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

public class AttivitaRicambi implements CommonInterface {

    /**
     * Row id assigned by the provider; saveToDB fills it from the last segment of the inserted
     * row's URI.
     */
    public Integer _id;
    public Integer AttivitaEseguita_ID;
    @JsonProperty("MotivoSostituzione")
    public String MotivoSostituzione;
    /**
     * The JSON key is Qta, while the database column is named Quantita.
     */
    @JsonProperty("Qta")
    public Integer Quantita;
    @JsonProperty("CodiceRicambioSostituito")
    public String CodiceRicambio;
    @JsonProperty("DescrizioneRicambioSostituito")
    public String DescrizioneRicambio;
    @JsonProperty("IdMotivoSostituzione")
    public String IdMotivoSostituzione;
    @JsonProperty("Prezzo")
    public Float Prezzo;
    public Boolean Etichetta = false;

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * Saves only when AttivitaEseguita_ID is set, and otherwise returns an empty Result. Every
     * call inserts a new row, even when _id is already filled. Any exception, such as a null URI
     * from insert or a non-numeric last segment, is printed, and the Result comes back without an
     * inserted id.
     */
    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        try {
            if (this.AttivitaEseguita_ID != null) {
                ContentValues cv = new ContentValues();
                cv.put(AttivitaRicambiContract.COLUMN_NAME_ATTIVITA_ESEGUITA_ID, this.AttivitaEseguita_ID);
                cv.put(AttivitaRicambiContract.COLUMN_NAME_MOTIVO_SOSTITUZIONE, this.MotivoSostituzione);
                cv.put(AttivitaRicambiContract.COLUMN_NAME_QUANTITA, this.Quantita);
                cv.put(AttivitaRicambiContract.COLUMN_NAME_RICAMBIO_CODICE, this.CodiceRicambio);
                cv.put(AttivitaRicambiContract.COLUMN_NAME_RICAMBIO_DESCRIZIONE, this.DescrizioneRicambio);
                cv.put(AttivitaRicambiContract.COLUMN_NAME_IDMOTIVO_SOSTITUZIONE, this.IdMotivoSostituzione);

                Uri lastRow = context.getContentResolver().insert(AttivitaRicambiContract.CONTENT_URI,cv);
                // For a returned URI ending in /42, _id becomes 42 and the Result records "42".
                this._id = Integer.valueOf(lastRow.getLastPathSegment());
                res.setInserted(Integer.toString(this._id));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Removes every spare-part row linked to the given executed activity. The id is written into
     * the WHERE clause as a quoted literal, so id 7 gives AttivitaEseguita_ID = '7'.
     */
    public static void deleteByIdAttivita(Context context, int id) {
        context.getContentResolver().delete(AttivitaRicambiContract.CONTENT_URI,
                AttivitaRicambiContract.COLUMN_NAME_ATTIVITA_ESEGUITA_ID + " = '" + String.valueOf(id) + "'", null);
    }

    /**
     * The bracketed TABLE_NAME also ends up in the MIME types, e.g.
     * "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Attivita_Ricambi]".
     */
    public static final class AttivitaRicambiContract implements BaseColumns {

        public static final String TABLE_NAME = "[Attivita_Ricambi]";
        public static final String COLUMN_NAME_ATTIVITA_ESEGUITA_ID = "AttivitaEseguita_ID";
        public static final String COLUMN_NAME_MOTIVO_SOSTITUZIONE = "MotivoSostituzione";
        public static final String COLUMN_NAME_QUANTITA = "Quantita";
        public static final String COLUMN_NAME_RICAMBIO_CODICE = "CodiceRicambio";
        public static final String COLUMN_NAME_RICAMBIO_DESCRIZIONE = "DescrizioneRicambio";
        public static final String COLUMN_NAME_IDMOTIVO_SOSTITUZIONE = "IdMotivoSostituzione";

        public static final String DEFAULT_ORDER_BY = _ID + " ASC";
        /**
         * Default projection: _ID plus the six columns that saveToDB writes.
         */
        public static final String[] ALL_SELECTION = {_ID,
                COLUMN_NAME_ATTIVITA_ESEGUITA_ID,
                COLUMN_NAME_RICAMBIO_DESCRIZIONE,
                COLUMN_NAME_RICAMBIO_CODICE,
                COLUMN_NAME_MOTIVO_SOSTITUZIONE,
                COLUMN_NAME_QUANTITA,
                COLUMN_NAME_IDMOTIVO_SOSTITUZIONE};

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir"
                + "/" + "vnd.com.ixrebex.vaillantagenda.provider.attivita" + "." + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item"
                + "/" + "vnd.com.ixrebex.vaillantagenda.provider.attivita" + "." + TABLE_NAME;

        public static final String PATH_ATTIVITA_RICAMBI = "Attivita_Ricambi";
        public static final String PATH_ATTIVITA_RICAMBI_BYID = PATH_ATTIVITA_RICAMBI + "/";

        /**
         * Index of the id among the path segments: for Attivita_Ricambi/42, segment 0 is the table
         * path and segment 1 is 42.
         */
        public static final int PATH_POSITION_ATTIVITA_RICAMBI_BYID = 1;

        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita" +
                "/" + PATH_ATTIVITA_RICAMBI);

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita" +
                "/" + PATH_ATTIVITA_RICAMBI_BYID);

        /**
         * In UriMatcher syntax the trailing # matches a numeric id segment.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita" +
                "/" + PATH_ATTIVITA_RICAMBI_BYID + "#");

        /**
         * Appends the id to the by-id path, so uriById("42") ends in Attivita_Ricambi/42; the id
         * is inserted as given, without checks.
         */
        public static Uri uriById(String id) {
            return Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita" +
                    "/" + PATH_ATTIVITA_RICAMBI_BYID + id);
        }
    }
}
