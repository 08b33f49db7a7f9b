/*
 * Follows the same pattern for subscription versions: a two-field row (id, description) is mapped
 * from JSON, inserted into a local table through the content provider, and listed back in full or
 * cleared in one delete. Unlike the type model it has no lookup by id. Its nested contract
 * supplies the versioniabbonamento URIs, the MIME types, the bracketed table name and the
 * two-column projection.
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

public class AbbonamentoVersione implements CommonInterface{

    public static final String SHARED_PREFS = "AbbVersioneSharedPref";
    public static final String SHARED_PREFS_LAST_SYNC = "AbbVersioneLastSync";

    //Codice versione abbonamento
    @JsonProperty(value = "id")
    public String _id;

    //Descrizione della versione abbonamento
    @JsonProperty(value = "descrizione")
    public String Nome;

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

            // The "id" value from JSON becomes the row key directly.
            cv.put(AbbonamentoVersioneContract._ID, this._id);
            cv.put(AbbonamentoVersioneContract.COLUMN_NAME_NOME, this.Nome);

            Uri lastInsertedRow;

            // Insert only: the Result is marked inserted only when the provider returns a URI, and
            // any exception leaves it unmarked after printing.
            lastInsertedRow = context.getContentResolver().insert(
                    AbbonamentoVersioneContract.CONTENT_URI,
                    cv);

            //Segno la riga come inserita
            if(lastInsertedRow != null)
            {
                res.setInserted(this._id);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return res;
    }

    public static Result deleteAll(Context context) {

        Result res = new Result();

        // A null selection and null arguments delete every version row, and setDeleted is called
        // whatever number of rows went.
        context.getContentResolver().delete(
                AbbonamentoVersioneContract.CONTENT_URI,
                null,
                null);

        res.setDeleted();

        return res;
    }

    public static List<AbbonamentoVersione> getAbbonamentoVersioneList(Context ctx)
    {
        List<AbbonamentoVersione> abbVerList = null;

        try
        {
            // Requests all rows with both columns, and returns null rather than an empty list when
            // the query throws.
            abbVerList = CommonMethods.getObjectsListByConditions(ctx,
                    AbbonamentoVersione.class,
                    AbbonamentoVersioneContract.ALL_SELECTION,
                    null,
                    null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return abbVerList;
    }

    public static final class AbbonamentoVersioneContract implements BaseColumns {

        public static final String PATH_VERSIONE_ABBONAMENTO = "versioniabbonamento";
        public static final String PATH_VERSIONE_ABBONAMENTO_BYID = "versioniabbonamento/";
        public static final String BASE_URI = "content://com.ixrebex.vaillantagenda.provider.attivita/";
        /**
         * Appends TABLE_NAME with its brackets, giving ...provider.attivita.[Versioni_Abbonamento]
         * after vnd.android.cursor.dir/.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.ixrebex" +
                ".vaillantagenda.provider.attivita." + AbbonamentoVersione.AbbonamentoVersioneContract.TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.ixrebex" +
                ".vaillantagenda.provider.attivita." + AbbonamentoVersioneContract.TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI  + PATH_VERSIONE_ABBONAMENTO);
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(BASE_URI + PATH_VERSIONE_ABBONAMENTO_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(BASE_URI + PATH_VERSIONE_ABBONAMENTO_BYID + "#");
        public static final String TABLE_NAME = "[Versioni_Abbonamento]";
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";

        //Nome colonne
        public static final String COLUMN_NAME_NOME = "Nome";
        /**
         * saveToDB writes exactly these two columns, and getAbbonamentoVersioneList reads back
         * only these.
         */
        public static final String[] ALL_SELECTION = {_ID,COLUMN_NAME_NOME};

        /**
         * For .../versioniabbonamento/V2 the path segments are versioniabbonamento and V2, so the
         * id is at index 1.
         */
        public static final int PATH_POSITION_VERSIONE_ABBONAMENTO_BYID = 1;

        /**
         * Builds the item URI by plain concatenation without encoding the id, so "V2" gives
         * .../versioniabbonamento/V2.
         */
        public static Uri uriById(String id) {
            return Uri.parse(BASE_URI + PATH_VERSIONE_ABBONAMENTO_BYID + id);
        }

    }
}
