/*
 * Lists each voucher's snVoucher and highlights the row whose position was last given to
 * setSelectedItem, leaving the rest transparent. Setting the position does not refresh the list;
 * the caller has to notify the adapter.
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
import com.ixrebex.vaillantagenda.models.Voucher;

import java.util.List;

/**
 * Vouchers offered for scrapping; the selected row is highlighted.
 */
public class RottamazioneVoucherListAdapter extends ArrayAdapter<Voucher> {

    private Context mContext;
    /**
     * -1 is no position, so no row is highlighted at first.
     */
    private int mSelectedItem = -1;

    public RottamazioneVoucherListAdapter(Context context, List<Voucher> voucherList) {
        super(context, R.layout.default_list_item, voucherList);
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
        ((TextView) convertView.findViewById(R.id.simple_list_text)).setText(getItem(position).snVoucher);
        // Every row gets a background on each bind, which clears the highlight from recycled
        // views.
        convertView.setBackgroundColor(position == mSelectedItem
                ? mContext.getResources().getColor(R.color.expandable_selected_new) : Color.TRANSPARENT);
        return convertView;
    }
}
