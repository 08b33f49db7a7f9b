/*
 * Draws the rows of a list of OperationDialog items from operation_dialog_row, showing serial
 * number, model, product family, brand and tracing number. getView recycles rows through a
 * ViewHolder in the tag and rebinds every field from the list given to the constructor. A missing
 * serial number is replaced by a string resource, and a closed icon is shown only for items marked
 * closed.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.OperationDialog;
import com.ixrebex.vaillantagenda.R;

import java.util.List;

public class OperationDialogAdapter extends ArrayAdapter<OperationDialog> {

	Context ctx;
	/**
	 * The list passed to the constructor; getView reads items from it by position.
	 */
	List<OperationDialog> obj;

	public OperationDialogAdapter(Context context, int resource, List<OperationDialog> objects) {
		super(context, resource, objects);
		
		ctx = context;
		obj = objects;
	}

	/**
	 * Caches the six child views of a row so recycled rows skip the lookups.
	 */
	private class ViewHolder {
		TextView matricola;
		TextView modello;
		TextView famigliaProdotto;
		TextView marchio;
		TextView tracingNumber;
		ImageView closed;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder vHolder;
		
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		OperationDialog item = obj.get(position);

		if (v == null) {
			// Inflated with a null parent, so the row's layout parameters come from the list when
			// it is added.
			v = inflater.inflate(R.layout.operation_dialog_row, null);
			View thisView = v;

			vHolder = new ViewHolder();
			
			vHolder.matricola = (TextView)thisView.findViewById(R.id.operation_dialog_matricola);
			vHolder.modello = (TextView)thisView.findViewById(R.id.operation_dialog_modello);
			vHolder.famigliaProdotto = (TextView)thisView.findViewById(R.id.operation_dialog_famigliaprodotto);
			vHolder.marchio = (TextView)thisView.findViewById(R.id.operation_dialog_marchio);
			vHolder.tracingNumber = (TextView)thisView.findViewById(R.id.operation_dialog_tracingnumber);
			vHolder.closed = (ImageView)thisView.findViewById(R.id.operation_dialog_closed_icon);
			
			thisView.setTag(vHolder);
		}
		else {
			vHolder = (ViewHolder)v.getTag();
		}
		
		// An empty matricola shows the no_matricola string rather than a blank field.
		if(item.matricola.length() > 0) vHolder.matricola.setText(item.matricola);
		else vHolder.matricola.setText(R.string.no_matricola);
		
		vHolder.famigliaProdotto.setText(item.famigliaProdotto);
		vHolder.modello.setText(item.modello);
		vHolder.marchio.setText(item.marchio);
		vHolder.tracingNumber.setText(item.tracingNumber);
		
		// closed is a Boolean; the null check means an unset flag is treated as not closed.
		// INVISIBLE keeps the icon's space, so row layout does not shift between open and closed
		// items.
		if((item.closed != null) && item.closed) vHolder.closed.setVisibility(ImageView.VISIBLE);
		else vHolder.closed.setVisibility(ImageView.INVISIBLE);
		
		return v;
	}

}
