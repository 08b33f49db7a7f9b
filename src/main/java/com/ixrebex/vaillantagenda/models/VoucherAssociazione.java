package com.ixrebex.vaillantagenda.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.util.JsonUtils;

/**
 * Association row between a matricola and a voucher, stored through the attivita content provider.
 */
public class VoucherAssociazione implements CommonInterface{

    public String _id;
    public String matricola;
    public Integer voucher;
    public String seriale;
    public Integer mesiEst;

    @Override
    public String toJsonString() throws Exception {
        return JsonUtils.objectToJson(this);
    }

    /**
     * Upserts by _id. When _id is set and a row with it exists, that row is updated; otherwise a
     * new row is inserted and _id takes the last path segment of the returned Uri. Exceptions are
     * printed and leave res unmarked.
     */
    @Override
    public Result saveToDB(Context context) {
        Result res = new Result();
        Uri lastInsertedRow;
        Cursor found = null;

        try {
            ContentValues cv = new ContentValues();
            cv.put(VoucherAssociazioneContract._ID, _id);
            cv.put(VoucherAssociazioneContract.COLUMN_NAME_MATRICOLA, matricola);
            cv.put(VoucherAssociazioneContract.COLUMN_NAME_VOUCHER_ID, voucher);
            cv.put(VoucherAssociazioneContract.COLUMN_NAME_VOUCHER_MESI_EST, mesiEst);
            cv.put(VoucherAssociazioneContract.COLUMN_NAME_VOUCHER_SERIALE, seriale);

            // With a null _id no lookup is made, so the method always inserts.
            if(_id != null)
                found = context.getContentResolver().query(VoucherAssociazioneContract.uriById(_id),
                        new String[] {VoucherAssociazioneContract._ID},
                        null, null, null);

            if(found != null && found.moveToNext()) {
                int updatedRow = context.getContentResolver().update(VoucherAssociazioneContract.uriById(_id), cv, null, null);
                // Reported as updated only when the provider changed at least one row.
                if(updatedRow > 0)
                    res.setUpdated(null);

            } else {
                lastInsertedRow = context.getContentResolver().insert(VoucherAssociazioneContract.CONTENT_URI, cv);
                _id = lastInsertedRow.getLastPathSegment();

                if(_id != null)
                    res.setInserted(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The lookup cursor is closed on every path, including after an exception.
            if (found != null)
                found.close();
        }

        return res;
    }


    /**
     * Defines a contract between the content provider and its clients. A contract defines the
     * information that a client needs to access the provider as one or more data tables. A
     * contract is a public, non-extendable (final) class that contains constants defining column
     * names and URIs. A well-written client depends only on the constants in the contract.
     */
    public static final class VoucherAssociazioneContract implements BaseColumns {

        public static final String COLUMN_NAME_MATRICOLA = "matricola";
        public static final String COLUMN_NAME_VOUCHER_ID = "voucher";
        public static final String COLUMN_NAME_VOUCHER_SERIALE = "seriale";
        public static final String COLUMN_NAME_VOUCHER_MESI_EST = "mesiEst";
        public static final String[] ALL_SELECTION = {_ID, COLUMN_NAME_MATRICOLA, COLUMN_NAME_VOUCHER_ID, COLUMN_NAME_VOUCHER_SERIALE, COLUMN_NAME_VOUCHER_MESI_EST};

        public static final String PATH_ASSOCIA_VOUCHER = "associazioni_voucher";
        public static final String PATH_ASSOCIA_VOUCHER_BYID = "associazioni_voucher/";

        /**
         * Id position in the path: uriById("7") yields .../associazioni_voucher/7, whose segments
         * are [associazioni_voucher, 7].
         */
        public static final int PATH_POSITION_ASSOCIA_VOUCHER_BYID = 1;


        /*
        * Defines a contract between the content provider and its clients. A contract defines the
        * information that a client needs to access the provider as one or more data tables. A
        * contract is a public, non-extendable (final) class that contains constants
        * defining column names and URIs. A well-written client depends only on
        * the constants in the contract.
        */

        /**
         * The authority for the attivita provider
         */
        public static final String AUTHORITY = "com.ixrebex.vaillantagenda.provider.attivita";
        /**
         * This table uses the attivita provider's authority rather than one of its own, so
         * CONTENT_URI and uriById target that provider.
         */
        public static final String BASE_URI = "content://" + AUTHORITY + "/";

        public static final String TABLE_NAME = "associazioni_voucher";
        public static final String DEFAULT_ORDER_BY = _ID + " ASC";

        /**
         * The content URI for the voucher associations table
         */
        public static final Uri CONTENT_URI = Uri.parse(BASE_URI + PATH_ASSOCIA_VOUCHER);

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.com.ixrebex.vaillantagenda.provider.attivita." + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.ixrebex.vaillantagenda.provider.attivita." + TABLE_NAME;

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(BASE_URI + PATH_ASSOCIA_VOUCHER_BYID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(BASE_URI + PATH_ASSOCIA_VOUCHER_BYID + "/#");

        public static Uri uriById(String id) {
            return Uri.parse(VoucherAssociazioneContract.BASE_URI + VoucherAssociazioneContract.PATH_ASSOCIA_VOUCHER_BYID + id);
        }

    }
}
