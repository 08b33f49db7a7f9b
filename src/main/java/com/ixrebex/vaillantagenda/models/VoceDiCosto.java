/*
 * Maps a cost item between its JSON form, using Jackson property names, and a row kept behind a
 * content provider. saveToDB copies all seven fields into ContentValues and inserts them at the
 * contract's CONTENT_URI. The static readers query with ALL_SELECTION through CommonMethods. The
 * nested contract holds the column names, paths, URIs and MIME types that these methods and the
 * provider share. Failures are printed and swallowed, so callers get an unmarked Result or a null
 * instead of an exception.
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

public class VoceDiCosto implements CommonInterface{

    public static final String SHARED_PREFS = "voceCostoSharePred";
    public static final String SHARED_PREFS_LAST_SYNC = "voceCostoLastSync";

    /**
     * Stored in the TipoImporto column as the constant's name, so the text is "Q" or "V" (see
     * saveToDB).
     */
    public enum TipoImporto {
        Q,V
    }

    /**
     * Placeholder written into Codice for the entry that getVociDiCostoForSpinner puts at index 0.
     * Its _id is DEFAULT_NO_VALUE_SPINNER ("-1"), which lets a selection of the placeholder be
     * told apart from real rows.
     */
    public static final String DEFAULT_VALUE_SPINNER = "Seleziona un voce";
    public static final String DEFAULT_NO_VALUE_SPINNER = "-1";

    /**
     * Read from the JSON key "Id" and written to the BaseColumns _ID column, so the id from the
     * JSON becomes the row's _ID value.
     */
    @JsonProperty("Id")
    public String _id;

    @JsonProperty("TipoImporto")
    public TipoImporto TipoImporto;

    @JsonProperty("Importo")
    public Float Importo;

    @JsonProperty("Codice")
    public String Codice;

    @JsonProperty("Descrizione")
    public String Descrizione;

    @JsonProperty("BusinessUnit")
    public String BusinessUnit;

    @JsonProperty("UnitaMinima")
    public Integer UnitaMinima;


    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        Uri lastInsertedRow;

        try {
            ContentValues cv = new ContentValues();
            cv.put(VoceDiCostoContract._ID, _id);
            cv.put(VoceDiCostoContract.COLUMN_NAME_BUSINESS_UNIT, BusinessUnit);
            cv.put(VoceDiCostoContract.COLUMN_NAME_CODICE, Codice);
            cv.put(VoceDiCostoContract.COLUMN_NAME_DESCRIZIONE, Descrizione);
            cv.put(VoceDiCostoContract.COLUMN_NAME_IMPORTO, Importo);
            // The null guard is needed because calling name() on a null enum would throw and abort
            // the whole save.
            cv.put(VoceDiCostoContract.COLUMN_NAME_TIPO_IMPORTO, TipoImporto != null ? TipoImporto.name() : null);
            cv.put(VoceDiCostoContract.COLUMN_NAME_UNITA_MINIMA, UnitaMinima);

            lastInsertedRow = context.getContentResolver().insert(VoceDiCostoContract.CONTENT_URI, cv);

            if (lastInsertedRow != null)
                res.setInserted(_id);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }


    /**
     * Passes no selection and no arguments, so the provider gets a delete request at CONTENT_URI
     * with no filter.
     */
    public static void deleteAll(Context context) {
        context.getContentResolver().delete(VoceDiCostoContract.CONTENT_URI, null, null);
    }

    /**
     * Returns every row with the placeholder prepended. For example, 3 stored rows give a list of
     * 4 whose index 0 has _id "-1". If the query throws, or returns a null list so that add fails,
     * the method returns null.
     */
    public static List<VoceDiCosto> getVociDiCostoForSpinner(Context context) {
        List<VoceDiCosto> vociDiCosto = null;

        try {

            vociDiCosto = CommonMethods.getObjectsListByConditions(context, VoceDiCosto.class,
                    VoceDiCostoContract.ALL_SELECTION, null, null);


            VoceDiCosto vc = new VoceDiCosto();
            vc._id = DEFAULT_NO_VALUE_SPINNER;
            vc.Codice = DEFAULT_VALUE_SPINNER;
            vociDiCosto.add(0, vc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vociDiCosto;
    }


    /**
     * Same query as the spinner variant but with no placeholder. The result stays null if the
     * lookup throws.
     */
    public static List<VoceDiCosto> getVociDiCostoList(Context context) {
        List<VoceDiCosto> vociDiCosto = null;

        try {

            vociDiCosto = CommonMethods.getObjectsListByConditions(context, VoceDiCosto.class,
                    VoceDiCostoContract.ALL_SELECTION, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return vociDiCosto;
    }

    /**
     * Looks up one row by id using the full projection. Returns null when the lookup throws.
     */
    public static VoceDiCosto getVoceDiCostoForId(Context context, String rowId) {
        VoceDiCosto vc = null;
        try {
            vc = CommonMethods.getObjectByRowId(context, VoceDiCosto.class, rowId, VoceDiCostoContract.ALL_SELECTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vc;
    }

    /**
     * Column names match the JSON property names of the outer class, so one name serves both the
     * JSON and the table.
     */
    public static final class VoceDiCostoContract implements BaseColumns {

        public static final String COLUMN_NAME_CODICE = "Codice";
        public static final String COLUMN_NAME_DESCRIZIONE = "Descrizione";
        public static final String COLUMN_NAME_IMPORTO = "Importo";
        public static final String COLUMN_NAME_TIPO_IMPORTO = "TipoImporto";
        public static final String COLUMN_NAME_BUSINESS_UNIT = "BusinessUnit";
        public static final String COLUMN_NAME_UNITA_MINIMA = "UnitaMinima";
        /**
         * Projection used by every reader in the outer class.
         */
        public static final String[] ALL_SELECTION = {_ID, COLUMN_NAME_CODICE, COLUMN_NAME_BUSINESS_UNIT, COLUMN_NAME_DESCRIZIONE, COLUMN_NAME_IMPORTO, COLUMN_NAME_TIPO_IMPORTO, COLUMN_NAME_UNITA_MINIMA};

        public static final String PATH_VOCI_COSTO = "VociCostoCat";
        public static final String PATH_VOCI_COSTO_BYID = "VociCostoCat/";

        /**
         * Index of the id among the path segments of a by-id URI. For example,
         * ".../VociCostoCat/42" splits into ["VociCostoCat", "42"], and index 1 gives "42".
         */
        public static final int PATH_POSITION_VOCI_COSTO_BYID = 1;


        /*
        * Defines a contract between the content provider and its clients. A contract defines the
        * information that a client needs to access the provider as one or more data tables. A
        * contract is a public, non-extendable (final) class that contains constants
        * defining column names and URIs. A well-written client depends only on
        * the constants in the contract.
       */

        /**
         * The authority for the voci di costo provider
         */
        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.vocidicosto";
        public static final String BASE_URI = "content://" + AUTHORITY + "/";

        /**
         * The square brackets quote the name as an SQLite identifier. The same bracketed text also
         * ends up inside both MIME types.
         */
        public static final String TABLE_NAME = "[Voci_Costo_Cat]";
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";

        /**
         * The content URI for the voci di costo table
         */
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + PATH_VOCI_COSTO);
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.vocidicosto." + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.vocidicosto." + TABLE_NAME;

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(BASE_URI + PATH_VOCI_COSTO_BYID);
        /**
         * In UriMatcher, "#" matches a numeric path segment, so this pattern stands for
         * "VociCostoCat/<number>".
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(BASE_URI + PATH_VOCI_COSTO_BYID + "#");

        public static Uri uriById(String id) {
            return Uri.parse(VoceDiCostoContract.BASE_URI + VoceDiCostoContract.PATH_VOCI_COSTO_BYID + id);
        }

    }
}
