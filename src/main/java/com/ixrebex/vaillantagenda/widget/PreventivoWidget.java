/*
 * A LinearLayout that shows an editable list of Preventivo entries, with one inflated row per
 * entry, and rebuilds every row from the list through createView whenever the list changes.
 * Callers set it up with chained setters (list, tracing number, row cap) and then call createView.
 * addNewPreventivoRow appends a blank entry tagged with the tracing number and redraws. Picking an
 * autocomplete suggestion or tapping delete changes the backing data and also redraws.
 * savePreFatture validates the on-screen rows, copies their text back into the list by index,
 * saves each entry and reloads the list from the database for the tracing number.
 */
package com.ixrebex.vaillantagenda.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.PreventivoCursorAdapter;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.SpareAndVoci;
import com.ixrebex.vaillantagenda.models.VoceDiCosto.TipoImporto;

import java.util.ArrayList;
import java.util.List;

public class PreventivoWidget extends LinearLayout
{
    /**
     * Written into Attivita_ID of each row added here, and used as the key when the saved rows are
     * reloaded.
     */
    private String mTracingNumber;
    private Context mContext;
    /**
     * Backing list, null until a list is set or a row is added. Child view i always shows entry i
     * because createView rebuilds in list order, and validatePreventivoRows depends on that match.
     */
    private List<Preventivo> mPrevList;
    /**
     * Row cap for addNewPreventivoRow, 10 unless changed.
     */
    private int mMaxRow = 10;

    public PreventivoWidget(Context context)
    {
        super(context);
        mContext = context;
    }

    public PreventivoWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public PreventivoWidget setPreventivoList(List<Preventivo> prevList)
    {
        mPrevList = prevList;
        return this;
    }

    public PreventivoWidget setTracingNumber(String tracingNumber)
    {
        mTracingNumber = tracingNumber;
        return this;
    }

    /**
     * Returns false and changes nothing when the cap is reached. Otherwise it creates the list if
     * needed, appends an entry whose only set field is Attivita_ID, and redraws. Example: with the
     * default cap and 9 entries, the call adds a tenth and returns true; the next call returns
     * false.
     */
    public boolean addNewPreventivoRow()
    {
        boolean res = false;
        if (!isMaxPreventivoRowsReached())
        {
            Preventivo prev = new Preventivo();
            prev.Attivita_ID = mTracingNumber;
            if (mPrevList == null)
            {
                mPrevList = new ArrayList<Preventivo>();
            }
            mPrevList.add(prev);
            createView();
            res = true;
        }

        return res;
    }

    /**
     * Checked only on later additions, so lowering it below the current size removes no rows.
     */
    public PreventivoWidget setMaxPreventivoRow(int maxRow)
    {
        mMaxRow = maxRow;
        return this;
    }

    private boolean isMaxPreventivoRowsReached()
    {
        // True once the list holds mMaxRow or more entries. A null list never counts as
        // full.
        return mPrevList != null && mPrevList.size() >= mMaxRow;
    }

    public List<Preventivo> getPreventivoList()
    {
        return mPrevList;
    }

