/*
 * Supplies product suggestions from the Prodotto content provider, narrowed by typed text and,
 * when both ids are set, by brand and family. runQueryOnBackgroundThread matches the upper-cased
 * text against description or codProdotto, then adds conditions on codMarchio and codFamiglia.
 * updateFilterMarchioAndFamglia changes the ids that later queries use, and convertToString puts
 * the chosen row's description into the text view.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.ixrebex.vaillantagenda.models.Famiglia;
import com.ixrebex.vaillantagenda.models.Prodotto;

public class ProdottoCursorAdapter extends SimpleCursorAdapter {
    private Context mContext;
    /**
     * Brand and family ids, applied only when both are non-null; the family id is resolved to its
     * code at query time.
     */
    private String mMarchioId;
    private String mFamigliaId;

    public ProdottoCursorAdapter(Context context,
            int layout,
            Cursor c,
            String[] from,
            int[] to,
            int flag,
            String marchiId,
            String famigliaId) {

        super(context,
                layout,
                c,
                from,
                to,
                0);
        mContext = context;
        mMarchioId = marchiId;
        mFamigliaId = famigliaId;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor
                .getColumnIndex("description"));
    }

    @SuppressLint("DefaultLocale")
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        StringBuilder buffer = null;
        String[] args = null;
        // Without both ids each extra condition is column GLOB '*', which matches any non-null
        // value, so only the text match narrows the results.
        String famigliaFilter = "*";
        String marchioFilter = "*";
        String querySymbol = " GLOB ";
        // Brand and family are applied only together with typed text; a null constraint sends no
        // selection at all.
        if (constraint != null) {
            buffer = new StringBuilder();
            buffer.append("(");
            buffer.append("UPPER (");
            buffer.append("description");
            buffer.append(") GLOB ?");
            buffer.append(" OR ");
            buffer.append(" UPPER (");
            buffer.append("codProdotto");
            buffer.append(") GLOB ?");
            buffer.append(")");

            if ( mMarchioId != null && mFamigliaId != null ) {
                marchioFilter = mMarchioId;
                // The family id is resolved to its codFamiglia through Famiglia, while the brand
                // id is compared directly as the codMarchio value.
                famigliaFilter = Famiglia.getFamigliaFromId(mContext, mFamigliaId).codFamiglia;
                // Both conditions switch to exact equality against upper-cased values, so a brand
                // id ab12 compares codMarchio = 'AB12'.
                querySymbol = " = ";
            }
            buffer.append(" AND ");
            buffer.append("codMarchio");
            buffer.append(querySymbol);
            buffer.append("?");
            buffer.append(" AND ");
            buffer.append("codFamiglia");
            buffer.append(querySymbol);
            buffer.append("?");


            args = new String[] { "*" + constraint.toString().toUpperCase() + "*",
                    "*" + constraint.toString().toUpperCase() + "*", marchioFilter.toUpperCase(), famigliaFilter.toUpperCase() };
        }

        // Results are ordered by _id ascending.
        Cursor mCursor = mContext.getContentResolver().query(
                Prodotto.ProdottoContract.CONTENT_URI,
                Prodotto.ProdottoContract.ALL_SELECTION,
                buffer == null ? null : buffer.toString(), args, "_id ASC");
        return mCursor;

    }

    /**
     * Takes effect on the next filtering query; the current cursor is left as it is.
     */
    public void updateFilterMarchioAndFamglia(String marchioId, String famigliaId) {
        mMarchioId = marchioId;
        mFamigliaId = famigliaId;

    }
}
