/*
 * Stores rows that link a Network to a CodBusinessUnit and CodMarchio pair, and finds the network
 * for a given pair. saveToDB inserts the three public fields at CONTENT_URI, and deleteAll clears
 * it. getRete queries the same URI with both codes as arguments. The contract does not extend
 * BaseColumns and its projection lists only the three codes, so this class identifies rows only by
 * their values.
 */
package com.ixrebex.vaillantagenda.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;

public class StrutturaRete implements CommonInterface{

    public String Network;          //Rete
    public String CodBusinessUnit;  //Business Unit id
    public String CodMarchio;       //Marchio id

    public StrutturaRete(){}

    @Override
    public String toJsonString() throws Exception {
        return null;
    }

    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();

        try {
            ContentValues cv = new ContentValues();
            cv.put(StrutturaReteContract.COLUMN_NAME_NETWORK, Network);
            cv.put(StrutturaReteContract.COLUMN_NAME_BUSINESS_UNIT, CodBusinessUnit);
            cv.put(StrutturaReteContract.COLUMN_NAME_MARCHIO, CodMarchio);

            Uri lastInsertedRow = context.getContentResolver().insert(StrutturaReteContract.CONTENT_URI, cv);
            if (lastInsertedRow != null) {
                res.setInserted(Network + " " + CodBusinessUnit + " " + CodMarchio);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void deleteAll(Context context) {
        // Null selection deletes every row in the table.
        context.getContentResolver().delete(StrutturaReteContract.CONTENT_URI, null, null);
    }

    /**
     * Get Rete in Strutturarete from business unit and marchio
     */
    public static String getRete(Context context, String codBusinessUnit, String codMarchio){
        String network = null;
        Cursor cursor = null;

        // Both codes must be non-empty; otherwise null is returned without a query.
        if(!TextUtils.isEmpty(codBusinessUnit) && !TextUtils.isEmpty(codMarchio)){
            try{
                // The arguments bind in placeholder order: business unit first, then CodMarchio.
                cursor = context.getContentResolver().query(StrutturaReteContract.CONTENT_URI,
                        new String[]{StrutturaReteContract.COLUMN_NAME_NETWORK},
                        StrutturaReteContract.COLUMN_NAME_BUSINESS_UNIT + " = ? AND " + StrutturaReteContract.COLUMN_NAME_MARCHIO + " = ?",
                        new String[]{codBusinessUnit, codMarchio}, null);

                // Only the first row is read, and no sort order is passed. If several rows share
                // the pair, the provider's order decides the result; no match leaves null.
                if(cursor.moveToNext()){
                    network = cursor.getString(cursor.getColumnIndex(StrutturaReteContract.COLUMN_NAME_NETWORK));
                }
            }catch (Exception e){
                // Any exception, including one from a null cursor, is printed and leaves network
                // null.
                e.printStackTrace();
            }finally {
                if(cursor != null)
                    cursor.close();
            }
        }
        return network;
    }

    /**
     * Plain holder of constants, not a BaseColumns type, so it has no _ID column name.
     */
    public static final class StrutturaReteContract {

        // Table and columns name
        public static final String TABLE_NAME = "Struttura_Rete";
        public static final String COLUMN_NAME_NETWORK = "Network";    // Rete
        public static final String COLUMN_NAME_BUSINESS_UNIT = "CodBusinessUnit";    // Business Unit id
        public static final String COLUMN_NAME_MARCHIO = "CodMarchio";
        // Table and columns default ordering
        public static final String DEFAULT_ORDER_BY = COLUMN_NAME_NETWORK + " ASC";
        // MIME types for ALL_RECORDS and BY_ID uri
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.strutturarete.Struttura_Rete";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.strutturarete.Struttura_Rete";
        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.strutturarete";
        public static final String BASE_URI = "content://com.ixrebex.vaillantagenda.provider.strutturarete/";
        public static final String PATH_STRUTTURA_RETE = "strutturarete";
        // CONTENT_URIs
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + PATH_STRUTTURA_RETE);
        /**
         * For strutturarete/5 the path segments are strutturarete and 5, so index 1 is the id.
         */
        public static final int PATH_POSITION_STRUTTURA_RETE_BYID = 1;
        public static final String[] ALL_SELECTION =
                {
                        COLUMN_NAME_NETWORK,
                        COLUMN_NAME_BUSINESS_UNIT,
                        COLUMN_NAME_MARCHIO
                };


        /**
         * Id 5 gives BASE_URI + strutturarete/5.
         */
        public static Uri uriById(String id) {
            return Uri.parse(BASE_URI + PATH_STRUTTURA_RETE + "/" + id);
        }
    }
}
