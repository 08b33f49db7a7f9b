/*
 * Binds VersioneProdotto items to a Spinner, using one spinner_row layout for both the closed view
 * and the dropdown, with each row showing the versione text. The adapter's own list reference
 * drives getCount, getItem and rendering, so new data goes in through notifyDataSetChanged(List).
 * The Spinner passed in supplies the selected position, used to draw the selected dropdown row
 * red. Items with a null versione still get a row, showing a fixed no-version-available label.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.VersioneProdotto;

import java.util.List;

public class VersioniSpinnerAdapter extends ArrayAdapter<VersioneProdotto> {
    /**
     * ArrayAdapter methods not overridden here still use the constructor's list, even after this
     * field is replaced.
     */
    public List<VersioneProdotto> versioniList;
    private Context mContext;
    private Spinner mSpinner;

    public VersioniSpinnerAdapter(Context context, int resource, List<VersioneProdotto> objects, Spinner spinner) {
        super(context, resource, objects);
        versioniList = objects;
        mContext = context;
        mSpinner = spinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, false);
    }

    /**
     * isChild is true for dropdown rows; colors are set before the text so the null-version branch
     * keeps the red or black chosen here.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent, boolean isChild) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        VersioneProdotto versione = versioniList.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_row, parent, false);
            holder = new ViewHolder();
            holder.versioniTextView = (TextView) convertView.findViewById(R.id.spinner_desc_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only dropdown rows mark the selection; every other row is reset to black so recycled
        // rows drop an earlier highlight.
        if (isChild && mSpinner.getSelectedItemPosition() == position) {
            holder.versioniTextView.setTextColor(Color.RED);
        } else {
            holder.versioniTextView.setTextColor(Color.BLACK);
        }

        // The placeholder check sits inside the non-null branch, so a null versione never reaches
        // equals and is shown with the fallback label.
        if (versione.versione != null) {
            holder.versioniTextView.setText(versione.versione);

            if (versione.versione.equals("Seleziona un valore")) {
                holder.versioniTextView.setTextColor(Color.GRAY);
            }

        } else {
            holder.versioniTextView.setText("Nessuna versione disponibile");
        }

        return convertView;
    }

    /**
     * The list is replaced before the redraw, so the redraw reads the new data.
     */
    public void notifyDataSetChanged(List<VersioneProdotto> newList) {
        versioniList = newList;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return versioniList.size();
    }

    /**
     * Matches on versione text rather than an id, so when several entries share the same text, the
     * first one's index is returned; -1 means no match.
     */
    public Integer getPositionForItem(VersioneProdotto item) {
        int position = 0;
        for (VersioneProdotto ver : versioniList) {
            if (ver.versione.equals(item.versione)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    @Override
    public VersioneProdotto getItem(int position) {
        return versioniList.get(position);
    }

    private static class ViewHolder {
        TextView versioniTextView;
    }
}
