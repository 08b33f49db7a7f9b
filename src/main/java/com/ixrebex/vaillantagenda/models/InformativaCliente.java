/*
 * Maps a client document record (type, signer data, dates) between JSON and rows of
 * [Clienti_Informative], reached through a ContentResolver. All lookups, deletes and updates are
 * keyed by IdCliente. The toSend column drives sync. saveToDB may store the flag,
 * getInformativeForIdClienteToSync reads the rows with toSend = '1', and setInformativeSynced
 * resets every row of a client to '0'. deleteInfoOfClienteNotToSend removes the rows whose flag is
 * not '1'. Only saveToDB catches exceptions; every other method here lets them reach the caller.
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
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class InformativaCliente implements CommonInterface {
    @JsonProperty("ID")
    public  Integer _id;

    @JsonProperty("TIPO_DOCUMENTO")
    public  InformativeClienteDocumentType tipoDocumento;

    @JsonProperty("TITOLARE_FIRMA")
    public  String titolareFirma;

    @JsonProperty("CODICE_FISCALE")
    public  String codiceFiscale;

    @JsonProperty("COMUNE_NASCITA")
    public  String comuneNascita;

    @JsonProperty("DATA_NASCITA")
    public  Date   dataNascita;

    @JsonProperty("DATA_FIRMA")
    public  Date   dataFirma;

    @JsonProperty("ID_CLIENTE")
    public Integer IdCliente;

    /**
     * Has no JsonProperty, so Jackson serialises it under its field name, and its value feeds the
     * column of the same name.
     */
    public Integer toSend;

    /**
     * Stored with name(), so the column holds "P", "A" or "V", and renaming a constant changes
     * what is written.
     */
    public enum InformativeClienteDocumentType {
        P,
        A,
        V
    }

    public static class InformativaClienteContract implements BaseColumns {
        /**
         * Each column name equals its field name, including IdCliente with a capital I.
         */
        public  static final String COLUMN_NAME_ID_CLIENTE = "IdCliente";
        public  static final String COLUMN_NAME_TIPO_DOCUMENTO = "tipoDocumento";
        public  static final String COLUMN_NAME_TITOLARE_FIRMA = "titolareFirma";
        public  static final String COLUMN_NAME_CODICE_FISCALE = "codiceFiscale";
        public  static final String COLUMN_NAME_COMUNE_NASCITA = "comuneNascita";
        public  static final String COLUMN_NAME_DATA_NASCITA = "dataNascita";
        public  static final String COLUMN_NAME_DATA_FIRMA = "dataFirma";
        // vale 1 se la riga va inviata per la sincronizzazione
        public  static final String COLUMN_NAME_TO_SEND = "toSend";

        public static final String[]  ALL_SELECTION = {_ID, COLUMN_NAME_ID_CLIENTE, COLUMN_NAME_TIPO_DOCUMENTO, COLUMN_NAME_TITOLARE_FIRMA,
                COLUMN_NAME_CODICE_FISCALE, COLUMN_NAME_COMUNE_NASCITA, COLUMN_NAME_DATA_NASCITA, COLUMN_NAME_DATA_FIRMA, COLUMN_NAME_TO_SEND};
        public static final String DEFAULT_ORDER_BY =  _ID + " ASC";

        /**
         * The square brackets are SQLite identifier quoting, and the same bracketed text is reused
         * in the MIME types below.
         */
        public static final String TABLE_NAME = "[Clienti_Informative]";
        public static final String PATH_INFORMATIVA_CLIENTE = "informativaClienti";
        public static final int PATH_POSITION_INFORMATIVA_CLIENTE_BYID = 1;
        public static final String PATH_INFORMATIVA_CLIENTE_BYID = "informativaCliente/";

        public static final String AUTHORITY                = "com.ixrebex.vaillantagenda.provider.informativaclienti";
        public static final String BASE_URI                 = "content://" + AUTHORITY + '/';

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd." + AUTHORITY + ".[Clienti_Informative]";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd." + AUTHORITY + ".[Clienti_Informative]";

        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + '/' + PATH_INFORMATIVA_CLIENTE);

        public static final Uri CONTENT_ID_URI_BASE
                = Uri.parse("content://" + AUTHORITY + '/'+ PATH_INFORMATIVA_CLIENTE_BYID );

        public static final Uri CONTENT_ID_URI_PATTERN
                = Uri.parse("content://" + AUTHORITY + '/' + PATH_INFORMATIVA_CLIENTE_BYID + "/#");

        public static Uri uriById(String _id) {
            Uri u = Uri.parse(BASE_URI
                    + PATH_INFORMATIVA_CLIENTE_BYID + "" + _id);
            return u;
        }
    }

    /**
     * Returns every row of one client, whatever its toSend value. The client id is bound with
     * Integer.toString, so a null idCliente throws before the query runs.
     */
    public static List<InformativaCliente> getInformativeForIdCliente(Context ctx, Integer idCliente)  throws Exception {
        List<InformativaCliente> informative;
        informative = CommonMethods.getObjectsListByConditions(ctx,InformativaCliente.class,
                InformativaCliente.InformativaClienteContract.ALL_SELECTION,
                InformativaClienteContract.COLUMN_NAME_ID_CLIENTE+" = ?",
                new String[]{Integer.toString(idCliente)});
        return informative;
    }

    public static List<InformativaCliente> getInformativeForIdClienteToSync(Context ctx, Integer idCliente)  throws Exception {
        List<InformativaCliente> informative;
        informative = CommonMethods.getObjectsListByConditions(ctx,InformativaCliente.class,
                InformativaCliente.InformativaClienteContract.ALL_SELECTION,
                InformativaClienteContract.COLUMN_NAME_ID_CLIENTE+" = ? AND "+InformativaClienteContract.COLUMN_NAME_TO_SEND+" = '1'",
                new String[]{Integer.toString(idCliente)});
        return informative;
    }

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        try {
            SimpleDateFormat sdfUtil = DateUtils.getSdf(DateUtils.Format.FULL);
            ContentValues cv = new ContentValues();
            cv.put(InformativaClienteContract.COLUMN_NAME_CODICE_FISCALE,codiceFiscale);
            cv.put(InformativaClienteContract.COLUMN_NAME_COMUNE_NASCITA,comuneNascita);
            // DATA_FIRMA is stamped with the current time of the save; the dataFirma field is not
            // read.
            cv.put(InformativaClienteContract.COLUMN_NAME_DATA_FIRMA, sdfUtil.format(new Date()));
            // A null dataNascita is stored as null instead of being formatted.
            cv.put(InformativaClienteContract.COLUMN_NAME_DATA_NASCITA, dataNascita != null ?sdfUtil.format(dataNascita):null);
            cv.put(InformativaClienteContract.COLUMN_NAME_ID_CLIENTE, IdCliente);
            // A null tipoDocumento throws here, the catch prints it, and nothing is inserted.
            cv.put(InformativaClienteContract.COLUMN_NAME_TIPO_DOCUMENTO,tipoDocumento.name());
            cv.put(InformativaClienteContract.COLUMN_NAME_TITOLARE_FIRMA,titolareFirma);
            // Il campo TO_SEND va aggiunto solo se valorizzato
            if(toSend != null){
                cv.put(InformativaClienteContract.COLUMN_NAME_TO_SEND,toSend);
            }

            Uri lastInsertedRow = context.getContentResolver().insert(
                    InformativaClienteContract.CONTENT_URI, cv);
            if (lastInsertedRow != null) {
                _id = Integer.valueOf(lastInsertedRow.getLastPathSegment());
                res.setInserted(Integer.toString(_id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Deletes every row of the client, whatever its flag, then calls setDeleted without checking
     * how many rows went.
     */
    public Result deleteInfoOfCliente(Context context, Integer idCliente) {
        Result res = new Result();
        context.getContentResolver().delete(InformativaClienteContract.CONTENT_URI,
                InformativaClienteContract.COLUMN_NAME_ID_CLIENTE+" = ?",
                new String[]{Integer.toString(idCliente)});
        res.setDeleted();
        return res;
    }

    public static Result deleteInfoOfClienteNotToSend(Context context, Integer idCliente) {
        Result res = new Result();
        // Rows still flagged '1' are kept. A NULL toSend makes <> '1' unknown in SQL, so those
        // rows are kept too.
        context.getContentResolver().delete(InformativaClienteContract.CONTENT_URI,
                InformativaClienteContract.COLUMN_NAME_ID_CLIENTE+" = ? AND "+InformativaClienteContract.COLUMN_NAME_TO_SEND+ " <> '1'",
                new String[]{Integer.toString(idCliente)});
        res.setDeleted();
        return res;
    }

    /**
     * Writes "0" to toSend on every row of the client, not only the rows the to-sync query
     * returned.
     */
    public static Result setInformativeSynced(Context context, Integer idCliente) {
        Result res = new Result();
        ContentValues cv = new ContentValues();
        cv.put(InformativaClienteContract.COLUMN_NAME_TO_SEND,"0");
        context.getContentResolver().update(InformativaClienteContract.CONTENT_URI,cv,
                InformativaClienteContract.COLUMN_NAME_ID_CLIENTE+" = ?", new String[]{Integer.toString(idCliente)});
        return res;
    }
}
