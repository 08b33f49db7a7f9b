/*
 * Edits a list of free-text activities, each row holding a description, a quantity and a delete
 * button. Text is copied back into the item when either field loses focus. Deleting a row removes
 * it from the list and, when it has an _id, queues that id in a pending-deletion list that callers
 * read with getAttivitaNcToDeleteList and clear with resetAttivitaNcToDelete. getUpdatedList drops
 * items with a blank description before handing the list back.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.AttivitaNonCodificate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttivitaNonCodificateListAdapter extends ArrayAdapter<AttivitaNonCodificate> {
	
	private String mTracingNumber;
	private Context mContext;
	private int mLayout;
	public List<AttivitaNonCodificate> attivitaNonCodificateList;
	/**
	 * Ids of deleted rows that had an _id; rows never saved leave no entry here.
	 */
	private List<String> mAttivitaNcToDelete = new ArrayList<String>();
	
	public AttivitaNonCodificateListAdapter(Context context, int resource, List<AttivitaNonCodificate> attivitaNonCodificateList, String tracingNumber) {
		super(context, resource, attivitaNonCodificateList);
		this.attivitaNonCodificateList = attivitaNonCodificateList;
		this.mContext = context;
		this.mLayout = resource;
		this.mTracingNumber = tracingNumber;
	}
	
	public void updateList(List<AttivitaNonCodificate> attivitaNonCodificateList){
		this.attivitaNonCodificateList = attivitaNonCodificateList;
		
		notifyDataSetChanged();	
	}

	@Override
	public int getCount() {
		return attivitaNonCodificateList.size();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final AttivitaNonCodificate attNc = attivitaNonCodificateList.get(position);
		
		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (convertView == null) {
			convertView = inflater.inflate(mLayout, parent, false);
			
			holder = new ViewHolder();
			holder.attivitaDescription = (EditText) convertView.findViewById(R.id.attivita_nc_text);
			holder.quantita = (EditText) convertView.findViewById(R.id.attivita_nc_qta_txt);
			holder.deleteButton = (Button) convertView.findViewById(R.id.attivita_nc_btn_delete);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.attivitaDescription.setText(attNc.DescrizioneAttivita);
		/* quantita */		 
		holder.quantita.setText(attNc.Quantita);
		
		/* Handle click event on icon */
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Reads the item at click time using the position bound to this row, before
				// removing it.
				final AttivitaNonCodificate tmpAtt = attivitaNonCodificateList.get(position);
				if(tmpAtt._id != null){
					mAttivitaNcToDelete.add(tmpAtt._id);
				}
				attivitaNonCodificateList.remove(position);
				notifyDataSetChanged();
				
			}
		});
		
		// The focus listeners capture this holder and item, so leaving either field copies both
		// fields' current text into that same item.
		final ViewHolder finalHolder = holder;
		holder.attivitaDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean isFocused) {
            	if(!isFocused){
            		updateElement(position, attNc, finalHolder);
            	}
			}
		});
		
		holder.quantita.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean isFocused) {
            	if(!isFocused){
            		updateElement(position, attNc, finalHolder);
            	}
			}
		});

		return convertView;
	}
	
	public void updateElement(int position, AttivitaNonCodificate attNc, ViewHolder holder){
		attNc.DescrizioneAttivita = holder.attivitaDescription.getText().toString();
		attNc.Quantita = holder.quantita.getText().toString();
		// Skipped when the row is no longer in the list, so a focus loss after its row was deleted
		// writes nothing back.
		int index = attivitaNonCodificateList.indexOf(attNc);
		if(index >= 0)
			attivitaNonCodificateList.set(index, attNc);
		
	}
	
	public List<AttivitaNonCodificate> getUpdatedList(){
		/* remove element with no data */
		Iterator<AttivitaNonCodificate> iter = attivitaNonCodificateList.iterator();
		while(iter.hasNext()){
			AttivitaNonCodificate att = iter.next();
			
			// Only the description decides: "  " trims to empty and the item is dropped whatever
			// its quantity; the list is pruned in place and the same list returned.
			if(att.DescrizioneAttivita == null || att.DescrizioneAttivita.trim().length() == 0){
				iter.remove();
			}
		}
		return attivitaNonCodificateList;
	}
	
	public List<String> getAttivitaNcToDeleteList(){
		// Returns the live list, so resetAttivitaNcToDelete also empties what a caller holds.
		return mAttivitaNcToDelete;
	}
	
	public void resetAttivitaNcToDelete(){
		mAttivitaNcToDelete.clear();
	}

	private class ViewHolder {
		EditText attivitaDescription;
		EditText quantita;
		Button deleteButton;
	}
}
