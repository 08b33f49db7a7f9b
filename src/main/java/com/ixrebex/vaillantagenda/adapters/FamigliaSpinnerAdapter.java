/*
 * Feeds a Spinner of Famiglia entries, sending both the closed view and the dropdown rows through
 * getCustomView with an isChild flag telling them apart. Each row is a recycled spinner_row view
 * whose single TextView is cached in a ViewHolder tag. While the dropdown is drawn, the Spinner
 * kept from the constructor gives the selected position, which is painted red. A placeholder entry
 * asking for BusinessUnit and Marchio to be chosen first is shown grey. notifyDataSetChanged(List)
 * swaps in a new faList and asks the adapter to redraw.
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
import com.ixrebex.vaillantagenda.models.Famiglia;

import java.util.List;

public class FamigliaSpinnerAdapter extends ArrayAdapter<Famiglia>{

	private static class ViewHolder {
		TextView descTextView;
	}
	
	/**
	 * Source of getCount, getItem and every drawn row; replaced wholesale by
	 * notifyDataSetChanged(List).
	 */
	public List<Famiglia> faList;
	private Spinner mSpinner;
	private Context mContext;
	
	public FamigliaSpinnerAdapter(Context context, int resource,
			List<Famiglia> falist, Spinner spinner) {
		super(context, resource, falist);
		
		faList = falist;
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
		
		// Taken before inflating, so an out-of-range position throws before any view is built.
		Famiglia fa = faList.get(position);

			// A null convertView means no recycled row is available; otherwise the holder stored
			// in its tag is reused, so findViewById runs once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.spinner_row, parent, false);
				
				holder = new ViewHolder();
				
		        holder.descTextView = (TextView) convertView.findViewById(R.id.spinner_desc_txt);
		        convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.descTextView.setText(fa.description);
			
			// The selection highlight applies to dropdown rows only; every other row is set back
			// to black, because a recycled view may still carry red.
			if((isChild == true) && (mSpinner.getSelectedItemPosition() == position)) {
				holder.descTextView.setTextColor(Color.RED);
			} else {
				holder.descTextView.setTextColor(Color.BLACK);
			}
	        
	        // Checked last so the placeholder's grey wins over both the red and the black set
	        // above.
	        if(fa.description.equals("Seleziona prima BusinessUnit e Marchio"))
	        	holder.descTextView.setTextColor(Color.GRAY);
	        
	        
	        return convertView;        
    }
	
	public void notifyDataSetChanged(List<Famiglia> falist){
		faList = falist;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
	    return faList.size();
	}

	@Override
	public Famiglia getItem(int position) {
	    return faList.get(position);
	}
	
	 /**
	  * Returns the index of the first entry whose _id equals the item's _id, or null when none
	  * does.
	  */
	 public Integer getPositionForItem(Famiglia item) {
	        Integer position = 0;
	        for (Famiglia fa : faList) {
	            if (fa._id.equals(item._id)) {
	                return position;
	            }
	            position++;
	        }
	        return null;
	    }
}
