/*
 * Binds a list of performed activities to rows with an autocomplete for the activity code, a
 * nested list of spare parts, and buttons to add a part or delete the row. getView reuses rows
 * through ViewHolder, fills the text, builds a new spare-part adapter and attaches listeners tied
 * to the row's position. Each row's AttivitaAdapter searches the operation types content provider
 * by code or name prefix, and picking a suggestion writes the code and name back into the list
 * item. MotivoAdapter and RicambioAdapter run similar substring searches over replacement reasons
 * and spare parts.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaRicambi;
import com.ixrebex.vaillantagenda.models.OperationTypes;
import com.ixrebex.vaillantagenda.models.ReplaceReasons;
import com.ixrebex.vaillantagenda.models.SpareParts;
import com.ixrebex.vaillantagenda.widget.NestedListView;

import java.util.List;

public class AttivitaEseguiteListAdapter extends ArrayAdapter<AttivitaEseguite> {
	
	private Context mContext;
	private int mLayout;
	/**
	 * getCount and getView index this field; updateList swaps it without notifying, so callers
	 * must call notifyDataSetChanged themselves.
	 */
	public List<AttivitaEseguite> attivitaEseguiteList;
	/**
	 * Spare-part adapter made by the latest getView call; addRicambio notifies this one.
	 */
	private RicambioAttivitaEseguiteListAdapter mRicambioAttivitaListAdapter;
	
	public AttivitaEseguiteListAdapter(Context context, int resource, List<AttivitaEseguite> attivitaEseguiteList) {
		super(context, resource, attivitaEseguiteList);
		this.attivitaEseguiteList = attivitaEseguiteList;
		this.mContext = context;
		this.mLayout = resource;
	}
	
	public void updateList(List<AttivitaEseguite> attivitaEseguiteList){
		this.attivitaEseguiteList = attivitaEseguiteList;
	}
	
	@Override
	public int getCount() {
		return attivitaEseguiteList.size();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final AttivitaEseguite aEse = attivitaEseguiteList.get(position);
		
		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (convertView == null) {
			convertView = inflater.inflate(mLayout, parent, false);
			
			holder = new ViewHolder();
			holder.attivitaDescription = (AutoCompleteTextView) convertView.findViewById(R.id.attivita_eseguite_text_autotxt);
			holder.addRicambiBtn = (Button) convertView.findViewById(R.id.attivita_eseguite_ricambio_new_btn);
			holder.ricambiListView = (NestedListView) convertView.findViewById(R.id.attivita_eseguite_ricambi_list);
			holder.deleteAttivita = (Button) convertView.findViewById(R.id.attivita_eseguite_delete_btn);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set holder data
		String descrizioneAttivita = aEse.CodiceAttivita;
		// A row with no code shows empty; otherwise it shows "code - description", the same text
		// convertToString produces when a suggestion is picked.
		if (descrizioneAttivita == null) {
			holder.attivitaDescription.setText("");
		} else {
			holder.attivitaDescription.setText(descrizioneAttivita + " - " + aEse.DescrizioneAttivita);
		}
		
		// Builds a fresh nested adapter over this item's ricambiList on every bind.
		updateRicambi(holder, position);
		
		// Listeners are reset on each bind so a recycled row acts on the position it now shows.
		holder.addRicambiBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				addRicambio(position);
			}
		});
		
		holder.deleteAttivita.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				deleteAttivita(position);
			}
		});
		
		// Autocompletion
		String[] from = { "_id", "Name" };
		int[] to = { R.id.code, R.id.description };

		// changeCursor(null) closes the previous adapter's cursor before it is replaced; the new
		// adapter starts with no cursor and gets one from filtering as the user types.
		if (holder.attivitaDescription.getAdapter() instanceof AttivitaAdapter) {
			((AttivitaAdapter) holder.attivitaDescription.getAdapter()).changeCursor(null);
		}
		holder.attivitaDescription.setAdapter(new AttivitaAdapter(mContext,
				R.layout.detail_autocomplete, null, from, to, position, holder));

		return convertView;
	}
	
	/**
	 * Removing shifts later items down; the refresh rebinds rows so their click listeners pick up
	 * the new positions.
	 */
	public void deleteAttivita(int position){
		attivitaEseguiteList.remove(position);
		notifyDataSetChanged();
	}
	
	private void updateRicambi(ViewHolder holder, int position){
		NestedListView ricambiListView = holder.ricambiListView;
		mRicambioAttivitaListAdapter = new RicambioAttivitaEseguiteListAdapter(mContext, R.layout.attivita_eseguita_ricambio_row, attivitaEseguiteList.get(position).ricambiList);
		ricambiListView.setAdapter(mRicambioAttivitaListAdapter);
	}
	
	public void addRicambio(int position){		
		AttivitaRicambi ricambioAttivita = new AttivitaRicambi();
		// An item not yet saved has no _id, so the new part's AttivitaEseguita_ID keeps its
		// default.
		if(attivitaEseguiteList.get(position)._id != null){
			ricambioAttivita.AttivitaEseguita_ID = attivitaEseguiteList.get(position)._id.intValue();
		}		
		attivitaEseguiteList.get(position).ricambiList.add(ricambioAttivita);
		
		// One notification redraws the nested list, the other rebinds the outer rows.
		mRicambioAttivitaListAdapter.notifyDataSetChanged();
		notifyDataSetChanged();
	}

	private class AttivitaAdapter extends SimpleCursorAdapter {
		private int position;
		ViewHolder holder;

		public AttivitaAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int position, ViewHolder holder) {
			super(context, layout, c, from, to, 0);
			this.position = position;
			this.holder = holder;
		}

		/**
		 * Besides giving the chosen suggestion's text, writes column 0 (_id, the code) and column
		 * 1 (Name) into the item at this adapter's position, which is how a pick updates the
		 * model.
		 */
		@Override
		public CharSequence convertToString(Cursor cursor) {
			
			attivitaEseguiteList.get(position).CodiceAttivita = cursor.getString(0);
			attivitaEseguiteList.get(position).DescrizioneAttivita = cursor.getString(1);

			return cursor.getString(0) + " - " + cursor.getString(1);

		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

			Cursor cursor;

			if (getFilterQueryProvider() != null) {

				cursor = getFilterQueryProvider().runQuery(constraint);

			} else {

				StringBuilder buffer = null;
				String[] args = null;

				// Typing "ca" gives UPPER(_id) GLOB 'CA*' OR UPPER(Name) GLOB 'CA*', a
				// case-insensitive prefix match on code or name; a null constraint queries all
				// rows sorted by name.
				if (constraint != null) {

					buffer = new StringBuilder();
					buffer.append("UPPER(");
					buffer.append("_id");
					buffer.append(") GLOB ? OR ");
					buffer.append("UPPER(");
					buffer.append("Name");
					buffer.append(") GLOB ?");
					args = new String[] { constraint.toString().toUpperCase()
							+ "*", constraint.toString().toUpperCase() + "*" };

				}
				cursor = mContext.getContentResolver().query(
						OperationTypes.OperationTypesContract.CONTENT_URI,
						new String[] { "_id", "Name" },
						buffer == null ? null : buffer.toString(), args,
						"Name ASC");
			}

			return cursor;
		}
	}

	private class ViewHolder {
		AutoCompleteTextView attivitaDescription;
		Button addRicambiBtn;
		NestedListView ricambiListView;
		Button deleteAttivita;
	}

	/**
	 * Name-only search over replacement reasons; the suggestion text is just the name.
	 */
	private class MotivoAdapter extends SimpleCursorAdapter {

		public MotivoAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to, 0);
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			return cursor.getString(1);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

			Cursor cursor;

			if (getFilterQueryProvider() != null) {

				cursor = getFilterQueryProvider().runQuery(constraint);

			} else {

				StringBuilder buffer = null;
				String[] args = null;

				if (constraint != null) {

					buffer = new StringBuilder();
					buffer.append("UPPER(");
					buffer.append("Name");
					buffer.append(") GLOB ?");
					// Leading and trailing wildcards make this a substring match: "ca" becomes
					// "*CA*".
					args = new String[] { "*"
							+ constraint.toString().toUpperCase() + "*" };

				}
				cursor = mContext.getContentResolver().query(
						ReplaceReasons.ReplaceReasonsContract.CONTENT_URI,
						new String[] { "_id",
								"Name" },
						buffer == null ? null : buffer.toString(), args,
						"Name ASC");
			}

			return cursor;
		}

	}

	/**
	 * Substring search over spare parts by code or name, shown as "code - name".
	 */
	private class RicambioAdapter extends SimpleCursorAdapter {
		int position;

		public RicambioAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to, 0);
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			return cursor.getString(0) + " - " + cursor.getString(1);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

			Cursor cursor;

			if (getFilterQueryProvider() != null) {

				cursor = getFilterQueryProvider().runQuery(constraint);

			} else {

				StringBuilder buffer = null;
				String[] args = null;

				if (constraint != null) {

					buffer = new StringBuilder();
					buffer.append("UPPER(");
					buffer.append("_id");
					buffer.append(") GLOB ? OR ");
					buffer.append("UPPER(");
					buffer.append("Name");
					buffer.append(") GLOB ?");
					args = new String[] { "*"
							+ constraint.toString().toUpperCase() + "*",
							"*" + constraint.toString().toUpperCase() + "*" };

				}

				cursor = mContext.getContentResolver().query(
						SpareParts.SparePartsContract.CONTENT_URI,
						new String[] { "_id",
								"Name" },
						buffer == null ? null : buffer.toString(), args,
						"Name ASC");
			}

			return cursor;
		}
	}
}
