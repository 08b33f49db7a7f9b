/*
 * Describes a product linked to an activity as rows of the DescrizioneProdottoAttivita table
 * behind the attivita content provider. The nested contract supplies column names, URIs and MIME
 * types, and the static query method loads matching rows into objects through CommonMethods with
 * the full projection. Instances are never written or serialized here: toJsonString and saveToDB
 * both return null, so callers must handle a null Result. Unlike the other models, the fields
 * carry no Jackson annotations.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.CommonMethods;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DescrizioneProdottoAttivita implements CommonInterface {

    public String _id;

    public String matricola;

    public String modello;

    public String marchio;

    public String famiglia;

    public Boolean closed;

    /**
     * The schedule fields have no access modifier, so only code in this package can read them
     * directly; they are filled from the three programmazione columns.
     */
    Date dataProgrammazioneVisita;

    String oraProgrammazioneVisitaInizio;

    String oraProgrammazioneVisitaFine;

    public static final class DescrizioneProdottoAttivitaContract implements BaseColumns {

        /**
         * The square brackets quote the identifier for SQLite, and they are also carried into the
         * MIME type strings below.
         */
        public static final String TABLE_NAME = "[DescrizioneProdottoAttivita]";

        /**
         * string DescrioneProdottoAttivita
         */
        public static final String PATH_DESCRIZIONE_PRODOTTO_ATTIVITA= "DescrioneProdottoAttivita";

        /**
         * string DescrioneProdottoAttivita/ (used to build the uri to get one descrizione by id)
         */
        public static final String PATH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID = PATH_DESCRIZIONE_PRODOTTO_ATTIVITA+"/";

        /**
         * position of the descrizione id in the path
         */
        public static final int PATH_POSITION_PATH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID = 1;

        /**
         * DescrizioneProdottoAttivita table column names
         */

        public static final String COLUMN_NAME_DATA_PROGRAMMAZIONE = "dataProgrammazioneVisita";
        public static final String COLUMN_NAME_ORA_INIZIO = "oraProgrammazioneVisitaInizio";
        public static final String COLUMN_NAME_ORA_FINE = "oraProgrammazioneVisitaFine";
        public static final String COLUMN_NAME_MATRICOLA = "matricola";
        public static final String COLUMN_NAME_MODELLO = "modello";
        public static final String COLUMN_NAME_MARCHIO = "marchio";
        public static final String COLUMN_NAME_FAMIGLIA = "famiglia";
        public static final String COLUMN_NAME_CLOSED = "closed";

        /**
         * Projection passed by getDescrizioniProdottiAttivitaByCondition; together with _ID it
         * names all eight column constants declared above.
         */
        public static final String [] ALL_SELECTION = { _ID
                ,COLUMN_NAME_DATA_PROGRAMMAZIONE
                ,COLUMN_NAME_ORA_INIZIO
                ,COLUMN_NAME_ORA_FINE
                ,COLUMN_NAME_MATRICOLA
                ,COLUMN_NAME_MODELLO
                ,COLUMN_NAME_MARCHIO
                ,COLUMN_NAME_FAMIGLIA
                ,COLUMN_NAME_CLOSED
        };

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_ORDER_BY = COLUMN_NAME_FAMIGLIA + " ASC";

        /**
         * Uri for content provider and table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/"+PATH_DESCRIZIONE_PRODOTTO_ATTIVITA);

        /**
         * Base uri for a single descrizione
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/"+PATH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID);

        /**
         * uri pattern for a single descrizione
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/"+PATH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID+"#");

        /**
         * mime type for a collection of descrizioni
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.ixrebex.vaillantagenda.provider.attivita."+ TABLE_NAME;

        /**
         * mime type for a single descrizione
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.ixrebex.vaillantagenda.provider.attivita."+ TABLE_NAME;

        /**
         * Builds the single-row URI from the path constant followed by the id, so the id is path
         * segment 1.
         */
        public static Uri uriById(String id) {
            return Uri.parse("content://com.ixrebex.vaillantagenda.provider.attivita/" + PATH_DESCRIZIONE_PRODOTTO_ATTIVITA_BYID + id);
        }
    }

    @Override
    public String toJsonString() throws Exception {
        // Always null, so this model produces no JSON.
        return null;
    }

    @Override
    public Result saveToDB(Context context) {
        // Always null instead of a Result, so callers must check for null before reading the
        // outcome.
        return null;
    }

    /**
     * condition is handed unchanged to CommonMethods as the filter; the list starts empty so that
     * a failing query still returns an empty list rather than null.
     */
    public static List<DescrizioneProdottoAttivita> getDescrizioniProdottiAttivitaByCondition(Context ctx, String condition) {

        List<DescrizioneProdottoAttivita> prodottoAttivitaList = new ArrayList<>();
        try {
            prodottoAttivitaList = CommonMethods.getObjectsListByConditions(ctx,DescrizioneProdottoAttivita.class
                    ,DescrizioneProdottoAttivitaContract.ALL_SELECTION,condition,null);
        } catch (Exception e) {
            // The exception is only printed; the list created above is returned.
            e.printStackTrace();
        }
        return prodottoAttivitaList;

    }
}
