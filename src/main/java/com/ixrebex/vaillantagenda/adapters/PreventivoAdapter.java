/*
 * Shows a list of quote rows as editable lines and keeps each row's Preventivo in step with what
 * the user types or picks. getView binds one row: it reuses a ViewHolder whose position field
 * tells the watchers and listeners which list entry to change, detaches the quantity and VAT
 * watchers while filling fields, and gives the description box a fresh cursor adapter for
 * suggestions. Picking a suggestion copies its code, description, price and, for VC entries,
 * minimum quantity and amount type into the row. Clearing a filled description wipes the row, and
 * the delete icon removes it. Each of these ends with notifyDataSetChanged so the list redraws.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.SpareAndVoci;
import com.ixrebex.vaillantagenda.models.VoceDiCosto.TipoImporto;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

public class PreventivoAdapter extends ArrayAdapter<Preventivo>{
    private Context mContext;
    /**
     * getCount, getItem and getView read this field rather than the base adapter, and the row
     * handlers edit and remove entries in it directly, so replacing it through
     * notifyDataSetChanged(List) changes what the list shows.
     */
    public List<Preventivo> prefList;
    private LayoutInflater inflater;
    /**
     * Prices get two decimals and a comma separator, so 12.5 shows as 12,50.
     */
    private DecimalFormat df;
    /**
     * VAT keeps up to two decimals and drops trailing zeros in the default locale's separator, so
     * 22.0 shows as 22.
     */
    private DecimalFormat dfIVA;

    public PreventivoAdapter(Context context, int textViewResourceId,
                             List<Preventivo> objects) {
        super(context, textViewResourceId, objects);
        this.prefList = objects;
        this.mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        df = new DecimalFormat("0.00");

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(dfs);

        dfIVA = new DecimalFormat("0.##");

    }

    @Override
    public int getCount() {
        return prefList.size();
    }

    @Override
    public Preventivo getItem(int position ) {
        return prefList.get( position );
    }

    /**
     * Caches a row's views and watchers. position is rewritten on every bind and read when a
     * watcher or listener fires, so a recycled row edits the entry it currently shows.
     */
    public static class ViewHolder {
        int position;
        TextView codice;
        TextView prezzo;
        TextView quantitaMin;
        EditText quantita;
        EditText iva;
        AutoCompleteTextView desc;
        TextView id;
        ImageView delete;
        /**
         * Description watcher, made anew on each bind and only for rows that have a description;
         * quantitaWatcher and ivaWatcher are made once per inflated row and reattached on each
         * bind.
         */
        TextWatcher watcher;
        TextWatcher quantitaWatcher;
        TextWatcher ivaWatcher;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Preventivo pref = prefList.get(position);
        final ViewHolder holder;

        if ( convertView == null ) {
            convertView = inflater.inflate(R.layout.prefattura_row, parent, false);
            holder = new ViewHolder();
            holder.desc = (AutoCompleteTextView) convertView.findViewById(R.id.prefattura_desc);
            holder.codice = (TextView) convertView.findViewById(R.id.prefattura_codice);
            holder.quantitaMin = (TextView) convertView.findViewById(R.id.prefattura_unita_minima);
            holder.prezzo = (TextView) convertView.findViewById(R.id.prefattura_prezzo);
            holder.id = (TextView) convertView.findViewById(R.id.prefattura_id);
            holder.quantita = (EditText) convertView.findViewById(R.id.prefattura_quantita);
            holder.iva = (EditText) convertView.findViewById(R.id.prefattura_iva);
            holder.delete = (ImageView) convertView.findViewById(R.id.prefattura_delete);
            convertView.setTag(holder);
            // Typed quantity and VAT are written into the row's model, so a redraw shows them
            // again. A number still being typed, such as ".", leaves the model as it is.
            holder.quantitaWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // For example "12" stores 12, an empty box stores null, and text that
                        // Integer.valueOf rejects leaves the previous value in place.
                        prefList.get(holder.position).Quantita = s.length() == 0 ? null : Integer.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                    }
                }
            };
            holder.ivaWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // A comma is turned into a dot first, so "4,5" stores 4.5f.
                        prefList.get(holder.position).Iva = s.length() == 0 ? null : Float.valueOf(s.toString().replace(",", "."));
                    } catch (NumberFormatException e) {
                    }
                }
            };
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set before any text is filled, so every watcher and listener targets the entry now being
        // shown.
        holder.position = position;
        holder.codice.setText(pref.Codice);
        // Removing the previous watcher keeps one description watcher per view; without it each
        // rebind would stack another on the same box.
        if(holder.watcher!=null){
            holder.desc.removeTextChangedListener(holder.watcher);
            holder.watcher = null;
        }
        holder.desc.setText(pref.Descrizione);
        // Rows without a description get no watcher, so the clearing logic only runs for rows a
        // suggestion has filled.
        if(pref.Descrizione!=null){
            holder.watcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    Preventivo prev = prefList.get(holder.position);
                    // Emptying the box of a filled row sets all its fields to null; the redraw
                    // then shows the display defaults of VAT 22, price 0 and quantity 1, and
                    // attaches no description watcher.
                    if (s.length() == 0 && prev.Descrizione != null) {
                        prev.Codice=null;
                        prev.Iva=null;
                        prev.PrezzoUnitario=null;
                        prev.QuantitaMin=null;
                        prev.Quantita=null;
                        prev.Descrizione=null;
                        prev.TipoImporto=null;
                        prev.CodiceTipo=null;
                        notifyDataSetChanged(prefList);
                    }

                }
            };
            holder.desc.addTextChangedListener(holder.watcher);
        }
        holder.id.setText(pref._id);
        // The defaults below only fill the display. The model fields stay null until the user
        // picks a suggestion or types a value.
        holder.iva.removeTextChangedListener(holder.ivaWatcher);
        holder.quantita.removeTextChangedListener(holder.quantitaWatcher);
        if(pref.Iva!=null){
            holder.iva.setText(dfIVA.format(pref.Iva));
        }else {
            holder.iva.setText("22");
        }

        if(pref.PrezzoUnitario!=null){
            holder.prezzo.setText(df.format(pref.PrezzoUnitario));
        }else {
            holder.prezzo.setText("0");
        }
        if(pref.QuantitaMin!=null){
            holder.quantitaMin.setText(Integer.toString(pref.QuantitaMin));
        }else {
            holder.quantitaMin.setText("1");
        }
        // Quantity falls back to the minimum quantity, then to 1; for example QuantitaMin 5 with
        // no Quantita shows 5.
        if(pref.Quantita!=null){
            holder.quantita.setText(Integer.toString(pref.Quantita));
        } else {
            if ( pref.QuantitaMin!=null ) {
            holder.quantita.setText(Integer.toString(pref.QuantitaMin));
            } else {
                holder.quantita.setText("1");
            }
        }
        // Reattached only after filling, so the setText calls above never write display values
        // back into the model.
        holder.iva.addTextChangedListener(holder.ivaWatcher);
        holder.quantita.addTextChangedListener(holder.quantitaWatcher);

        // Quantity fields stay editable when no amount type is set or it is Q; any other type
        // locks both.
        if (pref.TipoImporto!=null && !pref.TipoImporto.equals(TipoImporto.Q) ) {

            holder.quantitaMin.setEnabled(false);
            holder.quantita.setEnabled(false);
        }else {
            holder.quantita.setEnabled(true);
            holder.quantitaMin.setEnabled(true);
        }
        // Suggestions start after four typed characters.
        holder.desc.setThreshold(4);
        // changeCursor(null) closes the old adapter's cursor before a new adapter replaces it.
        if (holder.desc.getAdapter() instanceof PreventivoCursorAdapter) {
            ((PreventivoCursorAdapter) holder.desc.getAdapter()).changeCursor(null);
        }
        // The new adapter starts without a cursor and gets one only when filtering runs its query.
        holder.desc.setAdapter(new PreventivoCursorAdapter(
                mContext,
                R.layout.detail_autocomplete_comunicap,
                null,
                new String[]{"Descrizione"},
                new int[]{R.id.description},
                0
                ));
        holder.desc.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> av, View view, int i, long l) {
                // Only cursor items are handled. The row's tbl_ID value must name a
                // SpareAndVoci.CodiceTipo constant, or valueOf throws IllegalArgumentException.
                Object o =  av.getAdapter().getItem(i);
                if(o instanceof Cursor){
                    Cursor c = (Cursor) o;
                    String typeTable = (c.getString(c.getColumnIndex("tbl_ID")));
                    SpareAndVoci.CodiceTipo tf = SpareAndVoci.CodiceTipo.valueOf(typeTable);
                    Preventivo prev = prefList.get(holder.position);
                    prev.CodiceTipo = tf.name();

                    prev.Codice = c.getString(c.getColumnIndex("Codice"));
                    prev.Descrizione = c.getString(c.getColumnIndex("Descrizione"));
                    prev.PrezzoUnitario = c.getFloat(c.getColumnIndex("Prezzo"));


                    // Only VC entries carry a minimum quantity and an amount type; for other types
                    // those fields keep whatever they held.
                    switch (tf){
                        case VC:
                            prev.QuantitaMin = c.getInt(c.getColumnIndex("UnitaMinima"));
                            String tipoImporto = c.getString(c.getColumnIndex("TipoImporto"));
                            prev.TipoImporto = tipoImporto != null ? TipoImporto.valueOf(tipoImporto) : null;
                            break;
                        default:
                            break;
                    }
                    notifyDataSetChanged(prefList);
                }
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows with an _id are also deleted from storage through Preventivo; rows without
                // one are only removed from the in-memory list.
                Preventivo pref = prefList.get(holder.position);
                if(pref._id!=null)
                    Preventivo.deletePreFatturaForId(mContext,pref._id);

                //Remove object
                prefList.remove(holder.position);
                notifyDataSetChanged(prefList);
            }
        });

        return convertView;
    }
    /**
     * Swaps the list reference used by getCount, getItem and getView, then redraws; the handlers
     * here pass prefList itself, so for them it only redraws.
     */
    public void notifyDataSetChanged(List<Preventivo> prefList) {
        this.prefList = prefList;
        notifyDataSetChanged();
    }

}
