/*
 * Holds one subscription type row (code, description, brand) read from JSON, and writes it to,
 * reads it from and clears it in a local table through the app's content provider. saveToDB only
 * inserts, deleteAll empties the whole table, and the two static getters read rows back through
 * CommonMethods using the column list in the nested contract. The contract class supplies every
 * URI, MIME type, table name and column name, so the provider and this model must agree on those
 * strings.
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

public class AbbonamentoTipo implements CommonInterface{

    public static final String SHARED_PREFS = "AbbTipoSharedPref";
    public static final String SHARED_PREFS_LAST_SYNC = "AbbTipoLastSync";

    //Codice abbonamento
    @JsonProperty(value = "codice")
    public String _id;

    //Descrizione dell'abbonamento
    @JsonProperty(value = "descrizione")
    public String Nome;

    //Marchio
    @JsonProperty(value = "marchio")
    public String Marchio;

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

            // The JSON code is stored as the row key itself, so the key is a string chosen by the
            // source data and is not generated by the database.
            cv.put(AbbonamentoTipoContract._ID, this._id);
            cv.put(AbbonamentoTipoContract.COLUMN_NAME_MARCHIO, this.Marchio);
            cv.put(AbbonamentoTipoContract.COLUMN_NAME_NOME, this.Nome);

            Uri lastInsertedRow;

            // Always an insert, with no update path here, so saving a code already present is left
            // to the provider's insert handling.
            lastInsertedRow = context.getContentResolver().insert(
                    AbbonamentoTipoContract.CONTENT_URI,
                    cv);

            //Segno la riga come inserita
            if(lastInsertedRow != null)
            {
                res.setInserted(this._id);
            }

        }
        catch (Exception ex)
        {
            // Any failure is only printed, and the Result is returned as created, without the
            // inserted mark.
            ex.printStackTrace();
        }

        return res;
    }

    public static Result deleteAll(Context context) {

        Result res = new Result();

        // A null selection and null arguments match every row, so this clears the full table; res
        // is marked deleted without looking at the row count.
        context.getContentResolver().delete(
                AbbonamentoTipoContract.CONTENT_URI,
                null,
                null);

        res.setDeleted();

        return res;
    }

    public static AbbonamentoTipo getAbbonamentoTipoFromId(Context ctx, String rowId)
    {
        AbbonamentoTipo abbTipo = null;

        try
        {
            // Reads the row whose key equals rowId, filling only the three ALL_SELECTION columns;
            // if the call throws, null is returned.
            abbTipo = CommonMethods.getObjectByRowId(ctx,
                    AbbonamentoTipo.class,
                    rowId,
                    AbbonamentoTipoContract.ALL_SELECTION);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return abbTipo;
    }

    public static List<AbbonamentoTipo> getAbbonamentoTipoList(Context ctx)
    {
        List<AbbonamentoTipo> abbTipoList = null;

        try
        {
            // With no selection or arguments, all rows are requested; null rather than a list is
            // returned if the call throws.
            abbTipoList = CommonMethods.getObjectsListByConditions(ctx,
                    AbbonamentoTipo.class,
                    AbbonamentoTipoContract.ALL_SELECTION,
                    null,
                    null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return abbTipoList;
    }

    public static final class AbbonamentoTipoContract implements BaseColumns {

        public static final String PATH_TIPO_ABBONAMENTO = "tipiabbonamento";
        public static final String PATH_TIPO_ABBONAMENTO_BYID = "tipiabbonamento/";
        public static final String BASE_URI = "content://com.ixrebex.vaillantagenda.provider.attivita/";
        /**
         * Gives
         * vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita.[Tipi_Abbonamento],
         * brackets included, because TABLE_NAME is appended as it is.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.ixrebex" +
                ".vaillantagenda.provider.attivita." + AbbonamentoTipo.AbbonamentoTipoContract.TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.ixrebex" +
                ".vaillantagenda.provider.attivita." + AbbonamentoTipoContract.TABLE_NAME;
        /**
         * CONTENT_URI ends in /tipiabbonamento, while uriById("A1") gives .../tipiabbonamento/A1.
         */
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI  + PATH_TIPO_ABBONAMENTO);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(BASE_URI + PATH_TIPO_ABBONAMENTO_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(BASE_URI + PATH_TIPO_ABBONAMENTO_BYID + "#");
        public static final String TABLE_NAME = "[Tipi_Abbonamento]";
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";

        //Nome colonne
        public static final String COLUMN_NAME_NOME = "Nome";
        public static final String COLUMN_NAME_MARCHIO = "Marchio";
        public static final String[] ALL_SELECTION = {_ID,COLUMN_NAME_NOME,COLUMN_NAME_MARCHIO};

        /**
         * In an item URI the path segments are tipiabbonamento and the id, so the id sits at index
         * 1, for example "A1" in .../tipiabbonamento/A1.
         */
        public static final int PATH_POSITION_TIPO_ABBONAMENTO_BYID = 1;

        /**
         * Builds the item URI by plain concatenation, so the id is appended without encoding.
         */
        public static Uri uriById(String id) {
            return Uri.parse(BASE_URI + PATH_TIPO_ABBONAMENTO_BYID + id);
        }

    }
}
