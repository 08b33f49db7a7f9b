/*
 * Binds TipologiaProdotto items to a Spinner, using one spinner_row layout for both the closed
 * spinner and its dropdown, with each row showing the item's description. The adapter keeps its
 * own list reference, and getCount, getItem and getCustomView read that list. Data should
 * therefore be swapped through notifyDataSetChanged(List). The Spinner passed in is asked for its
 * selected position, so the selected dropdown row can be drawn red.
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
import com.ixrebex.vaillantagenda.models.TipologiaProdotto;

import java.util.List;

public class TipologieSpinnerAdapter extends ArrayAdapter<TipologiaProdotto> {

    /**
     * ArrayAdapter methods not overridden here, such as add or getPosition, keep working on the
     * list given to the constructor, even after this field is replaced.
     */
    public List<TipologiaProdotto> tipologieList;
    private Context mContext;
    private Spinner mSpinner;

    public TipologieSpinnerAdapter(Context context, int resourceId, List<TipologiaProdotto> objects, Spinner spinner) {
        super(context, resourceId, objects);
        tipologieList = objects;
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
     * isChild is true for dropdown rows and false for the closed spinner view.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent, boolean isChild) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        TipologiaProdotto tipologia = tipologieList.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_row, parent, false);
            holder = new ViewHolder();
            holder.tipologieTextView = (TextView) convertView.findViewById(R.id.spinner_desc_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tipologieTextView.setText(tipologia.description);

        // Only dropdown rows highlight the current selection; every other row is reset to black,
        // which also clears the color left on recycled rows.
        if (isChild && mSpinner.getSelectedItemPosition() == position) {
            holder.tipologieTextView.setTextColor(Color.RED);
        } else {
            holder.tipologieTextView.setTextColor(Color.BLACK);
        }

        // This check runs last, so the placeholder label is gray even when it is the selected
        // dropdown row.
        if (tipologia.description.equals("Seleziona un valore")) {
            holder.tipologieTextView.setTextColor(Color.GRAY);
        }

        return convertView;
    }

    /**
     * The list is replaced before the redraw, because the redraw reads tipologieList through
     * getCount and getCustomView.
     */
    public void notifyDataSetChanged(List<TipologiaProdotto> newList) {
        tipologieList = newList;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tipologieList.size();
    }

    /**
     * Compares _id with equals, so a different instance with the same id still matches; the first
     * match's index is returned, or -1 when there is none.
     */
    public Integer getPositionForItem(TipologiaProdotto item) {
        int position = 0;
        for (TipologiaProdotto tip : tipologieList) {
            if (tip._id.equals(item._id)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    @Override
    public TipologiaProdotto getItem(int position) {
        return tipologieList.get(position);
    }


    private static class ViewHolder {
        TextView tipologieTextView;
    }
}
