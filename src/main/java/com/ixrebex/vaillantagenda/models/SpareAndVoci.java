/*
 * Holds one row of a table that mixes two kinds of item, told apart by the CodiceTipo value in
 * tbl_ID, and names that table's provider columns and URI. Unlike the other models it has no save
 * or delete methods. Code that reads or writes this table gets only the contract's constants.
 */
package com.ixrebex.vaillantagenda.models;

import android.net.Uri;
import android.provider.BaseColumns;

public class SpareAndVoci{

    public String _id;
    /**
     * Typed as the enum, so its only non-null values are SP and VC; it is stored in the tbl_ID
     * column.
     */
    public CodiceTipo          tbl_ID;
    public String             Codice;
    public String             Descrizione;
    /**
     * Boxed types, so Prezzo and UnitaMinima can hold null, unlike a primitive.
     */
    public Float               Prezzo;
    public VoceDiCosto.TipoImporto      TipoImporto;
    public Integer         UnitaMinima;
    public String        BusinessUnit;


    public static enum CodiceTipo
    {
        SP, VC
    }

    public static final class SpareAndVociContract implements BaseColumns {

        // Table and columns name
        public static final String      TABLE_NAME = "SpareAndVoci";
        public static final String   COLUMN_NAME_TYPE_TABLE = "tbl_ID";
        public static final String          COLUMN_NAME_CODICE = "Codice";
        public static final String      COLUMN_NAME_DESCRIZIONE = "Descrizione";
        public static final String          COLUMN_NAME_PREZZO = "Prezzo";
        public static final String   COLUMN_NAME_TIPO_IMPORTO = "TipoImporto";
        public static final String     COLUMN_NAME_UNITA_MINIMA = "UnitaMinima";
        public static final String    COLUMN_NAME_BUSINESS_UNIT = "BusinessUnit";

        // MIME type for ALL_RECORDS uri
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.spareandvoci.SpareAndVoci";
        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.spareandvoci";
        public static final String BASE_URI = "content://com.ixrebex.vaillantagenda.provider.spareandvoci/";

        /**
         * The path keeps the table's mixed case, so CONTENT_URI ends in SpareAndVoci. Only this
         * collection URI is defined: there is no by-id URI and no item MIME type.
         */
        public static final String PATH_SPARE_AND_VOCI = "SpareAndVoci";

        // CONTENT_URIs
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + PATH_SPARE_AND_VOCI);

        /**
         * Projection of _ID plus all seven data columns.
         */
        public static final String[] ALL_SELECTION =
                {
                        _ID,
                        COLUMN_NAME_TYPE_TABLE,
                        COLUMN_NAME_CODICE,
                        COLUMN_NAME_DESCRIZIONE,
                        COLUMN_NAME_PREZZO,
                        COLUMN_NAME_TIPO_IMPORTO,
                        COLUMN_NAME_UNITA_MINIMA,
                        COLUMN_NAME_BUSINESS_UNIT
                };


    }
}
