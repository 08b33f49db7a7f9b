/*
 * Builds the views for a Spinner of BusinessUnit entries, both the closed selection and each
 * dropdown row, through one shared getCustomView. Rows are inflated from spinner_row and recycled
 * by keeping a ViewHolder in the view's tag. The Spinner given to the constructor is read while
 * drawing dropdown rows so the selected one turns red, and a placeholder entry is always grey.
 * notifyDataSetChanged(List) replaces buList, which getCount, getItem and getPositionForItem all
 * read.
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
import com.ixrebex.vaillantagenda.models.BusinessUnit;

import java.util.List;

public class BusinessUnitSpinnerAdapter extends ArrayAdapter<BusinessUnit> {

	private static class ViewHolder {
		TextView descTextView;
	}
	
	/**
	 * Public list that drives the count, the items and the drawn rows; notifyDataSetChanged(List)
	 * replaces it.
	 */
	public List<BusinessUnit> buList;
	
	private Context mContext;
	/**
	 * Queried on every dropdown draw for its current selection, so it must be the Spinner this
	 * adapter is attached to.
	 */
	private Spinner mSpinner; 
	
	public BusinessUnitSpinnerAdapter(Context context, int resource,
			List<BusinessUnit> objects, Spinner spinner) {
		super(context, resource, objects);
		
		buList = objects;
		mContext = context;
		mSpinner = spinner;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)	{
		return getCustomView(position, convertView, parent, true);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {    
	    return getCustomView(position, convertView, parent, false);
    }
	
	public View getCustomView(int position, View convertView, ViewGroup parent, boolean isChild) {
        
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		ViewHolder holder;
		
		// Read before any view work, so a position outside buList throws here.
		BusinessUnit bu = buList.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.spinner_row, parent, false);
				
				holder = new ViewHolder();
				
		        holder.descTextView = (TextView) convertView.findViewById(R.id.spinner_desc_txt);
		        convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.descTextView.setText(bu.description);
			
			// Only dropdown rows (isChild true) can turn red; the closed spinner view is always
			// drawn black.
			if((isChild == true) && (mSpinner.getSelectedItemPosition() == position)) {
				holder.descTextView.setTextColor(Color.RED);
			} else {
				holder.descTextView.setTextColor(Color.BLACK);
			}
	        
	        // Runs after the colour choice, so the placeholder stays grey even when it is the
	        // selected dropdown row.
	        if(bu.description.equals("Seleziona un valore"))
	        	holder.descTextView.setTextColor(Color.GRAY);
	        
	        
	        return convertView;        
    }
	
	public void notifyDataSetChanged(List<BusinessUnit> newList){
		buList = newList;
		super.notifyDataSetChanged();
	}

	 @Override
	    public int getCount() {
	        return buList.size();
	    }

	    @Override
	    public BusinessUnit getItem(int position) {
	        return buList.get(position);
	    }
	 
	    /**
	     * Linear scan comparing _id with equals; returns the zero-based index of the first match,
	     * or null when nothing matches, so callers must check before unboxing.
	     */
	    public Integer getPositionForItem(BusinessUnit item) {
	        Integer position = 0;
	        for (BusinessUnit bu : buList) {
	            if (bu._id.equals(item._id)) {
	                return position;
	            }
	            position++;
	        }
	        return null;
	    }
}
