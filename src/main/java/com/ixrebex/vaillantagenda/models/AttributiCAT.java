/*
 * Stores a record of twenty text attributes in the attributi_cat table and keeps its list of
 * integer type ids as child rows in Tipologia_Cat, with both tables behind the attributitecnico
 * authority. saveToDB inserts the parent row first, takes its id from the returned URI, and then
 * inserts one child row per type id carrying that parent id. getAttributiCat reverses this: it
 * reads a parent row and rebuilds the list with a second query on that id. deleteAll clears the
 * parent table, and the nested contracts supply the column names, projections and URIs these
 * methods share.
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
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class AttributiCAT implements CommonInterface {
    public static final String SHARED_PREFS = "AttCATPrefs";
    public static final String SHARED_PREFS_LAST_SYNC = "AttCATPrefsLastSync";
    @JsonProperty("Cap")
    public String cap;
    @JsonProperty("Cellulare")
    public String cellulare;
    @JsonProperty("Codice")
    public String codice;
    @JsonProperty("CodiceFiscale")
    public String codice_fiscale;
    @JsonProperty("Comune")
    public String comune;
    @JsonProperty("Denominazione")
    public String denominazione;
    @JsonProperty("Email")
    public String email;
    @JsonProperty("Iban")
    public String iban;
    @JsonProperty("Indirizzo")
    public String indirizzo;
    @JsonProperty("PartitaIva")
    public String partita_iva;
    @JsonProperty("Provincia")
    public String provincia;
    @JsonProperty("SpedCap")
    public String sped_cap;
    @JsonProperty("SpedComune")
    public String sped_comune;
    @JsonProperty("SpedDenominazione")
    public String sped_denominazione;
    @JsonProperty("SpedIndirizzo")
    public String sped_indirizzo;
    @JsonProperty("SpedProvincia")
    public String sped_provincia;
    @JsonProperty("Telefono")
    public String telefono;
    @JsonProperty("TipologiaCat")
    public String tipologia_cat;
    @JsonProperty("LetDM372008")
    public String LetDM372008;
    /**
     * Row id kept as a String. saveToDB sets it from the inserted URI, and getAttributiCat uses it
     * as the selection argument for the child rows.
     */
    @JsonProperty("_id")
    public String _id;
    @JsonProperty("CCIAA")
    public String CCIAA;
    /**
     * Not a column of attributi_cat: saveToDB writes each entry as a Tipologia_Cat row, and
     * getAttributiCat rebuilds the list from those rows.
     */
    @JsonProperty("idTipologiaCatList")
    public List<Integer> IdTipologieCatList;

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * Inserts a new parent row on every call, regardless of _id. Child rows are written only after
     * the parent id is known, since each needs it as AttributiCat_ID. Each insert is its own
     * resolver call, so an exception partway stops the loop, for example a null
     * IdTipologieCatList. The parent and earlier children are then kept, and the Result is already
     * marked inserted.
     */
    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();

        try {
            // Creo nuovo record AttributiCAT nel DB
            ContentValues cv = new ContentValues();
            cv.put(AttributiCATContract.COLUMN_NAME_CAP, this.cap);
            cv.put(AttributiCATContract.COLUMN_NAME_CELLULARE, this.cellulare);
            cv.put(AttributiCATContract.COLUMN_NAME_CODICE, this.codice);
            cv.put(AttributiCATContract.COLUMN_NAME_CODICE_FISCALE, this.codice_fiscale);
            cv.put(AttributiCATContract.COLUMN_NAME_COMUNE, this.comune);
            cv.put(AttributiCATContract.COLUMN_NAME_DENOMINAZIONE, this.denominazione);
            cv.put(AttributiCATContract.COLUMN_NAME_EMAIL, this.email);
            cv.put(AttributiCATContract.COLUMN_NAME_IBAN, this.iban);
            cv.put(AttributiCATContract.COLUMN_NAME_INDIRIZZO, this.indirizzo);
            cv.put(AttributiCATContract.COLUMN_NAME_LetDM372008, this.LetDM372008);
            cv.put(AttributiCATContract.COLUMN_NAME_PARTITA_IVA, this.partita_iva);
            cv.put(AttributiCATContract.COLUMN_NAME_PROVINCIA, this.provincia);
            cv.put(AttributiCATContract.COLUMN_NAME_SPED_CAP, this.sped_cap);
            cv.put(AttributiCATContract.COLUMN_NAME_SPED_COMUNE, this.sped_comune);
            cv.put(AttributiCATContract.COLUMN_NAME_SPED_DENOMINAZIONE, this.sped_denominazione);
            cv.put(AttributiCATContract.COLUMN_NAME_SPED_INDIRIZZO, this.sped_indirizzo);
            cv.put(AttributiCATContract.COLUMN_NAME_SPED_PROVINCIA, this.sped_provincia);
            cv.put(AttributiCATContract.COLUMN_NAME_TELEFONO, this.telefono);
            cv.put(AttributiCATContract.COLUMN_NAME_TIPOLOGIA_CAT, this.tipologia_cat);
            cv.put(AttributiCATContract.COLUMN_NAME_CCIAA, this.CCIAA);
            Uri lastInsertedRow = context.getContentResolver().insert(AttributiCATContract.CONTENT_URI, cv);
            // For a returned URI ending in /3, _id becomes "3"; a URI with no path segment gives
            // null, which skips the child inserts.
            this._id = lastInsertedRow.getLastPathSegment();
            if (this._id != null) {
                res.setInserted(this._id);

                //inserisco tutte le tipologie CAT
                for (Integer idTipologia : this.IdTipologieCatList) {
                    // With IdTipologieCatList [4, 9] and _id "3", the loop inserts the rows (3, 4)
                    // and (3, 9).
                    ContentValues cvCat = new ContentValues();
                    cvCat.put(TipologiaCat.TipologiaCatContract.COLUMN_NAME_ATTRIBUTI_CAT_ID, this._id);
                    cvCat.put(TipologiaCat.TipologiaCatContract.COLUMN_NAME_ID_TIPOLOGIA_CAT, idTipologia);
                    context.getContentResolver().insert(TipologiaCat.TipologiaCatContract.CONTENT_URI, cvCat);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns null when the parent read finds nothing. Otherwise the list is replaced with the ids
     * read from Tipologia_Cat for that _id, in cursor order, and it is empty when there are no
     * child rows. On an exception, the object already read is returned without its list replaced.
     */
    public static AttributiCAT getAttributiCat(Context context) {
        AttributiCAT attributiCAT = null;
        Cursor mCursor = null;
        try {
            attributiCAT = CommonMethods.getObjectByConditions(context,
                    AttributiCAT.class,
                    AttributiCATContract.ALL_SELECTION,
                    null,
                    null);
            if (attributiCAT != null) {
                List<Integer> IdTipologiaCat = new ArrayList<>();

                // Selects child rows by the parent id bound to the ? placeholder; a null cursor
                // here ends in the catch block.
                mCursor = context.getContentResolver()
                        .query(TipologiaCat.TipologiaCatContract.CONTENT_URI,
                                TipologiaCat.TipologiaCatContract.ALL_SELECTION,
                                TipologiaCat.TipologiaCatContract.COLUMN_NAME_ATTRIBUTI_CAT_ID + " = ?",
                                new String[]{attributiCAT._id},
                                null);
                while (mCursor.moveToNext())
                    IdTipologiaCat.add(mCursor.getInt(mCursor.getColumnIndex(TipologiaCat.TipologiaCatContract.COLUMN_NAME_ID_TIPOLOGIA_CAT)));
                attributiCAT.IdTipologieCatList = IdTipologiaCat;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed whether or not the loop threw, and this step is skipped when
            // the parent read left the cursor null.
            if (mCursor != null)
                mCursor.close();
        }
        return attributiCAT;
    }

    /**
     * Passes no selection, so the provider is asked to remove every attributi_cat row; this call
     * names only the parent URI.
     */
    public static void deleteAll(Context context) {
        context.getContentResolver().delete(AttributiCATContract.CONTENT_URI,
                null,
                null);
    }

    /**
     * Child-row shape linking a type id to its parent attributi_cat row.
     */
    public static final class TipologiaCat {
        public Integer IdTipologia;
        public int AttributiCat_ID;

        /**
         * Does not implement BaseColumns, so its projection lists only the two link columns and no
         * _ID.
         */
        public static final class TipologiaCatContract {
            public static final String TABLE_NAME = "Tipologia_Cat";
            public static final String COLUMN_NAME_ATTRIBUTI_CAT_ID = "AttributiCat_ID";
            public static final String COLUMN_NAME_ID_TIPOLOGIA_CAT = "IdTipologia";

            public static final String DEFAULT_ORDER_BY = COLUMN_NAME_ATTRIBUTI_CAT_ID + " ASC";
            public static final String[] ALL_SELECTION = {COLUMN_NAME_ATTRIBUTI_CAT_ID,
                    COLUMN_NAME_ID_TIPOLOGIA_CAT};

            /**
             * Gives
             * "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attributitecnico.Tipologia_Cat".
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir"
                    + "/vnd." + AttributiCATContract.AUTHORITY + "." + TABLE_NAME;

            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item"
                    + "/vnd." + AttributiCATContract.AUTHORITY + "." + TABLE_NAME;

            /**
             * Child rows live under the same authority as the parent and are told apart only by
             * this path segment.
             */
            public static final String PATH_TIPOLOGIA_CAT = "tipologiacat";
            public static final String PATH_TIPOLOGIA_CAT_BYID = PATH_TIPOLOGIA_CAT + "/";

            public static final int PATH_POSITION_TIPOLOGIA_CAT_BYID = 1;

            /**
             * BASE_URI already ends in a slash, so the path is appended directly.
             */
            public static final Uri CONTENT_URI = Uri.parse(AttributiCATContract.BASE_URI +
                    PATH_TIPOLOGIA_CAT);

            public static final Uri CONTENT_ID_URI_BASE = Uri.parse(AttributiCATContract.BASE_URI +
                    PATH_TIPOLOGIA_CAT_BYID);

            public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(AttributiCATContract.BASE_URI +
                    PATH_TIPOLOGIA_CAT_BYID + "#");

            /**
             * uriById("5") ends in tipologiacat/5.
             */
            public static Uri uriById(String id) {
                return Uri.parse(AttributiCATContract.BASE_URI +
                        PATH_TIPOLOGIA_CAT_BYID + id);
            }
        }
    }

    public static final class AttributiCATContract implements BaseColumns {

        public static final String TABLE_NAME = "attributi_cat";
        public static final String COLUMN_NAME_CAP = "cap";
        public static final String COLUMN_NAME_CELLULARE = "cellulare";
        public static final String COLUMN_NAME_CODICE = "codice";
        public static final String COLUMN_NAME_CODICE_FISCALE = "codice_fiscale";
        public static final String COLUMN_NAME_COMUNE = "comune";
        public static final String COLUMN_NAME_DENOMINAZIONE = "denominazione";
        public static final String COLUMN_NAME_EMAIL = "email";
        public static final String COLUMN_NAME_IBAN = "iban";
        public static final String COLUMN_NAME_INDIRIZZO = "indirizzo";
        public static final String COLUMN_NAME_LetDM372008 = "LetDM372008";
        public static final String COLUMN_NAME_PARTITA_IVA = "partita_iva";
        public static final String COLUMN_NAME_PROVINCIA = "provincia";
        public static final String COLUMN_NAME_SPED_CAP = "sped_cap";
        public static final String COLUMN_NAME_SPED_COMUNE = "sped_comune";
        public static final String COLUMN_NAME_SPED_DENOMINAZIONE = "sped_denominazione";
        public static final String COLUMN_NAME_SPED_INDIRIZZO = "sped_indirizzo";
        public static final String COLUMN_NAME_SPED_PROVINCIA = "sped_provincia";
        public static final String COLUMN_NAME_TELEFONO = "telefono";
        public static final String COLUMN_NAME_TIPOLOGIA_CAT = "tipologia_cat";
        public static final String COLUMN_NAME_CCIAA = "CCIAA";

        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.attributitecnico";
        /**
         * Ends with a slash so that each path constant can be appended as is.
         */
        public static final String BASE_URI = "content://" + AUTHORITY + "/";

        /**
         * Orders by the tipologia_cat text column rather than by _ID.
         */
        public static final String DEFAULT_ORDER_BY = COLUMN_NAME_TIPOLOGIA_CAT + " ASC";
        /**
         * _ID plus the twenty columns saveToDB writes; the type-id list is absent because it lives
         * in Tipologia_Cat.
         */
        public static final String[] ALL_SELECTION = {_ID,
                COLUMN_NAME_CAP,
                COLUMN_NAME_CELLULARE,
                COLUMN_NAME_CODICE,
                COLUMN_NAME_CODICE_FISCALE,
                COLUMN_NAME_COMUNE,
                COLUMN_NAME_DENOMINAZIONE,
                COLUMN_NAME_EMAIL,
                COLUMN_NAME_IBAN,
                COLUMN_NAME_INDIRIZZO,
                COLUMN_NAME_LetDM372008,
                COLUMN_NAME_PARTITA_IVA,
                COLUMN_NAME_PROVINCIA,
                COLUMN_NAME_SPED_CAP,
                COLUMN_NAME_SPED_COMUNE,
                COLUMN_NAME_SPED_DENOMINAZIONE,
                COLUMN_NAME_SPED_INDIRIZZO,
                COLUMN_NAME_SPED_PROVINCIA,
                COLUMN_NAME_TELEFONO,
                COLUMN_NAME_TIPOLOGIA_CAT,
                COLUMN_NAME_CCIAA,
        };

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir"
                + "/vnd." + AUTHORITY + "." + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item"
                + "/vnd." + AUTHORITY + "." + TABLE_NAME;

        public static final String PATH_ATTRIBUTI_CAT = "attributitecnico";
        public static final String PATH_ATTRIBUTI_CAT_BYID = PATH_ATTRIBUTI_CAT + "/";

        /**
         * For attributitecnico/3, path segment 1 is the row id 3.
         */
        public static final int PATH_POSITION_ATTRIBUTI_CAT_BYID = 1;
        // content://com.ixrebex.vaillantagenda.provider.attributitecnico/attributitecnico
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI +
                PATH_ATTRIBUTI_CAT);
        // content://com.ixrebex.vaillantagenda.provider.attributitecnico/attributitecnico/
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(BASE_URI +
                PATH_ATTRIBUTI_CAT_BYID);
        // content://com.ixrebex.vaillantagenda.provider.attributitecnico/attributitecnico/#
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(BASE_URI +
                PATH_ATTRIBUTI_CAT_BYID + "#");

        /**
         * uriById("3") appends the id to the by-id path with no check on its form.
         */
        public static Uri uriById(String id) {
            return Uri.parse(BASE_URI +
                    PATH_ATTRIBUTI_CAT_BYID + id);
        }
    }
}
