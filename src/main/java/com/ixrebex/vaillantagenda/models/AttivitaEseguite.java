/*
 * Models a coded activity performed within a job, together with its spare parts, and persists both
 * through the content provider. saveToDB inserts when _id is null and takes the new key from the
 * returned URI; otherwise it updates the row and, on success, deletes all of that row's parts.
 * Either way it then saves each part with the parent key set. getAttivitaEseguiteFromTN does the
 * reverse: it loads the rows for one tracing number and attaches each row's parts with a separate
 * query.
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
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class AttivitaEseguite implements CommonInterface{

    //Codice attività
    @JsonProperty("CodiceAttivita")
    public String CodiceAttivita;

    //Descrizione attività
    @JsonProperty("DescrizioneAttivita")
    public String DescrizioneAttivita;

    //ID riga
    public Integer _id;

    //ID attività
    public String Attivita_ID;

    //Quantità
    @JsonProperty("Quantita")
    public Float Quantita;

    //Tipo listino
    @JsonProperty("TipoListino")
    public String TipoListino;

    //Unit Price
    @JsonIgnore
    public Double UnitPrice;

    //Ricambi attività eseguite
    @JsonProperty("RicambiAttivita")
    public List<AttivitaRicambi> ricambiList = new ArrayList<AttivitaRicambi>();

    @Override
    public String toJsonString() throws Exception{
        return JsonUtils.objectToJson(this);
    }

    @Override
    public Result saveToDB(Context context)
    {
        Result res = new Result();
        try {
            ContentValues cv = new ContentValues();

            // _id is not put here: on update it travels in the item URI, and on insert the
            // provider assigns it.
            cv.put(AttivitaEseguite.AttivitaEseguiteContract.COLUMN_NAME_ATTIVITA_CODICE, this.CodiceAttivita);
            cv.put(AttivitaEseguite.AttivitaEseguiteContract.COLUMN_NAME_ATTIVITA_DESCRIZIONE, this.DescrizioneAttivita);
            cv.put(AttivitaEseguite.AttivitaEseguiteContract.COLUMN_NAME_ATTIVITA_ID, this.Attivita_ID);
            cv.put(AttivitaEseguite.AttivitaEseguiteContract.COLUMN_NAME_QUANTITA, this.Quantita);
            cv.put(AttivitaEseguite.AttivitaEseguiteContract.COLUMN_NAME_TIPO_LISTINO, this.TipoListino);

            //INSERT
            if (this._id == null) {

                Uri lastInsertedRow = context.getContentResolver().insert(
                        AttivitaEseguite.AttivitaEseguiteContract.CONTENT_URI,
                        cv);

                // The key is parsed from the last path segment of the returned URI, so a URI
                // ending in /42 gives 42; a null URI or a non-numeric segment throws and ends in
                // the catch below.
                this._id = Integer.valueOf(lastInsertedRow.getLastPathSegment());
                res.setInserted(Integer.toString(this._id));
            }
            //UPDATE
            else {
                // Updates through the item URI built from the current key, so no extra selection
                // is needed.
                int updatedRow = context.getContentResolver().update(
                        AttivitaEseguite.AttivitaEseguiteContract.uriById(Integer.toString(this._id)),
                        cv,
                        null,
                        null);

                // Old parts are removed only when the parent row was actually updated; the loop
                // below then writes the current list, so parts dropped in memory disappear from
                // the table.
                if(updatedRow > 0)
                {
                    //Salvo l'operazione richiesta
                    res.setUpdated(Integer.toString(this._id));
                    //Cancello tutti i ricambi associati all'attività prima di aggiornarli
                    AttivitaRicambi.deleteByIdAttivita(context, _id);
                }
            }

            //Salvo i ricambi
            //---------------------------------------------------------------------------
            if(res.isOk() && ricambiList != null)
            {
                // Each part gets this row's key before saving, which is why _id must be set first;
                // the first failing part's Result replaces res and stops the loop, and parts saved
                // before it stay in place.
                for (AttivitaRicambi ricambio : ricambiList) {
                    ricambio.AttivitaEseguita_ID = this._id;
                    Result resRic = ricambio.saveToDB(context);
                    if (!resRic.isOk()) {
                        res = resRic;
                        break;
                    }
                }
            }
            //---------------------------------------------------------------------------

        }
        catch (Exception ex)
        {
            // Printed, and a fresh Result is returned so the caller does not receive a success.
            ex.printStackTrace();
            res = new Result();
        }

        return res;
    }

    public static List<AttivitaEseguite> getAttivitaEseguiteFromTN(Context context, String tracingNumber) throws Exception
    {
        List<AttivitaEseguite> attivitaEseguiteList = new ArrayList<AttivitaEseguite>();
        // The list created above is replaced by the query result, with rows matched on Attivita_ID
        // against the tracing number.
        attivitaEseguiteList = CommonMethods.getObjectsListByConditions(context,
                AttivitaEseguite.class,
                AttivitaEseguiteContract.ALL_SELECTION,
                AttivitaEseguite.AttivitaEseguiteContract.COLUMN_NAME_ATTIVITA_ID + " = ?",
                new String[]{tracingNumber});

        //Recupero i ricambi di ogni attività eseguita
        for(AttivitaEseguite ae : attivitaEseguiteList)
        {
            List<AttivitaRicambi> ricambList = new ArrayList<AttivitaRicambi>();
            // Runs one extra query per performed activity, selecting parts whose
            // AttivitaEseguita_ID column equals that activity's key; this overwrites any list the
            // row already had.
            ricambList = CommonMethods.getObjectsListByConditions(context,
                    AttivitaRicambi.class,
                    AttivitaRicambi.AttivitaRicambiContract.ALL_SELECTION,
                    "AttivitaEseguita_ID = ?",
                    new String[]{Integer.toString(ae._id)});
            ae.ricambiList = ricambList;
        }

        return attivitaEseguiteList;
    }

    public static void deleteAttivitaTN(Context context, String attivitaTN)
    {
        // Removes every performed-activity row whose Attivita_ID equals the given tracing number,
        // in one provider call.
        context.getContentResolver().delete(
                AttivitaEseguite.AttivitaEseguiteContract.CONTENT_URI,
                AttivitaEseguite.AttivitaEseguiteContract.COLUMN_NAME_ATTIVITA_ID + " = ?",
                new String[]{String.valueOf(attivitaTN)}
                );
    }

    public static void deleteAttivitaFromId(Context context, String id)
    {
        // Deletes a single row by key through the collection URI with a _ID selection, rather than
        // through uriById.
        context.getContentResolver().delete(
                AttivitaEseguite.AttivitaEseguiteContract.CONTENT_URI,
                AttivitaEseguite.AttivitaEseguiteContract._ID + " = ?",
                new String[]{String.valueOf(id)}
        );
    }

    public static class AttivitaEseguiteContract implements BaseColumns {

        public static final String PATH_ATTIVITA_ESEGUITE = "AttivitaEseguite";
        /**
         * The item path is spelled differently from the collection path, so uriById("42") gives
         * .../AttivitaEseguita/42 while CONTENT_URI ends in /AttivitaEseguite.
         */
        public static final String PATH_ATTIVITA_ESEGUITE_BYID = "AttivitaEseguita/";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.ixrebex" +
                ".vaillantagenda.provider.attivita." + AttivitaEseguiteContract.TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.ixrebex" +
                ".vaillantagenda.provider.attivita." + AttivitaEseguiteContract.TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA_ESEGUITE);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA_ESEGUITE_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA_ESEGUITE_BYID + "#");
        public static final String TABLE_NAME = "[Attivita_Eseguite]";
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";

        public static Uri uriById(String ecId) {
            return Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA_ESEGUITE_BYID + ecId);
        }

        //Nome colonne
        public static final String COLUMN_NAME_ATTIVITA_CODICE = "CodiceAttivita";
        public static final String COLUMN_NAME_ATTIVITA_DESCRIZIONE = "DescrizioneAttivita";
        public static final String COLUMN_NAME_ATTIVITA_ID = "Attivita_ID";
        public static final String COLUMN_NAME_QUANTITA = "Quantita";
        public static final String COLUMN_NAME_TIPO_LISTINO = "TipoListino";
        /**
         * This projection leaves out UnitPrice, which saveToDB also never puts into ContentValues,
         * so that field is not stored by this class.
         */
        public static final String[] ALL_SELECTION = {_ID,COLUMN_NAME_ATTIVITA_ID,COLUMN_NAME_ATTIVITA_DESCRIZIONE,COLUMN_NAME_ATTIVITA_CODICE,COLUMN_NAME_TIPO_LISTINO,COLUMN_NAME_QUANTITA};

        /**
         * For .../AttivitaEseguita/42 the segments are AttivitaEseguita and 42, so index 1 holds
         * the id.
         */
        public static final int PATH_POSITION_ATTIVITA_ESEGUITA_BYID = 1;

    }
}
