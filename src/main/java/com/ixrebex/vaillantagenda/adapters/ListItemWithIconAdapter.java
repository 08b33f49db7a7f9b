/*
 * Shows a list of ListItemWithIcon entries, each row pairing a text label with an image from the
 * list_item_with_icon layout. getView reuses row views through a ViewHolder stored in the tag and
 * fills them from the list held since construction.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.ListItemWithIcon;

import java.util.List;

public class ListItemWithIconAdapter extends ArrayAdapter<ListItemWithIcon> {

	private Context context;
	private List<ListItemWithIcon> itemsList;
	
	public ListItemWithIconAdapter(Context context, int resource,
			List<ListItemWithIcon> objects) {
		// The layout passed to the superclass is always list_item_with_icon.
		super(context, R.layout.list_item_with_icon, objects);
		
		this.context = context;
		this.itemsList = objects;
	}
	
	 /**
	  * Caches the label and icon views so recycled rows skip the findViewById lookups.
	  */
	 private static class ViewHolder {
	        TextView label;
	        ImageView icon;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        ViewHolder holder;

	        ListItemWithIcon item = itemsList.get(position);

	        LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

	        // Inflates with the parent but without attaching, letting the list position the row
	        // itself.
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.list_item_with_icon, parent, false);

	            holder = new ViewHolder();

	            holder.label = (TextView) convertView.findViewById(R.id.list_item_with_icon_label);
	            holder.icon = (ImageView) convertView.findViewById(R.id.list_item_with_icon_image);

	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        holder.label.setText(item.desc);
	        // iconId must be a drawable resource id; setImageResource loads it on every bind.
	        holder.icon.setImageResource(item.iconId);

	        
	        return convertView;
	    }
}
