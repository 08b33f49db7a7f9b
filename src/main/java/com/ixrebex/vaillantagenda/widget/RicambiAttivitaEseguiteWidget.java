/*
 * Shows a horizontal panel for editing the list of spare-part entries of an executed activity: a
 * header with an add button, then one row per AttivitaRicambi with part, quantity, label and
 * reason fields and a delete button. The caller hands over the list with setRicambi, then calls
 * reload or onStart to build the views. Every edit listener writes straight into the list's
 * objects, so the caller reads results back from that same list. Adding or deleting an entry
 * rebuilds every row through reloadViews, and two nested SimpleCursorAdapter subclasses look up
 * matching parts and reasons in content providers as the user types.
 */
package com.ixrebex.vaillantagenda.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.AttivitaRicambi;
import com.ixrebex.vaillantagenda.models.ReplaceReasons;
import com.ixrebex.vaillantagenda.models.SpareParts;

import java.util.ArrayList;
import java.util.List;

public class RicambiAttivitaEseguiteWidget extends LinearLayout{
  private Context mContext;
  /**
   * The list is shared with the caller and changed in place: rows are appended and removed here,
   * and the fields of its elements are overwritten by the row listeners.
   */
  public List<AttivitaRicambi> ricambiAttivitaEseguiteList;
  /**
   * Copied into each entry the add button creates. It is kept only when non-null, so an earlier
   * value survives a later setRicambi call that passes null.
   */
  public Integer idAttivitaEseguita;
  public String codiceAttivita;
  
  /**
   * Opaque light blue used for every label, so labels look the same in each row.
   */
  private static final int EDITABLE_COLOR = Color.argb(255, 123, 180, 217) ;
  /**
   * Holds every adapter created by the last rebuild, so the next rebuild can release their cursors
   * before it drops the rows.
   */
  private final List<SimpleCursorAdapter> mAdapters = new ArrayList<SimpleCursorAdapter>();
  
  /**
   * Screen density, used to turn dp sizes into pixels; at density 2.0 the 130 dp header width
   * becomes 260 px.
   */
  final float scale = getResources().getDisplayMetrics().density;
  
  public RicambiAttivitaEseguiteWidget(Context context) {    super(context);
     new LinearLayout(context);
    mContext = context; init(); }
  
  public RicambiAttivitaEseguiteWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    init();
  }
  /**
   * Only stores the values and does not rebuild the views. Call reload or onStart afterwards to
   * show them.
   */
  public  void setRicambi(List<AttivitaRicambi> ricambiAttivitaEseguiteList, Integer attivitaId, String codiceAttivita){
      this.ricambiAttivitaEseguiteList = ricambiAttivitaEseguiteList;
      if(attivitaId!=null) this.idAttivitaEseguita = attivitaId;
      this.codiceAttivita = codiceAttivita;
  }
  
  public void setCodiceAttivita(String codiceAttivita){    this.codiceAttivita = codiceAttivita;  }
  
  public void reload() {     init(); }
  /**
   * Builds the views only when the list has at least one entry. Since the constructors run before
   * any list is set, it builds nothing there, and calling reload on an empty list leaves the old
   * views in place.
   */
  private void init() {  
        if(ricambiAttivitaEseguiteList!=null && ricambiAttivitaEseguiteList.size()>0) {
            reloadViews();
    	    }
  }
  
  /**
   * Unlike reload, this also rebuilds for an empty, non-null list, which shows just the header and
   * add button.
   */
  public void onStart() {   if(ricambiAttivitaEseguiteList!=null)  reloadViews(); }
  public void onStop() {}
  
  /**
   * Throws away all child views and rebuilds the header plus one row per list entry. Every change
   * to the list's length goes through here, which keeps each row's captured index equal to its
   * entry's place in the list.
   */
  private void reloadViews() {
        // Passing null to changeCursor closes each old adapter's cursor before the adapters and
        // views are dropped.
        for (SimpleCursorAdapter a : mAdapters) a.changeCursor(null);
        mAdapters.clear();
        removeAllViews();
        setOrientation(HORIZONTAL);
        int countId = 0;
        
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setPadding(10, 0, 10, 10);
        setLayoutParams(parentParams);
        
        LinearLayout addLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams addLayoutParams = new LinearLayout.LayoutParams((int)(130*scale), LayoutParams.WRAP_CONTENT);
        addLayoutParams.setMargins(0, 20, 0, 0);
        addLayout.setPadding((int)(20*scale), (int)(1*scale), 0, 0);
        addLayout.setLayoutParams(addLayoutParams);
        TextView ricambioLbl = new TextView(mContext);
        LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        txtParams.setMargins(0, 0, 10, 0);
        ricambioLbl.setLayoutParams(txtParams);
        ricambioLbl.setTextColor(EDITABLE_COLOR);
        ricambioLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        ricambioLbl.setTypeface(null, Typeface.BOLD);
        ricambioLbl.setText(R.string.detail_lbl_ricambi);
        ImageButton addBtn = new ImageButton(mContext);
        addBtn.setBackgroundResource(R.drawable.add_icon);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
              public void onClick(View view) {
                // New entries are refused while no activity code is set. A dialog with a single
                // dismiss button is shown instead.
                if (codiceAttivita==null){
                    AlertDialog.Builder db = new AlertDialog.Builder(mContext);
                    db.setTitle("Completa attivita'");
                    db.setNeutralButton("0k", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    db.show();
                }
                else{
                    // The blank entry has no part code yet, so its row starts with an empty part
                    // field.
                    AttivitaRicambi newRiambio = new AttivitaRicambi();
                    if(idAttivitaEseguita!=null) newRiambio.AttivitaEseguita_ID = idAttivitaEseguita;
                    ricambiAttivitaEseguiteList.add(newRiambio);
                    reloadViews();
                }
            }
              
        });
        
        addLayout.addView(ricambioLbl);
        addLayout.addView(addBtn);
        
        addView(addLayout);
        
        LinearLayout ricambioListLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams ricambioListLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ricambioListLayout.setPadding((int)(20*scale), (int)(1*scale), 0, 0);
        ricambioListLayout.setLayoutParams(ricambioListLayoutParams);
        ricambioListLayout.setOrientation(VERTICAL);
        
        for (final AttivitaRicambi ricambio : ricambiAttivitaEseguiteList) {
        	LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setPadding(0, (int)(20*scale), 0, 0);
            linearLayout.setBaselineAligned(false);
            linearLayout.setGravity(Gravity.BOTTOM);
            linearLayout.setOrientation(HORIZONTAL);
            
            final AutoCompleteTextView ricambioTV = new AutoCompleteTextView(mContext);
            // index of this row in the list, used by the delete button
            final int position = countId++; 
            // countId has already been incremented, so the row views get ids 1, 2, 3 and so on,
            // while the positions start at 0.
            ricambioTV.setId(countId);
            ricambioTV.setWidth((int)(350*scale));
            ricambioTV.setGravity(Gravity.BOTTOM);
            ricambioTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Uses the same code - description form that RicambioAdapter.convertToString returns,
            // so a saved part looks like a freshly picked one.
            if (ricambio.CodiceRicambio!=null) ricambioTV.setText(ricambio.CodiceRicambio + " - " + ricambio.DescrizioneRicambio);
            // Starts without a cursor; rows are loaded only when filtering runs
            // RicambioAdapter.runQueryOnBackgroundThread.
            RicambioAdapter ricambioAdapter = new RicambioAdapter(mContext, R.layout.detail_autocomplete, null,
	                new String[] { "_id", "Name" }, 
	                new int[] { R.id.code, R.id.description } );
            mAdapters.add(ricambioAdapter);
            ricambioTV.setAdapter(ricambioAdapter);
            ricambioTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> av, View view,
                        int i, long l) {

                    // The clicked item is the adapter's cursor moved to the chosen row, and the
                    // values are read from it by the column names in the projection.
                    Cursor c = null;
                    try {
                        c = (Cursor) ricambioTV.getAdapter().getItem(i);
                        ricambio.CodiceRicambio = c.getString(c.getColumnIndex("_id"));
                        ricambio.DescrizioneRicambio = c.getString(c.getColumnIndex("Name"));
                        // Picking a part resets the label flag and sets the quantity to 1. The
                        // rebuild below then shows those values in the row.
                        ricambio.Etichetta = false;
                        ricambio.Quantita = 1;
                        
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    reloadViews();
                }

            });
            ricambioTV.addTextChangedListener(new TextWatcher(){
				@Override public void onTextChanged(CharSequence s, int start,int before, int count) {}
				@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
				// Clearing the field drops only the code and keeps the description. Because the
				// next rebuild fills the field only when a code is set, the row then comes back
				// empty.
				@Override public void afterTextChanged(Editable s) {
					if(s.length()==0){
						ricambio.CodiceRicambio = null;
					}
				}});

            linearLayout.addView(ricambioTV);
            
            TextView quantitaLbl = new TextView(mContext);
            LinearLayout.LayoutParams txtParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            txtParams1.setMargins(10, 0, 0, 0);
            quantitaLbl.setLayoutParams(txtParams1);
            quantitaLbl.setTextColor(EDITABLE_COLOR);
            quantitaLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            quantitaLbl.setTypeface(null, Typeface.BOLD);
            quantitaLbl.setText(R.string.ricambio_lbl_quatita);
            quantitaLbl.setGravity(Gravity.BOTTOM);
            
            EditText quantitaET = new EditText(mContext);
            quantitaET.setGravity(Gravity.BOTTOM);
            quantitaET.setInputType(InputType.TYPE_CLASS_NUMBER);
            quantitaET.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            quantitaET.setWidth((int)(50*scale));
            if (ricambio.Quantita!=null) quantitaET.setText(ricambio.Quantita + "");
            // On focus gain a zero or unparsable quantity is blanked so the user can type. On
            // focus loss it is shown and stored as 0. For example, text "4" stores 4 and is left
            // as it is, while empty text on losing focus becomes "0" with Quantita 0.
            quantitaET.setOnFocusChangeListener(new OnFocusChangeListener() {
                        int quantityInt;

                        public void onFocusChange(View v, boolean hasFocus) {
                        	quantityInt = 0;
                        	try { quantityInt = Integer.parseInt(((TextView) v).getText().toString()); ricambio.Quantita = quantityInt; } 
                        	catch(Exception e) {}
                            if (hasFocus && quantityInt == 0) {
                                ((TextView) v).setText("");
                            } else if (quantityInt == 0) {
                                ((TextView) v).setText("0");
                                ricambio.Quantita = 0;
                            }
                        }
                    });
            // Stores each parsable edit at once. Empty or non-numeric text throws
            // NumberFormatException, which is ignored, so Quantita keeps its last valid value.
            quantitaET.addTextChangedListener(new TextWatcher() {

                 @Override 
                 public void afterTextChanged(Editable s) { 
                   try { ricambio.Quantita = Integer.parseInt(s.toString()); }
                   catch(NumberFormatException nfe) {}
                 }

                 @Override 
                 public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                 @Override 
                 public void onTextChanged(CharSequence s, int start, int before, int count) {}
               });
            linearLayout.addView(quantitaLbl);
            linearLayout.addView(quantitaET);
            
            TextView etichettaLbl = new TextView(mContext);
            LinearLayout.LayoutParams txtParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            txtParams2.setMargins(10, 0, 0, 0);
            etichettaLbl.setGravity(Gravity.BOTTOM);
            etichettaLbl.setLayoutParams(txtParams2);
            etichettaLbl.setTextColor(EDITABLE_COLOR);
            etichettaLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            etichettaLbl.setTypeface(null, Typeface.BOLD);
            etichettaLbl.setText(R.string.ricambio_lbl_etichetta);
            linearLayout.addView(etichettaLbl);
            
            CheckBox etichetta = new CheckBox(mContext);
            etichetta.setGravity(Gravity.BOTTOM);
            // The flag is a primitive boolean test, so a new entry starts unchecked unless
            // Etichetta was already true.
            if(ricambio.Etichetta) etichetta.setChecked(true);
            etichetta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {   ricambio.Etichetta = isChecked; }});
            linearLayout.addView(etichetta);
            
            TextView motivoLbl = new TextView(mContext);
            LinearLayout.LayoutParams txtParams3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            txtParams3.setMargins(10, 0, 0, 0);
            motivoLbl.setLayoutParams(txtParams3);
            motivoLbl.setGravity(Gravity.BOTTOM);
            motivoLbl.setText(R.string.ricambio_lbl_motivo);
            motivoLbl.setTextColor(EDITABLE_COLOR);
            motivoLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            motivoLbl.setTypeface(null, Typeface.BOLD);
            linearLayout.addView(motivoLbl);
        
            final InstantAutoComplete motivoTV = new InstantAutoComplete(mContext);
            motivoTV.setText(ricambio.MotivoSostituzione);
            motivoTV.setWidth((int)(300*scale));
            motivoTV.setGravity(Gravity.BOTTOM);
            motivoTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            MotivoAdapter motivoAdapter = new MotivoAdapter(
	                mContext, R.layout.detail_autocomplete_comunicap, null, new String[] { "Name" }, 
	                new int[] {R.id.description} );
            mAdapters.add(motivoAdapter);
            motivoTV.setAdapter(motivoAdapter);
            
            // Picking a reason stores both its id and its name. No rebuild follows, because the
            // field already shows the chosen name.
            motivoTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> av, View view,
                            int i, long l) {

                        Cursor c = null;
                        try {
                            c = (Cursor) motivoTV.getAdapter().getItem(i);
                            ricambio.IdMotivoSostituzione = c.getString(c.getColumnIndex("_id"));
                            ricambio.MotivoSostituzione = c.getString(c.getColumnIndex("Name"));
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                        }
                    }

                });

            motivoTV.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the field drops only the reason id. MotivoSostituzione keeps
                        // its last value.
                        if(s.length()==0){
                            ricambio.IdMotivoSostituzione = null;
                        }
                    }

                });
            linearLayout.addView(motivoTV);
                 
            ImageButton delBtn = new ImageButton(mContext);
            delBtn.setBackgroundResource(R.drawable.delete_icon);
            delBtn.setOnClickListener(new View.OnClickListener() {
                	@Override
                	public void onClick(View view) {
                    // Removes by the row's index captured when the row was built. This is correct
                    // because every add and delete rebuilds all rows from the current list.
                    ricambiAttivitaEseguiteList.remove(position);
                        reloadViews();
                	}
            		});
            linearLayout.addView(delBtn);
                        
            ricambioListLayout.addView(linearLayout);
                   }
        
        addView(ricambioListLayout);
  }
  
  /**
   * Suggests spare parts from the SpareParts provider, matching the typed text against either code
   * or name.
   */
  private class RicambioAdapter extends SimpleCursorAdapter {

      public RicambioAdapter(Context context, int layout, Cursor c,
              String[] from, int[] to) {
          super(context, layout, c, from, to, 0);
      }

      @Override
      public CharSequence convertToString(Cursor cursor) {
          // Reads columns by position, so it depends on the projection order _id then Name used in
          // runQueryOnBackgroundThread.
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
              // A null constraint adds no selection, so every part is returned sorted by name.
              if (constraint != null) { 
                  buffer = new StringBuilder();
                  buffer.append("UPPER(");
                  buffer.append("_id");
                  buffer.append(") GLOB ? OR ");
                  buffer.append("UPPER(");
                  buffer.append("Name");
                  buffer.append(") GLOB ?");
                  // GLOB is case-sensitive, so both the columns and the pattern are upper-cased,
                  // and the asterisks make it a substring match. For example, "ca" becomes "*CA*"
                  // and matches a name containing "Caldaia". The same pattern is bound once for
                  // the code and once for the name.
                  args = new String[] { "*" + constraint.toString().toUpperCase() + "*", "*" + constraint.toString().toUpperCase() + "*" };
              }
              cursor = mContext.getContentResolver().query(
                      SpareParts.SparePartsContract.CONTENT_URI,
                      new String[] { "_id", "Name" },
                      buffer == null ? null : buffer.toString(), args, "Name ASC");
          }
          return cursor;
      }
  }
  /**
   * Suggests replacement reasons from the ReplaceReasons provider, matching on the name only.
   */
  private class MotivoAdapter extends SimpleCursorAdapter {

      public MotivoAdapter(Context context, int layout, Cursor c,
              String[] from, int[] to) {
          super(context, layout, c, from, to, 0);
      }

      @Override
      public CharSequence convertToString(Cursor cursor) {
          // Column 1 is Name in the query's projection, so the field shows only the reason's name.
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
                  // A typed "rot" becomes "*ROT*" and matches any upper-cased name that contains
                  // it.
                  args = new String[] { "*" + constraint.toString().toUpperCase() + "*" };
              }
              cursor = mContext.getContentResolver().query(
                      ReplaceReasons.ReplaceReasonsContract.CONTENT_URI,
                      new String[] { "_id", "Name" },
                      buffer == null ? null : buffer.toString(), args, "Name ASC");
          }
          return cursor;
      }
  }
}
