/*
 * Renders each InformativaCliente in a list row from dialog_informativa_clienti_row_layout,
 * filling four TextViews cached in a ViewHolder on the recycled view. The tax code is shown in
 * upper case, the birth date goes through the DMY formatter from DateUtils, and the signing date
 * is shown with day, month, year and time. A failure while formatting the birth date is caught and
 * shown as a fixed message in place of the date, so one bad record does not stop the list from
 * drawing.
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
import com.ixrebex.vaillantagenda.models.InformativaCliente;
import com.ixrebex.vaillantagenda.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class InformativeClientiAdapter extends ArrayAdapter<InformativaCliente> {

	Context mContext;
	/**
	 * The list passed to the constructor; getView reads rows from it by position.
	 */
	List<InformativaCliente> mInfoList;
	
	public InformativeClientiAdapter(Context context, int resource,
			List<InformativaCliente> infoList) {
		super(context, resource, infoList);
		
		mContext = context;
		mInfoList = infoList;
	}
	
	/**
	 * Holds the four row TextViews so a recycled view skips the findViewById lookups.
	 */
	static class ViewHolder {
        TextView nomeCognome;
        TextView codiceFiscale;
        TextView dataDiNascita;
        TextView dataFirma;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Read by position before the view is prepared; a position beyond mInfoList throws here.
        InformativaCliente infoCliente = mInfoList.get(position);

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_informativa_clienti_row_layout, parent, false);

            holder = new ViewHolder();

            holder.codiceFiscale = (TextView) convertView
                    .findViewById(R.id.dialog_informativeclienti_codice_fiscale);
            holder.nomeCognome = (TextView) convertView
                    .findViewById(R.id.dialog_informativeclienti_nome_cognome);
            holder.dataDiNascita = (TextView) convertView
                    .findViewById(R.id.dialog_informativeclienti_data_nascita);
            holder.dataFirma = (TextView) convertView
                    .findViewById(R.id.dialog_informativeclienti_data_firma);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // toUpperCase uses the default locale of the device.
        holder.codiceFiscale.setText(infoCliente.codiceFiscale.toUpperCase());
        
        // Any exception from the formatter or a missing birth date lands in the catch, which logs
        // the stack trace and shows the fallback message.
        try {
        	holder.dataDiNascita.setText(DateUtils.getSdf(DateUtils.Format.DMY).format(infoCliente.dataNascita));
		} catch (Exception e) {
			e.printStackTrace();
			holder.dataDiNascita.setText("Data non riconosciuta");
		}
        
        // Pattern gives day/month/year, a dash, then 24-hour hours and minutes, with Italian
        // locale rules; this call sits outside the try, so a failure here is not caught.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.ITALIAN);
        holder.dataFirma.setText(sdf.format(infoCliente.dataFirma));

        // The signer's name (titolareFirma) fills the field named nomeCognome.
        holder.nomeCognome.setText(infoCliente.titolareFirma);

        return convertView;
    }
	
}
