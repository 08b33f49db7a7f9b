/*
 * Adapts a list of Marchio entries to a Spinner, with getView for the closed spinner and
 * getDropDownView for the open list both handled by getCustomView. Row views come from spinner_row
 * and keep their TextView in a ViewHolder tag for reuse. For dropdown rows the adapter asks the
 * stored Spinner for its selected position and paints that row red; the placeholder entry is grey.
 * notifyDataSetChanged(List) points marchiList at a new list, which getCount and
 * getPositionForItem read.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.Marchio;

import java.util.List;

public class MarchioSpinnerAdapter extends ArrayAdapter<Marchio>{

	private static class ViewHolder {
		TextView descTextView;
	}
	
	/**
	 * Public list read by getCount, getCustomView and getPositionForItem; replaced by
	 * notifyDataSetChanged(List).
	 */
	public List<Marchio> marchiList;
	
	private Context mContext;
	/**
	 * Read during dropdown drawing to find the selected position, so it must be the Spinner using
	 * this adapter.
	 */
	private Spinner mSpinner; 
	
	public MarchioSpinnerAdapter(Context context, int resource,
			List<Marchio> objects, Spinner spinner) {
		super(context, resource, objects);
		
		marchiList = objects;
		mContext = context;
		mSpinner = spinner;
	}
	
	//posizioni e vista view view dello spinner
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)	{
		return getCustomView(position, convertView, parent, true);
	}
	
	
	//posizione della selezione e vista dello spinner
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {    
	    return getCustomView(position, convertView, parent, false);
    }
	
	
	public View getCustomView(int position, View convertView, ViewGroup parent, boolean isChild) {
        
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		ViewHolder holder;
		
		// Looked up first, so a position past the end of marchiList throws before a view is made.
		Marchio marchio = marchiList.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.spinner_row, parent, false);
				
				holder = new ViewHolder();
				
		        holder.descTextView = (TextView) convertView.findViewById(R.id.spinner_desc_txt);
		        convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.descTextView.setText(marchio.description);
			
			// isChild separates dropdown rows from the closed view; only dropdown rows can be red,
			// and the rest are reset to black because views are recycled.
			if((isChild == true) && (mSpinner.getSelectedItemPosition() == position)) {
				holder.descTextView.setTextColor(Color.RED);
			} else {
				holder.descTextView.setTextColor(Color.BLACK);
			}
	        
	        // Placed after the colour choice so the placeholder is grey whether or not it is
	        // selected.
	        if(marchio.description.equals("Seleziona un valore"))
	        	holder.descTextView.setTextColor(Color.GRAY);
	        
	        
	        return convertView;        
    }
	
	public void notifyDataSetChanged(List<Marchio> newList){
		marchiList = newList;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
	    return marchiList.size();
	}
 
    /**
     * Walks marchiList comparing _id with equals and returns the first matching index, or null if
     * none matches.
     */
    public Integer getPositionForItem(Marchio item) {
        Integer position = 0;
        for (Marchio mar : marchiList) {
            if (mar._id.equals(item._id)) {
                return position;
            }
            position++;
        }
        return null;
    }
}
