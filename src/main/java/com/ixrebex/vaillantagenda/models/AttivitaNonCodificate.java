/*
 * Models a free-text activity line, with description and quantity both kept as strings, linked to
 * a job by its tracking number, and stores it through the content provider. saveToDB inserts when
 * _id is null and keeps the key from the returned URI; otherwise it updates that row. The static
 * helpers list or delete all lines of one job, or delete given rows one by one by key. The nested
 * contract defines the collection and item URIs and the four-column projection.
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

import java.util.List;

public class AttivitaNonCodificate implements CommonInterface{

    //ID
    public String _id;

    //ID attivita
    public String Attivita_ID;

    //Descrizione attività
    @JsonProperty("Description")
    public String DescrizioneAttivita;

    //Quantità
    @JsonProperty("Quantity")
    public String Quantita;

    public AttivitaNonCodificate() {
    }

    /**
     * Builds an unsaved line whose _id stays null, so the first saveToDB inserts it.
     */
    public AttivitaNonCodificate(String descrizione, String quantita, String trackingNumber)
    {
        this.Attivita_ID = trackingNumber;
        this.DescrizioneAttivita = descrizione;
        this.Quantita = quantita;
    }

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

            // _id is not written: on insert the provider assigns it, and on update it is carried
            // in the item URI.
            cv.put(AttivitaNonCodificate.AttivitaNonCodificateContract.COLUMN_NAME_ATTIVITA_DESCRIZIONE, this.DescrizioneAttivita);
            cv.put(AttivitaNonCodificate.AttivitaNonCodificateContract.COLUMN_NAME_ATTIVITA_ID, this.Attivita_ID);
            cv.put(AttivitaNonCodificate.AttivitaNonCodificateContract.COLUMN_NAME_QUANTITA, this.Quantita);

            //INSERT
            if (this._id == null) {

                Uri lastInsertedRow = context.getContentResolver().insert(
                        AttivitaNonCodificate.AttivitaNonCodificateContract.CONTENT_URI,
                        cv);

                // Keeps the key as the URI's last segment string, so a later save of the same
                // object updates instead of inserting again; a null URI throws into the catch.
                this._id = lastInsertedRow.getLastPathSegment();
                res.setInserted(this._id);
            }
            //UPDATE
            else {
                int updatedRow = context.getContentResolver().update(
                        AttivitaNonCodificate.AttivitaNonCodificateContract.uriById(this._id),
                        cv,
                        null,
                        null);

                // The Result is marked updated only if at least one row matched the id.
                if(updatedRow > 0)
                {
                    res.setUpdated(this._id);
                }
            }

        }
        catch (Exception ex)
        {
            // Errors are only printed, and res is returned with whatever mark it had when the
            // failure happened.
            ex.printStackTrace();
        }

        return res;
    }

    //Recupera tutte le attività non codificate di un attività
    public static List<AttivitaNonCodificate> getAttivitaNonCodFromTN(Context ctx, String trackingNumber)
    {
        List<AttivitaNonCodificate> attNcList = null;
        try {
            // If the query throws, null is returned, not an empty list.
            attNcList = CommonMethods.getObjectsListByConditions(ctx,
                    AttivitaNonCodificate.class,
                    AttivitaNonCodificateContract.ALL_SELECTION,
                    AttivitaNonCodificateContract.COLUMN_NAME_ATTIVITA_ID + " = ?",
                    new String[]{trackingNumber});
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return attNcList;
    }

    //Rimuove tutte le attività non codificate di un attività
    public static void removeAttivitaNcFromTN(Context ctx, String trackingNumber)
    {
        // Matches on Attivita_ID with the tracking number bound as an argument, all in a single
        // delete call.
        ctx.getContentResolver().delete(
                AttivitaNonCodificateContract.CONTENT_URI,
                AttivitaNonCodificateContract.COLUMN_NAME_ATTIVITA_ID + " = ?",
                new String[]{trackingNumber});
    }

    //Cancella N righe data la lista di ID
    public static void deleteRowsFromIdList(Context ctx, List<String> rowIdToDelete)
    {
        // An empty list does nothing, and a null list throws here.
        if(rowIdToDelete.size() != 0)
        {
            for (String rowId : rowIdToDelete)
            {
                // Makes one provider call per id through the item URI; if an id appears twice, its
                // second delete finds no row.
                ctx.getContentResolver().delete(AttivitaNonCodificateContract.uriById(rowId),
                        null,
                        null);
            }
        }
    }

    public static class AttivitaNonCodificateContract implements BaseColumns {

        public static final String PATH_ATTIVITA_NON_CODIFICATE = "AttivitaNonCodificate";
        /**
         * The item path "AttivitaNonCodificata/" differs from the collection path, so uriById("5")
         * gives .../AttivitaNonCodificata/5.
         */
        public static final String PATH_ATTIVITA_NON_CODIFICATE_BYID = "AttivitaNonCodificata/";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.ixrebex" +
                ".vaillantagenda.provider.attivita." + AttivitaNonCodificate.AttivitaNonCodificateContract.TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.ixrebex" +
                ".vaillantagenda.provider.attivita." + AttivitaNonCodificate.AttivitaNonCodificateContract.TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA_NON_CODIFICATE);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA_NON_CODIFICATE_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA_NON_CODIFICATE_BYID + "#");
        public static final String TABLE_NAME = "[Attivita_Non_Codificate]";
        public static final String DEFAULT_ORDER_BY = AttivitaNonCodificate.AttivitaNonCodificateContract._ID + " ASC";

        public static Uri uriById(String ecId) {
            return Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_ATTIVITA_NON_CODIFICATE_BYID + ecId);
        }

        //Nome colonne
        public static final String COLUMN_NAME_ATTIVITA_ID = "Attivita_ID";
        public static final String COLUMN_NAME_ATTIVITA_DESCRIZIONE = "DescrizioneAttivita";
        public static final String COLUMN_NAME_QUANTITA = "Quantita";
        /**
         * Used by getAttivitaNonCodFromTN: the key plus the three columns that saveToDB writes.
         */
        public static final String[] ALL_SELECTION = {_ID,COLUMN_NAME_ATTIVITA_ID,COLUMN_NAME_ATTIVITA_DESCRIZIONE,COLUMN_NAME_QUANTITA};

        /**
         * In .../AttivitaNonCodificata/5 the segments are AttivitaNonCodificata and 5, so the id
         * is at index 1.
         */
        public static final int PATH_POSITION_ATTIVITA_NON_CODIFICATA_BYID = 1;

    }
}
