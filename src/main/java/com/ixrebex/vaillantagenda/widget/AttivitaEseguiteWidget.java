/*
 * Builds an editable list of performed activities: one horizontal row per AttivitaEseguite, each
 * with an autocomplete activity field, price and quantity views and a delete button, and a
 * RicambiAttivitaEseguiteWidget under it. Callers set the list and the business unit, brand,
 * family and product filters. Clearing any filter empties the list and rebuilds the rows.
 * Suggestions come from a per-row AttivitaAdapter that resolves a price list from those filters
 * through findValidPriceList and queries operation types in it. Picking a suggestion, changing the
 * quantity or deleting a row writes straight into the shared AttivitaEseguite objects, and a
 * delete rebuilds every row through reloadViews.
 */
package com.ixrebex.vaillantagenda.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.Famiglia;
import com.ixrebex.vaillantagenda.models.OperationTypes;
import com.ixrebex.vaillantagenda.models.Prodotto;
import com.ixrebex.vaillantagenda.models.ProductActivityValueManagement;
import com.ixrebex.vaillantagenda.models.StrutturaRete;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class AttivitaEseguiteWidget extends LinearLayout {
	
	private Context mContext;
	public String idContratto;
	public String selectedTipo;
	public List<AttivitaEseguite> attivitaEseguiteList;
	public int numRichiami = 0;
	public boolean loadContract = false;
	
	/**
	 * Stripe colour for the second, fourth and later alternate rows and for their parts widgets.
	 */
	private final static int ROW_COLOR = Color.argb(255, 202, 197, 197);
	private final static int EDITABLE_COLOR = Color.argb(255, 123, 180, 217);
	/**
	 * Shared by every instance and reconfigured in init: at most two decimals, HALF_UP, '.' as
	 * separator, so 1/3 prints as "0.33" and 2.0 as "2".
	 */
	private final static DecimalFormat df = new DecimalFormat("0.##");
	private final static DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
	/**
	 * Display density, used to turn the dp widths below into pixels: 400 becomes 800 px at density
	 * 2.
	 */
	final float scale = getResources().getDisplayMetrics().density;
	/**
	 * First entry of every quantity list, so spinner position 0 always means "no quantity".
	 */
	private static final String QTY_NOT_DEFINED = "ND";
	/**
	 * Each row's adapter is kept here so reloadViews can detach its cursor before the views are
	 * discarded.
	 */
	private final List<AttivitaAdapter> mAdapters = new ArrayList<AttivitaAdapter>();
	
	private String businessUnit = null;
	private String codiceMarchio = null;
	private String codiceFamiglia = null; 
	private String codiceProdotto = null; 
	
	public AttivitaEseguiteWidget(Context context) { 
        super(context);

        mContext = context;
        
        init();
    }
	
	public AttivitaEseguiteWidget(Context context, AttributeSet attrs) { 
        super(context, attrs);

        this.mContext = context;
        
        init();
    }
	
	/**
	 * Stores the caller's list itself, not a copy. Resets and deletes later modify it in place.
	 */
	public void setAttivitaEseguite( List<AttivitaEseguite> attivita ) {
		this.attivitaEseguiteList = attivita;
	}
	
	//Invia in input un item che ha gia` nel campo value l'id
    public void setBusinessUnit( String buID ) {
    	// Only the "-1" marker is ignored; null is stored and clears the business unit.
    	if( !"-1".equals(buID) ) {
    		this.businessUnit =  buID;
    	}
    }
    
    //Invia in input un item che ha gia` nel campo value l'id
    public void setCodiceMarchio( String codMarchioID ) {
    	if( !"-1".equals(codMarchioID) ) {
    		this.codiceMarchio = codMarchioID;
    	}
    }
    
    public void setIdFamiglia( String famigliaID ) {
    	// Both null and "-1" are ignored. Otherwise the id is turned into the family code that the
    	// price-list lookup uses.
    	if( famigliaID != null && !famigliaID.equals("-1") ) {
    		Famiglia famiglia = Famiglia.getFamigliaFromId(this.mContext, famigliaID );
    		this.codiceFamiglia = famiglia.codFamiglia;
    	}
    }
    
    public void setIdProdotto( String prodottoID ) {
    	// Only null is filtered here; any other id goes straight to the product lookup.
    	if( prodottoID != null ) {
    		Prodotto prodotto = Prodotto.getProdottoFromId(this.mContext, prodottoID );
    		this.codiceProdotto = prodotto.codProdotto;
    	}
    } 
    
    /**
     * Like the other resets, a changed filter makes the listed activities invalid, so they are
     * dropped as well.
     */
    public void resetBu() {
    	this.businessUnit = null;
    	invalidateCurrentOperationsList();
    }
    
    public void resetMarchio() {
    	this.codiceMarchio = null;
    	invalidateCurrentOperationsList();
    }
    
    public void resetFamiglia() {
    	this.codiceFamiglia = null;
    	invalidateCurrentOperationsList();
    }
    
    public void resetProdotto() {
    	this.codiceProdotto = null;
    	invalidateCurrentOperationsList();
    }
    
    private void invalidateCurrentOperationsList() {
    	if( this.attivitaEseguiteList != null ) {
    		// Clears the caller's list in place, then rebuilds, which leaves the widget with no
    		// rows.
    		this.attivitaEseguiteList.clear();
    		reloadViews();
    	} 
    }
	
	 /**
	  * Called from the constructors while attivitaEseguiteList is still null, so at that point it
	  * only configures the shared formatter. Rows appear when init is called again after
	  * setAttivitaEseguite.
	  */
	 public void init() {		 
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		df.setRoundingMode(RoundingMode.HALF_UP);
		
		if( this.attivitaEseguiteList != null && this.attivitaEseguiteList.size() > 0 ) 
			reloadViews();
	 }
	 
	 private void reloadViews() {
		    // changeCursor(null) on a CursorAdapter closes the old cursor, so rebuilding does not
		    // leave query cursors open.
		    for (AttivitaAdapter a : mAdapters) a.changeCursor(null);
		    mAdapters.clear();
		    this.removeAllViews();
		 	// One dp of top padding, converted to pixels with the density.
		 	this.setPadding(0, (int)(1 * scale), 0, 0);
			this.setOrientation(LinearLayout.VERTICAL);
			int countId = 0;
			boolean isEven;
			
			for( final AttivitaEseguite attivita : this.attivitaEseguiteList ) {
				LinearLayout attivitaRow = new LinearLayout(mContext);
				LinearLayout.LayoutParams attivitaRowParams = 
						new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				attivitaRow.setPadding(10, 10, 10, 0);
				attivitaRow.setLayoutParams(attivitaRowParams);
				attivitaRow.setOrientation(LinearLayout.HORIZONTAL);
				attivitaRow.setBaselineAligned(false);
				attivitaRow.setGravity(Gravity.BOTTOM);
				
				// True when the zero-based index is odd, so rows 2, 4, … get ROW_COLOR.
				isEven = (countId % 2) == 1;
				countId++;//Incrementa per successivi controlli oddToEven e per valore di riferimento adapter
				
				if( isEven ) {
					attivitaRow.setBackgroundColor(ROW_COLOR);
				}
				
				final InstantAutoComplete aTV = new InstantAutoComplete(mContext);
				// After the increment the ids run 1..n in list order.
				aTV.setId(countId);
				aTV.setWidth((int)(new Float(400) * scale));
				aTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				
				// A row with no chosen activity starts empty so the user can search.
				if( attivita.CodiceAttivita != null && attivita.DescrizioneAttivita != null ) {
					aTV.setText(attivita.CodiceAttivita + " - " + attivita.DescrizioneAttivita );
				} else
					aTV.setText("");
				AttivitaAdapter attivitaAdapter = new AttivitaAdapter(mContext, R.layout.detail_autocomplete, null, new String[] { "_id", "Name" }, new int[] { R.id.code, R.id.description });
				mAdapters.add(attivitaAdapter);
				aTV.setAdapter(attivitaAdapter);
				aTV.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void afterTextChanged(Editable e) {
						// Clearing the field forgets the chosen code and opens the suggestions
						// again straight away.
						if (e.length() == 0) {
							// Resetta codice attivita` in modo da renderlo nuovamente selezionabile
							attivita.CodiceAttivita = null;
							aTV.showDropDown();
						}
					}
				});
				
				attivitaRow.addView(aTV);
				
				// Looks up the stored activity in its own price list. A null result leaves the row
				// with only the text field, the delete button and the parts widget.
				OperationTypes operationType = OperationTypes.getOperationTypeForCodiceAndPriceList(mContext, attivita.CodiceAttivita, attivita.TipoListino);
				//Campo quantita`
				final TextView quantitaLbl = new TextView(mContext);
				final LinearLayout.LayoutParams qtyLblParams = 
						new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				qtyLblParams.setMargins(100, 0, 0, 0);
				quantitaLbl.setLayoutParams(qtyLblParams);
				quantitaLbl.setWidth((int)(scale * new Float(50)));
				quantitaLbl.setTextColor(EDITABLE_COLOR);
				quantitaLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				quantitaLbl.setTypeface(null, Typeface.BOLD);
				quantitaLbl.setText(R.string.ricambio_lbl_quatita);
				
				// Campo totale parziale
				final TextView totPriceLbl = new TextView(mContext);
				final LinearLayout.LayoutParams totPriceParams = 
						new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				totPriceParams.setMargins(20, 0, 0, 0);
				totPriceLbl.setLayoutParams(totPriceParams);
				totPriceLbl.setWidth((int)(scale * new Float(70)));
				totPriceLbl.setTextColor(EDITABLE_COLOR);
				totPriceLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				totPriceLbl.setTypeface(null, Typeface.BOLD);
				totPriceLbl.setText(R.string.detail_total_price);
				
				// Campo totale parziale - valore
				final TextView totPriceVal = new TextView(mContext);
				final LinearLayout.LayoutParams totPriceValParams = 
						new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				totPriceValParams.setMargins(10, 0, 0, 0);
				totPriceVal.setLayoutParams(totPriceValParams);
				totPriceVal.setWidth((int)(scale * new Float(60)));
				totPriceVal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				
				//Campo prezzo unitario
				final TextView unitPriceLbl = new TextView(mContext);
				final LinearLayout.LayoutParams unitPriceParams = 
						new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				unitPriceParams.setMargins(20, 0, 0, 0);
				unitPriceLbl.setLayoutParams(unitPriceParams);
				unitPriceLbl.setWidth((int)(scale * new Float(90)));
				unitPriceLbl.setTextColor(EDITABLE_COLOR);
				unitPriceLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				unitPriceLbl.setTypeface(null, Typeface.BOLD);
				unitPriceLbl.setText(R.string.detail_unit_price);
				
				//Campo prezzo unitario - valore
				final TextView unitPriceVal = new TextView(mContext);
				final LinearLayout.LayoutParams unitPriceValParams = 
						new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				unitPriceValParams.setMargins(10, 0, 0, 0);
				unitPriceVal.setLayoutParams(unitPriceValParams);
				unitPriceVal.setWidth((int)(scale * new Float(60)));
				unitPriceVal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				
				final Spinner qtySpin = new Spinner(mContext);
				final LinearLayout.LayoutParams qtySpinParams = 
						new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				qtySpin.setLayoutParams(qtySpinParams);
				qtySpin.setMinimumWidth((int)(scale * new Float(90)));
				
				final List<String> qtyList = new ArrayList<String>();
			    final ArrayAdapter<String> qtySpinAdapter = new ArrayAdapter<String>(mContext,
			            android.R.layout.simple_spinner_item, 
			            qtyList);
			    
			    qtySpin.setAdapter(qtySpinAdapter);
			    qtySpin.setOnItemSelectedListener(new OnItemSelectedListener() {

			        /**
			        * On selecting a spinner item
			        */
			        @Override
			        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			            String value = (String) adapterView.getItemAtPosition(position);
			            
			            // Any entry except "ND" is parsed back into a quantity. The partial total
			            // is unit price × quantity: 12.5 × 3 shows "37.5€".
			            if( value != QTY_NOT_DEFINED ) {
			            	//Aggiorna quantita` in questione con prezzo parziale
			            	attivita.Quantita = Float.valueOf(value);
					        double totPriceParz = attivita.UnitPrice * attivita.Quantita;
						    String totPriceFormat = df.format(totPriceParz) + "" + '\u20ac';
							totPriceVal.setText(totPriceFormat);
			            } else {
			            	// Choosing "ND" clears the quantity and shows "ND" in place of a
			            	// total.
			            	attivita.Quantita = null;
			            	totPriceVal.setText(QTY_NOT_DEFINED);
			            }
			        }

			        @Override
			        public void onNothingSelected(AdapterView<?> arg0) {}
			    });
			    
				final TextView unitMisLbl = new TextView(mContext);
				final LinearLayout.LayoutParams unitMisParams = 
						new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				unitMisParams.setMargins(20, 0, 0, 0);
				unitMisLbl.setLayoutParams(unitMisParams);
				unitMisLbl.setWidth((int)(scale * new Float(90)));
				unitMisLbl.setTextColor(EDITABLE_COLOR);
				unitMisLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				unitMisLbl.setTypeface(null, Typeface.BOLD);
				unitMisLbl.setText(R.string.detail_unit_of_measurement_lbl);
				
				final TextView unitMisVal = new TextView(mContext);
				final LinearLayout.LayoutParams unitMisValParams = 
						new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				unitMisValParams.setMargins(10, 0, 0, 0);
				unitMisVal.setLayoutParams(unitMisValParams);
				unitMisVal.setWidth((int)(scale * new Float(130)));
				unitMisVal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);	
				
				// For a saved activity, the price from the operation type overwrites the stored
				// unit price before anything is shown.
				if(operationType != null) {
						// Aggiorna prezzo unitario
						attivita.UnitPrice = operationType.UnitPrice;
				        
				        // Typology "2" is sold in quantities: the row shows unit price, quantity
				        // spinner, partial total and unit of measurement.
				        if( operationType.TypologyId.equals("2") ) { 
				        	
				        	//Valorizza spinner quantita`
				        	buildQtySelectionList(qtyList, operationType.SalesUnit, operationType.MaxQuantity);
							qtySpinAdapter.notifyDataSetChanged();
				        	
				        	// Looks for the stored quantity in the same "0.##" text used to build
				        	// the list. If it is absent, position 0 ("ND") is selected.
				        	int positionSelected = -1;
				        	if( attivita.Quantita != null ) {
				        		positionSelected = qtySpinAdapter.getPosition(df.format(attivita.Quantita));
				        		// Aggiorna prezzo parziale, tenendo in considerazione l'unita` di vendita
					        	double totPriceParz = operationType.UnitPrice * attivita.Quantita;
							    String totPriceFormat = df.format(totPriceParz) + "" + '\u20ac';
								totPriceVal.setText(totPriceFormat);
				        	}
				        	
							if( positionSelected != -1 ) {
								qtySpin.setSelection(positionSelected);
							} else {
								qtySpin.setSelection(0);
							}
				        	
				        	if( operationType.UnitOfMeasurement != null ) {
				        		unitMisVal.setText(operationType.UnitOfMeasurement);
				        	}
				        	
				            // Aggiungi campi prezzo unitario + quantita`
			            	attivitaRow.addView(unitPriceLbl);
			            	attivitaRow.addView(unitPriceVal);
					        attivitaRow.addView(quantitaLbl);
					        attivitaRow.addView(qtySpin);
							attivitaRow.addView(totPriceLbl);
							attivitaRow.addView(totPriceVal);
							attivitaRow.addView(unitMisLbl);
							attivitaRow.addView(unitMisVal);
				            
				        }
				        else if( operationType.TypologyId.equals("1") ) {
				        	// Forza quantita` a 1
				        	attivita.Quantita = new Float(1);
				        	// Aggiungi campi prezzo unitario
				        	attivitaRow.addView(unitPriceLbl);
				        	attivitaRow.addView(unitPriceVal);
				        }
				        
				        //Valorizza prezzo unitario
				        String unitPriceFormat = df.format(operationType.UnitPrice) + "" + '\u20ac';
					    unitPriceVal.setText(unitPriceFormat);		
				}
				
				final ImageButton delBtn = new ImageButton(mContext);
				final LinearLayout.LayoutParams delBtnParams = 
						new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				delBtnParams.setMargins(10, 0, 0, 0);
				delBtn.setLayoutParams(delBtnParams);
				delBtn.setBackgroundResource(R.drawable.delete_icon);
				// Index of this activity in the list at build time; it stays valid because each
				// delete rebuilds every row.
				final int position = countId - 1;
				delBtn.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
					    AttivitaEseguite attEse = attivitaEseguiteList.get(position);
				    	// Only activities that already have a database id are deleted from
				    	// storage; new ones are just dropped from the list.
				    	if( attEse._id != null ) {
					    	AttivitaEseguite.deleteAttivitaFromId(mContext, Integer.toString(attEse._id));
				    	}
				    	
						attivitaEseguiteList.remove(position);
						reloadViews();
					}
				});
				
				RicambiAttivitaEseguiteWidget ricambiWidget = new RicambiAttivitaEseguiteWidget(mContext);
				// The parts widget gets the activity's parts, its database id and its code, and is
				// drawn under the row with the same stripe.
				ricambiWidget.setRicambi(attivita.ricambiList, attivita._id, attivita.CodiceAttivita);
				if( isEven ) {	
					ricambiWidget.setBackgroundColor(ROW_COLOR);
				}		
				ricambiWidget.onStart();
				
				aTV.setOnItemClickListener(new OnItemClickListener()
		        {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int index,
							long id) {
						Cursor c = null;
						try {
							// The adapter item is the cursor row for the chosen suggestion; its
							// columns overwrite the activity's code, name, price list and unit
							// price.
							c = (Cursor) aTV.getAdapter().getItem(index);
							attivita.CodiceAttivita = c.getString(c.getColumnIndex("_id"));
							attivita.DescrizioneAttivita = c.getString(c.getColumnIndex("Name"));
							attivita.TipoListino = c.getString(c.getColumnIndex("PriceList"));
							attivita.UnitPrice = c.getDouble(c.getColumnIndex("UnitPrice"));
							Integer idTipologia = c.getInt(c.getColumnIndex("TypologyId"));

						    if( idTipologia == 1 ) {
						    	// Forza quantita` a 1
						    	attivita.Quantita = new Float(1);
						    	
							    // Removing every optional view first lets the row switch from
							    // either typology. Adding delBtn again last keeps it at the right
							    // end.
							    attivitaRow.removeView(delBtn);
							    attivitaRow.removeView(unitPriceLbl);
							    attivitaRow.removeView(unitPriceVal);
							    attivitaRow.removeView(quantitaLbl);
							    attivitaRow.removeView(qtySpin);
							    attivitaRow.removeView(totPriceLbl);
							    attivitaRow.removeView(totPriceVal);
							    attivitaRow.removeView(unitMisLbl);
							    attivitaRow.removeView(unitMisVal);
							    
							    attivitaRow.addView(unitPriceLbl);
							    attivitaRow.addView(unitPriceVal);
							    
							    attivitaRow.addView(delBtn);
						    } else if( idTipologia == 2 ) {
						    	// Only the delete button and unit-price views are removed; the
						    	// quantity views are added back, with delBtn again last.
						    	attivitaRow.removeView(delBtn);
						    	// Forza inizializzazione campi prezzo unitario, per aggiornamento
						    	attivitaRow.removeView(unitPriceLbl);
						    	attivitaRow.removeView(unitPriceVal);
						    	
						    	attivitaRow.addView(unitPriceLbl);
						    	attivitaRow.addView(unitPriceVal);
						    	attivitaRow.addView(quantitaLbl);
						    	attivitaRow.addView(qtySpin);
						    	attivitaRow.addView(totPriceLbl);
								attivitaRow.addView(totPriceVal);
						    	attivitaRow.addView(unitMisLbl);
							    attivitaRow.addView(unitMisVal);
							    attivitaRow.addView(delBtn);
							    
							    float salesUnit = c.getFloat(c.getColumnIndex("SalesUnit"));
							    
							    // The default quantity is one sales unit. With SalesUnit 0.5 and
							    // MaxQuantity 2 the list is ND, 0.5, 1, 1.5, 2, and "0.5" at
							    // position 1 is selected.
							    attivita.Quantita = salesUnit;
							    //Aggiorna unita` di misura
								String unitOfMeasurement = c.getString(c.getColumnIndex("UnitOfMeasurement"));
								unitMisVal.setText(unitOfMeasurement);

								double maxQuantity = c.getDouble(c.getColumnIndex("MaxQuantity"));
								//Aggiorna lista quantita` spinner
								buildQtySelectionList(qtyList, attivita.Quantita, maxQuantity);
								
								qtySpinAdapter.notifyDataSetChanged();
								int positionDefault = qtySpinAdapter.getPosition(df.format(attivita.Quantita));
								// The false argument selects without animation.
								qtySpin.setSelection(positionDefault != -1 ? positionDefault : 0, false);
								
								// Aggiorna prezzo parziale, tenendo in considerazione l'unita` di vendita
					        	double totPriceParz = attivita.UnitPrice * attivita.Quantita;
							    String totPriceFormat = df.format(totPriceParz) + "" + '\u20ac';
								totPriceVal.setText(totPriceFormat);
						    }
						    
						    // Runs for any typology, including values other than 1 and 2, which
						    // leave the layout unchanged.
						    String unitPriceFormat = df.format(attivita.UnitPrice) + "" + '\u20ac';
						    unitPriceVal.setText(unitPriceFormat);
						    
						    // Tells the parts widget which activity code its parts now belong to.
						    ricambiWidget.setCodiceAttivita(attivita.CodiceAttivita);
						} catch (ClassCastException e) {
							// A failed cast is only logged. Fields already assigned above keep
							// their new values.
							e.printStackTrace();
						}
					}
		        	
		        });

				// Added after the optional views so the delete button sits at the right end of the
				// row; the parts widget goes under it.
				attivitaRow.addView(delBtn);
				this.addView(attivitaRow);
				this.addView(ricambiWidget);
			}
	 }
	
	/**
	 * Returns the most specific price list found, or null after showing a toast. The network comes
	 * from business unit plus brand, and the lookup falls back from family+product to family to
	 * the network alone.
	 */
	public String findValidPriceList(Context context) {
		//Cerca il listino valido per bu, marchio, famiglia e prodotto
		String priceList = null;
		
		// Without a network no level can be searched, so the method stops here and returns null.
		String rete = StrutturaRete.getRete(context, this.businessUnit, this.codiceMarchio);
		if( rete == null ) {
			Toast.makeText(context, "Nessuna rete trovata per business unit e il marchio inserito", Toast.LENGTH_SHORT).show();
		} else {	
		    priceList = ProductActivityValueManagement.getThirdLevelData(context, rete, this.codiceFamiglia, this.codiceProdotto);
		    
		    if( priceList == null ) {
		    	priceList = ProductActivityValueManagement.getSecondLevelData(context,rete, this.codiceFamiglia);
		    }
		    
		    if( priceList == null ) {
		    	priceList = ProductActivityValueManagement.getFirstLevelData(context, rete);
		    }
		    
		    if( priceList == null ) {
		    	Toast.makeText(context, "Nessun listino trovato per la gerarchia prodotto inserita", Toast.LENGTH_SHORT).show();
		    }
		}
		
		return priceList;
	}
	
	/**
	 * Fills the given list in place with "ND" and then multiples of the sales unit, and returns
	 * the same list. With sales unit 2.5 and max 10 the list is ND, 2.5, 5, 7.5, 10; a max equal
	 * to a multiple is included.
	 */
	private List<String> buildQtySelectionList( List<String> qtyListData, double salesUnit, double maxQty ) {
		qtyListData.clear();
		qtyListData.add(QTY_NOT_DEFINED);
		
		// A zero sales unit counts as 1, so multiples still grow and the loop above ends.
		if( salesUnit == 0) salesUnit = 1;
		
		// A max of 0 means no limit, and exactly 30 multiples are listed instead: for sales unit 1
		// that is 1 to 30.
		if( maxQty != 0) {
	        for(int i = 1; ; i++ ) {
	        	if( (i * salesUnit) > maxQty ) {
					break;
				}
				
	        	qtyListData.add(df.format(i * salesUnit));
	        }
        } else {
        	for(int i = 1; i <= 30; i++ ) {
        		qtyListData.add(df.format(i * salesUnit));
 	        }
        }
        
		return qtyListData;
	}
	
	/**
	 * Cursor adapter for one row's suggestions. It maps _id and Name into the code and description
	 * views of detail_autocomplete. It starts with no cursor, and its data comes only from
	 * filtering.
	 */
	private class AttivitaAdapter extends SimpleCursorAdapter {

		public AttivitaAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			// Flags 0: no automatic requery or content observer.
			super(context, layout, c, from, to, 0);
		}
				
		@Override
		public CharSequence convertToString(Cursor cursor) {
			// Text written into the field when a suggestion is picked; it uses the same "code -
			// name" form that reloadViews shows for saved activities.
			return cursor != null ? 
					cursor.getString(cursor.getColumnIndex("_id")) + " - " +  
					cursor.getString(cursor.getColumnIndex("Name")) : null;
		}
		
	    @Override
	    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	    	Cursor data = null;
	    	// A FilterQueryProvider set on the adapter takes precedence over the price-list query
	    	// below.
	    	if(getFilterQueryProvider() != null)
	    	{
	    		data = getFilterQueryProvider().runQuery(constraint);
	    	} else {
	    		String priceList = null;
	    		
			    //Cerca il listino valido per bu, marchio, famiglia e prodotto
			    priceList = findValidPriceList(AttivitaEseguiteWidget.this.mContext);
				
				// Without a valid price list no query runs and null is returned, so no suggestions
				// appear.
				if( priceList != null ) { 
					
					final StringBuilder buffer = constraint != null ? new StringBuilder() : null;
					String[] args = null;
		            if(constraint != null)
		            {
		                buffer.append("(UPPER(");
		                buffer.append("_id");
		                buffer.append(") GLOB ? OR ");
		                buffer.append("UPPER(");
		                buffer.append("Name");
		                buffer.append(") GLOB ?) ");
	
		                buffer.append("AND ");
		                buffer.append("PriceList = ?");
		                // Both patterns wrap the upper-cased input in '*', giving a
		                // case-insensitive substring match on code or name: "cal" becomes "*CAL*".
		                // The third argument limits results to the resolved price list.
		                args = new String[] {"*" + constraint.toString().toUpperCase() + "*", "*" + constraint.toString().toUpperCase() + "*", priceList};
		            } 
	
					// With a null constraint the selection is null, so every operation type is
					// returned, whatever its price list. Results are always ordered by _id.
					data = AttivitaEseguiteWidget.this.mContext.getContentResolver().query(OperationTypes.OperationTypesContract.CONTENT_URI, OperationTypes.OperationTypesContract.ALL_SELECTION,
							buffer != null ? buffer.toString() : null, args, "_id");			
				}
	    	}
	        return data;
	    }
	}

}
