/*
 * Lists installer search results, taking count, items and rows from its own mInstList rather than
 * from the ArrayAdapter storage, so updateList can swap in a new list; the caller still has to
 * notify the adapter afterwards. Each row uses a view holder and looks up its comune description
 * by id.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.ComuniCap;
import com.ixrebex.vaillantagenda.models.interfaces.SearchUsersInterface.SearchDataInstallatoreResult;

import java.util.List;

/**
 * Installer search results, one row each with code, company name and comune.
 */
public class SearchInstallatoreListAdapter extends ArrayAdapter<SearchDataInstallatoreResult> {

	private Context mContext;
	private int mLayout;
	private List<SearchDataInstallatoreResult> mInstList;

	public SearchInstallatoreListAdapter(Context context, int resource, List<SearchDataInstallatoreResult> instList) {
		super(context, resource, instList);
		this.mContext = context;
		this.mLayout = resource;
		this.mInstList = instList;
	}

	/**
	 * Only this adapter's reference changes; the base class keeps the constructor's list, so its
	 * add, remove and filter methods still act on the old one.
	 */
	public void updateList(List<SearchDataInstallatoreResult> instList) {
		this.mInstList = instList;
	}

	/**
	 * Overridden so the row count follows mInstList after updateList.
	 */
	@Override
	public int getCount() {
		return mInstList.size();
	}

	@Override
	public SearchDataInstallatoreResult getItem(int position) {
		return mInstList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchDataInstallatoreResult inst = mInstList.get(position);
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mLayout, parent, false);
			holder = new ViewHolder();
			holder.codice = (TextView) convertView.findViewById(R.id.activity_search_listrow_codice_cliente);
			holder.ragioneSociale = (TextView) convertView.findViewById(R.id.activity_search_listrow_ragione_sociale);
			holder.comune = (TextView) convertView.findViewById(R.id.activity_search_listrow_comune);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.codice.setText(inst.codiceInstallatore);
		holder.ragioneSociale.setText(inst.ragioneSociale);
		// An id with no matching comune leaves the field blank.
		ComuniCap comune = ComuniCap.getComuneById(mContext, inst.idComune);
		holder.comune.setText(comune != null ? comune.description : "");

		return convertView;
	}

	static class ViewHolder {
		TextView codice;
		TextView ragioneSociale;
		TextView comune;
	}
}
