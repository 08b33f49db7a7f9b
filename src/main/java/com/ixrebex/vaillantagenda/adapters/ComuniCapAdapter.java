/*
 * Feeds an autocomplete field from the ComuniCap content provider. Typed text filters rows by a
 * case-insensitive substring match on description, and a picked row is turned back into its
 * description text.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.ixrebex.vaillantagenda.models.ComuniCap;

/**
 * Comune/CAP suggestions: rows whose description contains the typed text.
 */
public class ComuniCapAdapter extends SimpleCursorAdapter {
    private Context mContext;

    public ComuniCapAdapter(Context context,
            int layout,
            Cursor c,
            String[] from,
            int[] to,
            int flag) {

        super(context,
                layout,
                c,
                from,
                to,
                0);
        mContext = context;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor
                .getColumnIndex("description"));
    }

    @SuppressLint("DefaultLocale")
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // An installed FilterQueryProvider takes over the whole query.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        // With no constraint both stay null, so every row comes back in the default order.
        String selection = null;
        String[] args = null;
        if (constraint != null) {
            selection = "UPPER (description) GLOB ?";
            // GLOB is case sensitive, so both sides are upper-cased: typing "ros" gives the
            // pattern "*ROS*", matching any description containing ROS; a typed * or ? also acts
            // as a wildcard.
            args = new String[] { "*" + constraint.toString().toUpperCase() + "*" };
        }

        return mContext.getContentResolver().query(
                ComuniCap.ComuniCapContract.CONTENT_URI,
                ComuniCap.ComuniCapContract.ALL_SELECTION,
                selection, args, ComuniCap.ComuniCapContract.DEFAULT_ORDER_BY);
    }
}
