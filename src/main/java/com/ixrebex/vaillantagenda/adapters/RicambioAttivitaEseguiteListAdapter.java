/*
 * Binds each AttivitaRicambi of a list shared with the caller to an editable row and writes edits
 * straight into that object: the quantity on each focus change, the label flag on each toggle. The
 * delete button removes the item from that same list and redraws. The part and reason fields are
 * filled from the item, but this adapter attaches no listener to them.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.AttivitaRicambi;

import java.util.List;

/**
 * Spare-part rows of one executed activity: part, quantity, label flag, reason and delete.
 */
public class RicambioAttivitaEseguiteListAdapter extends ArrayAdapter<AttivitaRicambi> {

	private Context mContext;
	private int mLayout;
	private List<AttivitaRicambi> mRicambiList;

	public RicambioAttivitaEseguiteListAdapter(Context context, int resource, List<AttivitaRicambi> ricambiList) {
		super(context, resource, ricambiList);
		this.mContext = context;
		this.mLayout = resource;
		this.mRicambiList = ricambiList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each binding installs fresh listeners that capture this position's item, replacing those
		// left by the item a recycled view showed before.
		final AttivitaRicambi ricambio = mRicambiList.get(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mLayout, parent, false);
		}
		AutoCompleteTextView ricambioTxt = (AutoCompleteTextView) convertView.findViewById(R.id.attivita_eseguite_ricambio_autotxt);
		EditText qtaTxt = (EditText) convertView.findViewById(R.id.attivita_eseguite_qta_txt);
		CheckBox etichettaChk = (CheckBox) convertView.findViewById(R.id.attivita_eseguite_etichetta_chk);
		AutoCompleteTextView motivoTxt = (AutoCompleteTextView) convertView.findViewById(R.id.attivita_eseguite_motivo_autotxt);

		ricambioTxt.setText(ricambio.CodiceRicambio != null ? ricambio.CodiceRicambio + " - " + ricambio.DescrizioneRicambio : "");
		// A null quantity shows an empty field.
		qtaTxt.setText(ricambio.Quantita != null ? ricambio.Quantita + "" : "");
		qtaTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both gaining and losing focus; empty or non-numeric text such as "" or
				// "2a" sets Quantita to null rather than throwing.
				try { ricambio.Quantita = Integer.parseInt(((EditText) v).getText().toString()); }
				catch (NumberFormatException nfe) { ricambio.Quantita = null; }
			}
		});
		// Cleared first so setChecked does not fire the old listener and copy this item's flag
		// into the recycled view's previous item.
		etichettaChk.setOnCheckedChangeListener(null);
		etichettaChk.setChecked(ricambio.Etichetta);
		etichettaChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ricambio.Etichetta = isChecked;
			}
		});
		motivoTxt.setText(ricambio.MotivoSostituzione);
		convertView.findViewById(R.id.attivita_eseguite_ricambio_btn_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the position captured at binding; notifyDataSetChanged then rebinds every
				// row, so later rows pick up their shifted positions.
				mRicambiList.remove(position);
				notifyDataSetChanged();
			}
		});

		return convertView;
	}
}
