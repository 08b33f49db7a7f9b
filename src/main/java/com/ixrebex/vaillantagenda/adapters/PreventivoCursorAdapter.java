/*
 * Supplies the description box's suggestions from the SpareAndVoci content provider. When the text
 * view filters, runQueryOnBackgroundThread builds a case-insensitive substring match on Codice or
 * Descrizione and returns the cursor, which the base filtering then installs as the adapter's
 * cursor. getView draws each row as "Codice - Descrizione", while convertToString puts only the
 * description into the box once a suggestion is chosen.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.SpareAndVoci;

public class PreventivoCursorAdapter extends SimpleCursorAdapter {

    private Context mContext;
    private LayoutInflater mInflater;

    public PreventivoCursorAdapter(Context context,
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
    /**
     * Replaces the base from/to binding with a holder whose single label joins two columns.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are drawn from the adapter's current cursor, which matches the count the list
        // shows. If the cursor cannot reach a position, the row is left without text.
        Cursor cursor = getCursor();
        if (convertView == null) {
            holder = new ViewHolder();
            // The inflater is fetched when a row is first inflated and reused through the field
            // afterwards.
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.detail_autocomplete_comunicap, parent, false);
            holder.label = (TextView) convertView
                    .findViewById(R.id.description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if(cursor != null && cursor.moveToPosition(position)){
            String codice = cursor.getString(cursor.getColumnIndex("Codice"));
            String desc = cursor.getString(cursor.getColumnIndex("Descrizione"));

            // For example code AB12 with description Pump shows "AB12 - Pump"; a null column is
            // printed as the text "null".
            holder.label.setText(codice+" - "+desc);
        } else {
            holder.label.setText("");
        }
        return convertView;
    }

    private final class ViewHolder {
        public TextView label;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // The chosen row's description is the text the box receives after a pick.
        return cursor.getString(cursor
                .getColumnIndex("Descrizione"));
    }
    @SuppressLint("DefaultLocale")
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A provider set through setFilterQueryProvider takes precedence over the built-in query
        // below.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        StringBuilder buffer = null;
        String[] args = null;
        // A null constraint leaves selection and args null, so the provider is queried with no
        // selection.
        if ( constraint != null ) {
            buffer = new StringBuilder();
            buffer.append(" UPPER (");
            buffer.append("Codice");
            buffer.append(") GLOB ?");
            buffer.append(" OR");
            buffer.append(" UPPER (");
            buffer.append("Descrizione");
            buffer.append(") GLOB ?");
            // Both columns and the typed text are upper-cased because GLOB is case-sensitive, and
            // the stars match any surrounding text, so "pum" selects rows where either column
            // contains PUM; a * or ? typed by the user also acts as a wildcard.
            args = new String[] { "*" + constraint.toString().toUpperCase() + "*",
                    "*" + constraint.toString().toUpperCase() + "*"};
        }

        return mContext.getContentResolver().query(
                SpareAndVoci.SpareAndVociContract.CONTENT_URI,
                SpareAndVoci.SpareAndVociContract.ALL_SELECTION,
                buffer == null ? null : buffer.toString(), args, null);

    }
    /**
     * Builds the same selection as runQueryOnBackgroundThread as a FilterQueryProvider object,
     * which takes effect only once passed to setFilterQueryProvider.
     */
    FilterQueryProvider filter = new FilterQueryProvider() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            StringBuilder buffer = null;
            String[] args = null;
            if ( constraint != null ) {
                buffer = new StringBuilder();
                buffer.append(" UPPER (");
                buffer.append("Codice");
                buffer.append(") GLOB ?");
                buffer.append(" OR");
                buffer.append(" UPPER (");
                buffer.append("Descrizione");
                buffer.append(") GLOB ?");
                args = new String[] { "*" + constraint.toString().toUpperCase() + "*",
                        "*" + constraint.toString().toUpperCase() + "*"};
            }
            return mContext.getContentResolver().query(
                    SpareAndVoci.SpareAndVociContract.CONTENT_URI,
                    SpareAndVoci.SpareAndVociContract.ALL_SELECTION,
                    buffer == null ? null : buffer.toString(), args, null);
        }
    };

}
