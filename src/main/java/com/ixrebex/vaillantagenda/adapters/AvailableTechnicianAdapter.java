/*
 * Makes each row show the technician's nome instead of what the item's toString would give.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.models.interfaces.SearchTechnicianInterface.AvailableTechnician;

import java.util.List;

/**
 * Technicians available for planning, each row showing the technician's name.
 */
public class AvailableTechnicianAdapter extends ArrayAdapter<AvailableTechnician> {

	public AvailableTechnicianAdapter(Context context, int resource, List<AvailableTechnician> techList) {
		super(context, resource, techList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class inflates or reuses the resource passed to the constructor, so that layout
		// must contain a TextView with id text1 or setText below meets null.
		View row = super.getView(position, convertView, parent);
		((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).nome);
		return row;
	}
}