    /**
     * Discards every child and inflates a fresh row per entry, so text typed but not yet copied
     * back by validation is lost on each redraw. A null or empty list leaves the widget empty.
     */
    public PreventivoWidget createView()
    {
        removeAllViews();
        if (mPrevList != null && mPrevList.size() != 0)
        {
            for (int i = 0; i < mPrevList.size(); i++)
            {
                Preventivo prev = mPrevList.get(i);
                // Index captured per row for the delete listener. It stays correct only because
                // every deletion redraws and captures the indexes again.
                final int position = i;
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View prevRow = inflater.inflate(R.layout.prefattura_row, this, false);
                AutoCompleteTextView desc = (AutoCompleteTextView) prevRow.findViewById(R.id.prefattura_desc);
                TextView codice = (TextView) prevRow.findViewById(R.id.prefattura_codice);
                TextView quantitaMin = (TextView) prevRow.findViewById(R.id.prefattura_unita_minima);
                TextView prezzo = (TextView) prevRow.findViewById(R.id.prefattura_prezzo);
                TextView id = (TextView) prevRow.findViewById(R.id.prefattura_id);
                EditText quantita = (EditText) prevRow.findViewById(R.id.prefattura_quantita);
                EditText iva = (EditText) prevRow.findViewById(R.id.prefattura_iva);
                ImageView delete = (ImageView) prevRow.findViewById(R.id.prefattura_delete);
                codice.setText(prev.Codice);
                desc.setText(prev.Descrizione);
                id.setText(prev._id);
                // Display defaults for missing values: IVA shows 22, price stays blank, and
                // minimum quantity shows 1. Quantity falls back to the minimum quantity, then to
                // 1. Example: Quantita null and QuantitaMin 5 shows 5.
                if (prev.Iva != null)
                {
                    iva.setText(Float.toString(prev.Iva));
                }
                else
                {
                    iva.setText("22");
                }
                if (prev.PrezzoUnitario != null)
                {
                    prezzo.setText(Float.toString(prev.PrezzoUnitario));
                }
                else
                {
                    prezzo.setText("");
                }
                if (prev.QuantitaMin != null)
                {
                    quantitaMin.setText(Integer.toString(prev.QuantitaMin));
                }
                else
                {
                    quantitaMin.setText("1");
                }
                if (prev.Quantita != null)
                {
                    quantita.setText(Integer.toString(prev.Quantita));
                }
                else if (prev.QuantitaMin != null)
                {
                    quantita.setText(Integer.toString(prev.QuantitaMin));
                }
                else
                {
                    quantita.setText("1");
                }
                // Quantity fields are editable only when TipoImporto is null or Q; any other type
                // locks both.
                if (prev.TipoImporto != null && !prev.TipoImporto.equals(TipoImporto.Q))
                {
                    quantitaMin.setEnabled(false);
                    quantita.setEnabled(false);
                }
                else
                {
                    quantita.setEnabled(true);
                    quantitaMin.setEnabled(true);
                }
                // Suggestions appear after three typed characters. The adapter starts with a null
                // cursor.
                desc.setThreshold(3);
                desc.setAdapter(new PreventivoCursorAdapter(mContext,
                                                            R.layout.detail_autocomplete_comunicap,
                                                            null,
                                                            new String[] { "Descrizione" },
                                                            new int[] { R.id.description },
                                                            0));
                desc.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> av, View view, int i, long l)
                    {
                        // A chosen suggestion arrives as a Cursor positioned on its row. tbl_ID
                        // must name a CodiceTipo constant, because valueOf accepts nothing else.
                        Object o = av.getAdapter().getItem(i);
                        if (o instanceof Cursor)
                        {
                            Cursor c = (Cursor) o;
                            String typeTable = c.getString(c.getColumnIndex("tbl_ID"));
                            SpareAndVoci.CodiceTipo tf = SpareAndVoci.CodiceTipo.valueOf(typeTable);
                            prev.CodiceTipo = tf.name();
                            prev.Codice = c.getString(c.getColumnIndex("Codice"));
                            prev.Descrizione = c.getString(c.getColumnIndex("Descrizione"));
                            prev.PrezzoUnitario = c.getFloat(c.getColumnIndex("Prezzo"));

                            // Only VC rows supply a minimum unit and TipoImporto. Other types keep
                            // the entry's previous values for those fields.
                            switch (tf)
                            {
                            case VC:
                                prev.QuantitaMin = c.getInt(c.getColumnIndex("UnitaMinima"));
                                String tipoImporto = c.getString(c.getColumnIndex("TipoImporto"));
                                prev.TipoImporto = tipoImporto != null ? TipoImporto.valueOf(tipoImporto) : null;
                                break;
                            default:
                                break;
                            }

                            // Redrawing after the entry is updated makes the row show the new
                            // values and the quantity lock that matches the new TipoImporto.
                            c.close();
                            createView();
                        }
                    }
                });
                delete.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // If the entry already has a database id, it is also deleted from storage;
                        // a never-saved entry is only dropped from the list.
                        mPrevList.remove(position);
                        if (prev._id != null)
                        {
                            Preventivo.deletePreFatturaForId(mContext, prev._id);
                        }
                        createView();
                    }
                });
                addView(prevRow);
            }
        }

        return this;
    }

    /**
     * Walks entry i together with child i and stops at the first invalid row, showing an alert and
     * returning false. Rows before it have already been copied back into their entries. Quantity,
     * minimum quantity, price and IVA must parse as numbers. Multiple check example: qta 6 with
     * qtaMin 3 leaves remainder 0 and passes; qta 5 triggers the alert.
     */
    private boolean validatePreventivoRows()
    {
        boolean res = true;
        for (int i = 0; i < mPrevList.size(); i++)
        {
            View row = getChildAt(i);
            String qtaMin = ((TextView) row.findViewById(R.id.prefattura_unita_minima)).getText().toString();
            String qta = ((EditText) row.findViewById(R.id.prefattura_quantita)).getText().toString();
            String codice = ((TextView) row.findViewById(R.id.prefattura_codice)).getText().toString();
            String desc = ((EditText) row.findViewById(R.id.prefattura_desc)).getText().toString();
            String prezzoUnitario = ((EditText) row.findViewById(R.id.prefattura_prezzo)).getText().toString();
            String iva = ((EditText) row.findViewById(R.id.prefattura_iva)).getText().toString();
            String id = ((TextView) row.findViewById(R.id.prefattura_id)).getText().toString();
            if (qta.isEmpty())
            {
                alert("la quantit\u00e0 non pu\u00f2 essere lasciata vuota");
                return false;
            }
            else if (prezzoUnitario.isEmpty())
            {
                alert("il prezzo non pu\u00f2 essere lasciato vuoto");
                return false;
            }
            else if (iva.isEmpty())
            {
                alert("l'iva non pu\u00f2 essere lasciata vuota");
                return false;
            }
            else if (Integer.valueOf(qta) % Integer.valueOf(qtaMin) != 0)
            {
                alert("qta deve essere multiplo di qtaMin");
                return false;
            }
            // Copies the row's text into the entry only after the row passes, so an entry is never
            // half-updated from an invalid row.
            Preventivo prev = mPrevList.get(i);
            prev._id = id;
            prev.Codice = codice;
            prev.Descrizione = desc;
            prev.Iva = Float.valueOf(iva);
            prev.PrezzoUnitario = Float.valueOf(prezzoUnitario);
            prev.QuantitaMin = Integer.valueOf(qtaMin);
            prev.Quantita = Integer.valueOf(qta);
        }

        return res;
    }

    /**
     * Modal message with a single OK button that only dismisses the dialog.
     */
    public void alert(String msg)
    {
        new AlertDialog.Builder(mContext).setMessage(msg).setNeutralButton(R.string.OK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di, int i)
            {
                di.dismiss();
            }
        }).show();
    }

    /**
     * Nothing is saved unless every row validates. With showToast set and an empty list, it alerts
     * instead of saving. Otherwise each entry is saved in order and the list is reloaded.
     */
    private void savePreFatture(boolean showToast)
    {
        if (validatePreventivoRows())
        {
            if (showToast && mPrevList.size() == 0)
            {
                alert("Non ci sono voci del preventivo da salvare");
            }
            else
            {
                for (Preventivo prev : mPrevList)
                {
                    prev.saveToDB(mContext);
                }
                // Replaces the list reference with the reloaded rows, so a list obtained earlier
                // through getPreventivoList no longer follows the widget. The rows on screen are
                // not rebuilt here.
                mPrevList = Preventivo.getPrefatturaRigheForTN(mContext, mTracingNumber);
                if (showToast)
                {
                    Toast.makeText(mContext, "Voci preventivo salvate", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
