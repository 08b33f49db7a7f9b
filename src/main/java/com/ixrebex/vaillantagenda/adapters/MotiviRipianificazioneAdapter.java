/*
 * Lists MotiviRipianificazione entries in rows from list_item_with_hidden_item, each holding a
 * code view and a description view. getView reuses rows through a ViewHolder kept in the tag and
 * fills both views from the list given to the constructor.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.MotiviRipianificazione;

import java.util.List;

public class MotiviRipianificazioneAdapter extends ArrayAdapter<MotiviRipianificazione> {

	Context mContext;
	/**
	 * The constructor's list; getView reads entries from it by position.
	 */
	List<MotiviRipianificazione> mMotiviList;
	
	public MotiviRipianificazioneAdapter(Context context, int resource,
			List<MotiviRipianificazione> motiviList) {
		super(context, resource, motiviList);
		
		mContext = context;
		mMotiviList = motiviList;
	}
	
	/**
	 * Keeps both TextViews of a row so recycled views need no lookups.
	 */
	static class ViewHolder {
        TextView descMotivoSost;
        TextView codiceMotivoSost;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        MotiviRipianificazione motivo = mMotiviList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_with_hidden_item, parent, false);

            holder = new ViewHolder();

            // This view is looked up by the list_item_code_hidden id and receives the entry's _id.
            holder.codiceMotivoSost = (TextView) convertView.findViewById(R.id.list_item_code_hidden);
            
            holder.descMotivoSost = (TextView) convertView.findViewById(R.id.list_item_desc);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The _id is written to the row along with the description, so each row carries its own
        // code.
        holder.codiceMotivoSost.setText(motivo._id);
        holder.descMotivoSost.setText(motivo.desc);

        return convertView;
    }
}
