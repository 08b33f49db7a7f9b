/*
 * Binds VoceDiCosto items to a spinner, showing each item's Codice in one spinner_row layout for
 * both the closed view and the dropdown. The adapter reads its own list reference for count, items
 * and rendering, so new data is passed in through notifyDataSetChanged(List). Unlike the other
 * spinner adapters, it holds no Spinner and marks no selected row.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.VoceDiCosto;

import java.util.List;

public class VociCostoSpinnerAdapter extends ArrayAdapter<VoceDiCosto> {
    /**
     * ArrayAdapter methods not overridden here keep using the list given to the constructor.
     */
    public List<VoceDiCosto> vociList;
    private Context mContext;

    public VociCostoSpinnerAdapter(Context context, int resource, List<VoceDiCosto> objects) {
        super(context, resource, objects);
        vociList = objects;
        mContext = context;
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
     * The rendering is the same whether isChild is true or false: every row is black except the
     * placeholder.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent, boolean isChild) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        VoceDiCosto voce = vociList.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_row, parent, false);
            holder = new ViewHolder();
            holder.descTextView = (TextView) convertView.findViewById(R.id.spinner_desc_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.descTextView.setText(voce.Codice);
        // The reset to black comes first, so a recycled row that showed the placeholder does not
        // stay gray.
        holder.descTextView.setTextColor(Color.BLACK);

        if (voce.Codice.equals("Seleziona un voce")) {
            holder.descTextView.setTextColor(Color.GRAY);
        }

        return convertView;
    }

    /**
     * The list is replaced before the redraw, so getCount and getCustomView read the new list.
     */
    public void notifyDataSetChanged(List<VoceDiCosto> newList) {
        vociList = newList;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return vociList.size();
    }

    @Override
    public VoceDiCosto getItem(int position) {
        return vociList.get(position);
    }

    /**
     * Matches by _id with equals and returns the first match's index; when nothing matches it
     * returns null, not -1, so callers must check for null before using the result as an int.
     */
    public Integer getPositionForItem(VoceDiCosto item) {
        int position = 0;
        for (VoceDiCosto vc : vociList) {
            if (vc._id.equals(item._id)) {
                return position;
            }
            position++;
        }
        return null;
    }

    private static class ViewHolder {
        TextView descTextView;
    }
}
