/*
 * Feeds an expandable list: each group is a customer row with code, company name and comune, and
 * each child is one of that customer's products with serial, model, brand and first-ignition date.
 * Groups and children are read by position from mCustList on every call, so that list must not
 * change between a count and the views drawn from it. updateList swaps the list without notifying,
 * so the caller must trigger the refresh. The comune name is fetched by id through ComuniCap each
 * time a group row is bound.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.AttivitaCliente;
import com.ixrebex.vaillantagenda.models.ComuniCap;
import com.ixrebex.vaillantagenda.models.interfaces.SearchUsersInterface.SearchDataCustomerWithProd;
import com.ixrebex.vaillantagenda.util.DateUtils;

import java.util.List;

/**
 * Customer search results as groups, each with its products (attClienteList) as children.
 */
public class SearchCustomerListAdapter extends BaseExpandableListAdapter {

    Context mContext;
    List<SearchDataCustomerWithProd> mCustList;

    public SearchCustomerListAdapter(Context context, List<SearchDataCustomerWithProd> objects) {
        this.mContext = context;
        this.mCustList = objects;
    }

    /**
     * Only the reference changes; the caller must call notifyDataSetChanged afterwards, or the
     * shown groups stay out of step with the new list.
     */
    public void updateList(List<SearchDataCustomerWithProd> objects) {
        this.mCustList = objects;
    }

    @Override
    public int getGroupCount() {
        return mCustList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null product list counts as no children, so that customer shows with no product rows.
        List<AttivitaCliente> prodList = mCustList.get(groupPosition).attClienteList;
        return prodList == null ? 0 : prodList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mCustList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Has no null guard; it is only asked for positions below getChildrenCount, which is 0
        // when the list is null.
        return mCustList.get(groupPosition).attClienteList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so the list does not use them to
        // track items across changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        SearchDataCustomerWithProd cust = mCustList.get(groupPosition);
        ViewHolderGroup holder;

        // The three TextViews are found once when a row is inflated and kept in its tag, so
        // recycled rows skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.activity_search_resultlist_row, parent, false);
            holder = new ViewHolderGroup();
            holder.codice = (TextView) convertView.findViewById(R.id.activity_search_listrow_codice_cliente);
            holder.ragioneSociale = (TextView) convertView.findViewById(R.id.activity_search_listrow_ragione_sociale);
            holder.comune = (TextView) convertView.findViewById(R.id.activity_search_listrow_comune);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderGroup) convertView.getTag();
        }

        holder.codice.setText(cust.codiceCliente);
        holder.ragioneSociale.setText(cust.ragioneSociale);
        // Looked up on every bind; an id with no match shows a blank comune.
        ComuniCap comune = ComuniCap.getComuneById(mContext, cust.idComune);
        holder.comune.setText(comune != null ? comune.description : "");

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        AttivitaCliente prod = mCustList.get(groupPosition).attClienteList.get(childPosition);
        ViewHolderChild holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.activity_search_cust_prod_row, parent, false);
            holder = new ViewHolderChild();
            holder.matricola = (TextView) convertView.findViewById(R.id.activity_search_exprow_matricola);
            holder.codProdotto = (TextView) convertView.findViewById(R.id.activity_search_exprow_cod_prodotto);
            holder.marchio = (TextView) convertView.findViewById(R.id.activity_search_exprow_desc_marchio);
            holder.dataAccensione = (TextView) convertView.findViewById(R.id.activity_search_exprow_data_accensione);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderChild) convertView.getTag();
        }

        holder.matricola.setText(prod.Prodotto_Matricola);
        // The model description is preferred; when it is null the raw model code is shown.
        holder.codProdotto.setText(prod.Prodotto_Modello_Desc != null ? prod.Prodotto_Modello_Desc : prod.Prodotto_Modello);
        holder.marchio.setText(prod.Prodotto_Marchio_Desc);
        // Formatted with the DMY pattern from DateUtils; a null date shows blank.
        holder.dataAccensione.setText(prod.Prodotto_DataPrimaAccensione != null
                ? DateUtils.getSdf(DateUtils.Format.DMY).format(prod.Prodotto_DataPrimaAccensione) : "");

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list deliver clicks on product rows.
        return true;
    }

    private static class ViewHolderGroup {
        TextView codice, ragioneSociale, comune;
    }

    private static class ViewHolderChild {
        TextView matricola, codProdotto, marchio, dataAccensione;
    }
}
