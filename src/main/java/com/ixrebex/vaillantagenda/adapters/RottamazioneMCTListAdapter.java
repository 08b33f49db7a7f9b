/*
 * Shows each ValueId's value in a simple row and paints the row at the chosen position with the
 * selected colour, all others transparent. The caller sets that position through setSelectedItem
 * and must refresh the list itself, since that method does not notify.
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
import com.ixrebex.vaillantagenda.activity.RottamazioneActivity.ValueId;

import java.util.List;

/**
 * Serial numbers or coupons/tickets offered for scrapping; the selected row is highlighted.
 */
public class RottamazioneMCTListAdapter extends ArrayAdapter<ValueId> {

    private Context mContext;
    /**
     * -1 matches no position, so nothing is highlighted until a selection is made.
     */
    private int mSelectedItem = -1;

    public RottamazioneMCTListAdapter(Context context, List<ValueId> mctList) {
        super(context, R.layout.default_list_item, mctList);
        mContext = context;
    }

    public void setSelectedItem(int position) {
        mSelectedItem = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.default_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.simple_list_text)).setText(getItem(position).getValue());
        // Set on every binding, not only for the selected row, so a recycled view never keeps an
        // old highlight.
        convertView.setBackgroundColor(position == mSelectedItem
                ? mContext.getResources().getColor(R.color.expandable_selected_new) : Color.TRANSPARENT);
        return convertView;
    }
}
