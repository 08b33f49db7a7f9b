/*
 * Represents one line of a `Pre_Fatture` record tied to an activity through `Attivita_ID`: code,
 * description, quantity, unit price, minimum quantity, amount type, VAT and date. `saveToDB`
 * updates the row when `_id` is set and that row exists; otherwise it inserts a new one and adopts
 * the key the provider generated. The static helpers read or delete rows for one activity, or
 * delete a single row by id. All URIs go through the shared attivita provider authority, as set in
 * the nested contract.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Preventivo implements CommonInterface {

    public String Attivita_ID;
    public String CodiceTipo;
    public String Codice;
    public String Descrizione;
    public Integer Quantita;
    public Float PrezzoUnitario;
    public Integer QuantitaMin;
    /**
     * Stored as the enum constant's name, so renaming a constant breaks reading back rows that are
     * already stored.
     */
    public VoceDiCosto.TipoImporto TipoImporto;
    public Float Iva;
    /**
     * will be taken from data column in db if editing, otherwise will be set as current time.
     */
    public Date Data;

    /**
     * Null for a line not yet saved. After a successful insert it holds the key the provider
     * generated.
     */
    public String _id;


    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * Builds the values first, then decides between update and insert. The cursor is closed in the
     * finally block on every path.
     */
    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        Cursor c = null;
        try {
            // Set columns
            ContentValues cv = new ContentValues();
            SimpleDateFormat sdfFULL = DateUtils.getSdf(DateUtils.Format.FULL);
            cv.put(PreventivoContract.COLUMN_NAME_ATTIVITA_ID, Attivita_ID);
            cv.put(PreventivoContract.COLUMN_NAME_CODICE, Codice);
            cv.put(PreventivoContract.COLUMN_NAME_CODICE_TIPO, CodiceTipo);
            cv.put(PreventivoContract.COLUMN_NAME_DESCRIZIONE, Descrizione);
            cv.put(PreventivoContract.COLUMN_NAME_QUANTITA, Quantita);
            cv.put(PreventivoContract.COLUMN_NAME_PREZZO, PrezzoUnitario);
            cv.put(PreventivoContract.COLUMN_NAME_QUANTITA_MIN, QuantitaMin);
            // A null amount type is stored as null instead of calling `name()` on it.
            cv.put(PreventivoContract.COLUMN_NAME_TIPO_IMPORTO, (TipoImporto != null ? TipoImporto.name() : null));
            cv.put(PreventivoContract.COLUMN_NAME_IVA, Iva);
            // A null Data is stored as the current time, formatted with the FULL pattern. The
            // field itself stays null, so saving twice can store two different times.
            cv.put(PreventivoContract.COLUMN_NAME_DATA, (Data == null ? sdfFULL.format(System.currentTimeMillis()) : sdfFULL.format(Data)));

            // prendo il cursore dalla uri con id: se esiste un riscontro
            // -> faccio update
            // -> altrimenti insert
            if (_id != null) {
                // The existence check runs only when `_id` is set, so a new line always goes to
                // the insert branch.
                c = context.getContentResolver().query(PreventivoContract.uriById(_id), PreventivoContract.ALL_SELECTION, null, null, null);
            }

            // `moveToNext` on a fresh cursor is true only if the query returned at least one row,
            // which means that id is already stored.
            if (c != null && c.moveToNext()) {
                int updatedRow = context.getContentResolver().update(PreventivoContract.uriById(_id), cv, null, null);
                // update result object
                if (updatedRow > 0) {
                    res.setUpdated(_id);
                }
            } else {
                // Covers both a null `_id` and an id with no matching row. The values never
                // include `_ID`, so the provider assigns the key.
                Uri lastInsertedRow = context.getContentResolver().insert(PreventivoContract.CONTENT_URI, cv);
                // update result object
                if (lastInsertedRow != null) {
                    // QUESTA E' LA NUOVA CHIAVE PRIMARIA
                    _id = lastInsertedRow.getLastPathSegment();
                    // The last path segment of the returned URI is the new key. For example,
                    // ".../PreFatture/42" gives "42", which is written back to `_id` and recorded
                    // in the Result.
                    res.setInserted(lastInsertedRow.getLastPathSegment());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // chiudo cursore
            if (c != null) {
                // Closing the cursor here releases it even when the update or insert throws.
                c.close();
            }
        }
        return res;
    }

    /**
     * Returns every line whose `Attivita_ID` equals the argument. It returns null if the lookup
     * throws.
     */
    public static List<Preventivo> getPrefatturaRigheForTN(Context context, String attivitaID) {
        List<Preventivo> prefList = null;
        try {
            prefList = CommonMethods.getObjectsListByConditions(context,
                    Preventivo.class,
                    PreventivoContract.ALL_SELECTION,
                    PreventivoContract.COLUMN_NAME_ATTIVITA_ID + " = ?",
                    new String[]{attivitaID});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prefList;
    }

    /**
     * Deletes all lines whose `Attivita_ID` equals `mTracingNumber`. Exceptions are not caught.
     */
    public static void deleteAllForTN(Context ctx, String mTracingNumber) {
        ctx.getContentResolver().delete(PreventivoContract.CONTENT_URI, PreventivoContract.COLUMN_NAME_ATTIVITA_ID + " = ?", new String[]{mTracingNumber});
    }

    /**
     * Deletes one line through its by-id URI. Exceptions are not caught.
     */
    public static void deletePreFatturaForId(Context context, String rowId) {
        context.getContentResolver().delete(PreventivoContract.uriById(rowId), null, null);
    }

    /**
     * The table name is wrapped in square brackets, which SQLite accepts as identifier quoting.
     */
    public static final class PreventivoContract implements BaseColumns {
        // --------- TABLE PARAMETER -------
        public static final String TABLE_NAME = "[Pre_Fatture]";

        // --------- DEFAULT COLUMNS -------
        // ATTIVITA_ID
        public static final String COLUMN_NAME_ATTIVITA_ID = "Attivita_ID";
        public static final String COLUMN_NAME_CODICE_TIPO = "CodiceTipo";
        public static final String COLUMN_NAME_CODICE = "Codice";
        public static final String COLUMN_NAME_DESCRIZIONE = "Descrizione";
        public static final String COLUMN_NAME_QUANTITA = "Quantita";
        public static final String COLUMN_NAME_PREZZO = "PrezzoUnitario";
        public static final String COLUMN_NAME_IVA = "Iva";
        public static final String COLUMN_NAME_DATA = "Data";
        public static final String COLUMN_NAME_QUANTITA_MIN = "QuantitaMin";
        public static final String COLUMN_NAME_TIPO_IMPORTO = "TipoImporto";

        // --------- DEFAULT VALUES -------
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";
        // --------- SELECTION ---------
        public static final String[] ALL_SELECTION = new String[]{
                _ID,
                COLUMN_NAME_ATTIVITA_ID,
                COLUMN_NAME_CODICE_TIPO,
                COLUMN_NAME_CODICE,
                COLUMN_NAME_DESCRIZIONE,
                COLUMN_NAME_QUANTITA,
                COLUMN_NAME_PREZZO,
                COLUMN_NAME_IVA,
                COLUMN_NAME_DATA,
                COLUMN_NAME_QUANTITA_MIN,
                COLUMN_NAME_TIPO_IMPORTO
        };
        // URI segments
        public static final String PATH_PRE_FATTURA_BYID = "PreFattura/";
        public static final String PATH_PRE_FATTURA = "PreFatture";
        /**
         * The line id is path segment index 1 in "PreFattura/<id>" URIs.
         */
        public static final int PATH_POSITION_PRE_FATTURA_BYID = 1;

        // --------- URI PATTERN ---------
        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/PreFatture");
        /**
         * The single-line base is "PreFattura/", while the list URI is "PreFatture"; both sit
         * under the attivita authority, not under a separate one.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/PreFattura/");
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/PreFattura/#");
        // MIME types for our provider
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita." + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita." + TABLE_NAME;

        public static Uri uriById(String _id) {
            return Uri.parse(CONTENT_ID_URI_BASE + _id);
        }
    }
}
