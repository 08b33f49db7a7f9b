/*
 * Edits, stores, signs, prints and opens the subscription contract (Abbonamento) tied to one
 * activity row, identified by the tracing number in the launching intent, and manages the voucher
 * linked to that row's serial number (matricola). onCreate checks the extras, fills the type and
 * version spinners from content-provider tables, loads any saved contract into the form and locks
 * parts of it according to the signed, synced and processed flags. onSave reads the form back into
 * an Abbonamento and stores it, and the signing, printing, opening and voucher paths call it first
 * so they work on the stored contract. Voucher listing, association, disassociation and PDF
 * download run in AsyncTasks against REST endpoints, sharing one progress dialog and the
 * voucherId, voucherSN and voucherME fields. Signed PDFs come back through onActivityResult, are
 * renamed into fixed files under external storage and are added to the upload queue.
 */
package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.OperationCanceledException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrebex.vaillantagenda.C;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.interfaces.FileResponseListener;
import com.ixrebex.vaillantagenda.models.Abbonamento;
import com.ixrebex.vaillantagenda.models.AbbonamentoTipo;
import com.ixrebex.vaillantagenda.models.AbbonamentoVersione;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.PdfFileRequest;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.models.UploadQueue.DocumentFrom;
import com.ixrebex.vaillantagenda.models.Voucher;
import com.ixrebex.vaillantagenda.models.VoucherAssociazione;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.pdfstamper.PDFStamper;
import com.ixrebex.vaillantagenda.restws.RestServices;
import com.ixrebex.vaillantagenda.service.PrintFileService;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.util.FileUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ACTIVITY DI GESTIONE CONTRATTO 
 *
 */
public class Contract extends Activity {
	/**
	 * TAG PER L'ACTIVITY
	 */
	private static final String TAG = AppUtils.tag(Contract.class);
	/**
	 * RISPOSTA DELL'ACTIVITY A FIRMA IN DALNEDOR CONTRATTO
	 */
	public static final int REQ_DALNEDOR_SIGNATURE = 1;
	/**
	 * RISPOSTA DELL'ACTIVITY STATO READ ONLY DEL DOCUMENTO IN DALNEDOR
	 */
	public static final int DALNEDOR_READ_ONLY = 2;
	/**
	 * RISPOSTA DELL'ACTIVITY A FIRMA IN DALNEDOR VOUCHER
	 */
	public static final int REQ_DALNEDOR_VOUCHER_SIGNATURE = 3;
	/**
	 * PARAMETRO DELL'ATTIVITA PROPRIETARIA DEL CONTRATTO TIPO DI ATTIVITA
	 */
	public static final String PAR_ATT_TIPO = "attTipo";
	/**
	 * PARAMETRO DELL'ATTIVITA PROPRIETARIA DEL CONTRATTO LA QUALE CHIAMA LA CONTRACT ACTIVITY STATO DI CHIUSURA
	 */
	public static final String PAR_ATT_CLOSED = "attClosed";
	/**
	 * PARAMETRO DELL'ATTIVITA PROPRIETARIA DEL CONTRATTO LA QUALE CHIAMA LA CONTRACT ACTIVITY PER IL TRACING NUMBER
	 */
	public static final String PAR_TRACING = "tracingNumber";
	/**
	 * PARAMETRO DELL'ATTIVITA PROPRIETARIA DEL CONTRATTO LA QUALE CHIAMA LA CONTRACT ACTIVITY PER IL MARCHIO
	 */
	public static final String PAR_MARCHIO = "marchio";
	/**
	 * LISTA DEI MARCHI VAILLANT
	 */
	public static final List<String> MARCHI_VAILLANT = Arrays.asList(new String[] {"01", "12", "02", "04", "10"});
	/**
	 * TIPO CONTRATTO SELEZIONATO
	 */
	private String selectedTipo;
	/**
	 * VERSIONE SELEZIONATA
	 */
	private Integer selectedVersione;
	/**
	 * SPINNER DEL TIPO DI CONTRATTO
	 */
	private Spinner tipo;
	/**
	 * SPINNER DEL TIPO DI VERSIONE 
	 */
	private Spinner versione;
	/**
	 * DATA INIZIO CONTRATTO
	 */
	private Date dataInizio;
	
	/**
	 * DATA FINE CONTRATTO
	 */
	private Date dataFine;
	/**
	 * TIPO DI ATTIVITA
	 */
	private Attivita.AttivitaTipo attTipo;
	/**
	 * STATO DI CHIUSURA DELL'ATTIVITA
	 */
	private Boolean attClosed;
	/**
	 * TRACING NUMBER DEL CONTRATTO D'ABBONAMENTO
	 */
	private String tracingNumber;
	/**
	 * MARCHIO DA ATTIVITA
	 */
	private String marchio;
	/**
	 * MATRICOLA DA ATTIVITA
	 */
	private String matricola;
	/**
	 * CONTEXT DELL'ACTIVITY
	 */
	private Context ctx;
	/**
	 * ACTIVITY CORRENTE
	 */
	private Activity act;
	/**
	 * PROGRESS DIALOG
	 */
	private ProgressDialog pDialog;
	/**
	 * INDICA SE IL CONTRATTO È ELIMINABILE (ATTIVITA NON PROCESSATA)
	 */
	private boolean deletable;
	/**
	 * INDICA SE I CAMPI SONO IN SOLA LETTURA (ATTIVITA SINCRONIZZATA)
	 */
	private boolean readOnly;
	/**
	 * ID DEL VOUCHER ASSOCIATO
	 */
	private Integer voucherId;
	/**
	 * SERIAL NUMBER DEL VOUCHER ASSOCIATO
	 */
	private String voucherSN;
	/**
	 * MESI DI ESTENSIONE DELLA GARANZIA
	 */
	private Integer voucherME;
	/**
	 * BOOLEANA RIGUARDANTE LO STATO DI SINCRONIZZAZIONE DEL VOUCHER
	 */
	private Boolean voucherSynced;
	/**
	 * BOOLEANA RIGUARDANTE LA FIRMA DEL CONTRATTO
	 */
	private Boolean contractSigned;
	/**
	 * BOOLEANA RIGUARDANTE LA FIRMA DEL VOUCHER
	 */
	private Boolean voucherSigned;	
	
	/**
	 * ONCREATE
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contract);
		
		// One dialog is created here and reused by every task and by showProgressDialog, so a
		// message set on it by one task stays for later shows.
		pDialog = new ProgressDialog(this);
		pDialog.setCancelable(false);
		pDialog.setMessage("Operazione in corso, attendere....");
		
		ctx = this;
		act = this;
		
		/**
		 * PRENDO I PARAMETRI DAL BUNDLE INVIATO DALL'ACTIVITY
		 */
		Intent callingIntent = getIntent();
		// All four extras (tracing number, marchio, activity type, closed flag) are required; the
		// tracing number is checked first, and any missing one logs an error and finishes without
		// loading the form.
		Bundle callingBundle = callingIntent == null ? null : callingIntent.getExtras();
		if(callingBundle != null && callingBundle.containsKey(PAR_TRACING)){
			if(!callingBundle.containsKey(PAR_MARCHIO)){
				Log.e(TAG, "Required marchio parameter");
				finish();
			}
			else if(!callingBundle.containsKey(PAR_ATT_TIPO)){
				Log.e(TAG, "Required attività tipo parameter");
				finish();
			}
			else if(!callingBundle.containsKey(PAR_ATT_CLOSED)){
				Log.e(TAG, "Required attività closed parameter");
				finish();
			}
			else{
				tracingNumber = callingBundle.getString(PAR_TRACING);
				marchio = callingBundle.getString(PAR_MARCHIO);
				// Enum.valueOf throws IllegalArgumentException when the string is not the name of
				// an AttivitaTipo constant, so the caller must pass the constant's exact name.
				attTipo = Attivita.AttivitaTipo.valueOf(callingBundle.getString(PAR_ATT_TIPO));
				attClosed = callingBundle.getBoolean(PAR_ATT_CLOSED);
				
				/**
				 * VERIFICO SE L'APP NAMIRIL È INSTALLATA
				 */
				if (!AppUtils.isAppInstalled("com.dalnedor.appfirmagrafocerta.vaillant", this)) {
					// The signature button is hidden when the external signing app's package is
					// not installed; the same package check later picks the print, open,
					// voucher-option and signature-result behaviour.
					findViewById(R.id.btn_firma).setVisibility(View.GONE);
				}
				
				/**
				 * PRELEVO I COMPONENTI DALL'XML
				 */
				tipo = (Spinner)this.findViewById(R.id.tipo);
				versione = (Spinner)this.findViewById(R.id.versione);
				
				/**
				 * QUERY DI SELEZIONE DELLA TABELLA ABBONAMENTOTIPO SULLA BASE DEL MARCHIO
				 */
				String condition = "";
				// The contract types are narrowed by marchio: codes 01 and 04 select the type rows
				// whose Marchio is '01', and codes 12, 02 and 10 select the rows whose Marchio is
				// '12'; other codes match neither branch.
				if(marchio.equals("01") || marchio.equals("04"))
					condition = "Marchio = '01'";
				if(marchio.equals("12") || marchio.equals("02") || marchio.equals("10"))
					condition = "Marchio = '12'";
				
				// The voucher buttons stay visible only for codes in MARCHI_VAILLANT; toLowerCase
				// leaves digit codes unchanged, so "01" is matched as given.
				if(!MARCHI_VAILLANT.contains(marchio.toLowerCase())){
					findViewById(R.id.btn_voucher).setVisibility(View.GONE);
					findViewById(R.id.view_btn_voucher).setVisibility(View.GONE);
				}
				
				String[] ctypes_selection = new String[] {"_id", "Nome"};
				String[] ctypes_showing = new String[] {"Nome"};
				// The cursor is handed to the spinner's adapter rather than closed here, because
				// the adapter reads rows from it whenever the spinner draws or reports a
				// selection.
				Cursor ctypes = getContentResolver().query(AbbonamentoTipo.AbbonamentoTipoContract.CONTENT_URI, ctypes_selection, condition, null, null);
				SimpleCursorAdapter sca_types = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, ctypes, ctypes_showing, new int[]{android.R.id.text1}, 0);
				sca_types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				tipo.setAdapter(sca_types);
				tipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,int position, long rowId) {
						// The adapter item is the cursor moved to the row at that position, so _id
						// is read from the selected row; the type id is kept as a string, while
						// the version listener below reads its id as an int.
						Cursor c = (Cursor)parent.getItemAtPosition(position);
						String id = c.getString(c.getColumnIndex("_id"));
						
						selectedTipo = id;
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						selectedTipo = null;
					}
				});
	
				/**
				 * QUERY DI SELEZIONE DELLA TABELLA VERSIONE
				 */
				String[] cversion_selection = new String[] {"_id", "Nome"};
				String[] cversion_showing = new String[] {"Nome"};
				Cursor cversion = getContentResolver().query(AbbonamentoVersione.AbbonamentoVersioneContract.CONTENT_URI, cversion_selection, null, null, null);
				SimpleCursorAdapter sca_versions = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cversion, cversion_showing, new int[]{android.R.id.text1}, 0);
				sca_versions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				versione.setAdapter(sca_versions);
				versione.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,int position, long rowId) {
						Cursor c = (Cursor)parent.getItemAtPosition(position);
						int id = c.getInt(c.getColumnIndex("_id"));
						
						selectedVersione = id;
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						selectedVersione = null;
					}
				});
				
				/**
				 * PRENDO I COMPONENTI CHE MI SERVONO DA ATTIVITA
				 */
				Cursor c;
				
				((EditText)findViewById(R.id.durataMesi)).addTextChangedListener(calculateDataFine);
				findViewById(R.id.dataInizio).setOnClickListener(dataInizioOnClick);
				
				// The activity row supplies the serial number and the processed flag; a missing
				// row or an empty serial number finishes the activity, because the voucher lookup
				// and the association both key on matricola.
				c = getContentResolver().query(Attivita.AttivitaContract.uriById(tracingNumber), new String[] {"Prodotto_Matricola", "Attivita_Processata"}, null, null, null);
				try{
					if(c.moveToNext()){
						// Any stored value other than 1 keeps the contract deletable; onDelete and
						// the button check at the end of onCreate both depend on this flag.
						deletable = c.getInt(c.getColumnIndex("Attivita_Processata")) != 1;
						
						matricola = c.getString(c.getColumnIndex("Prodotto_Matricola"));
						if(matricola == null || matricola.isEmpty()){
							Log.e(TAG, "Matricola empty");
							finish();
							return;
						}
					}
					else{
						Log.e(TAG, "Can't load operation with tracingNumber: " + tracingNumber);
						finish();
						return;
					}
				}
				finally{
					c.close();
				}
				
				// Only the first association row for this serial number is used; when one exists
				// the voucher fields are filled and the status buttons are locked through
				// disableStato, which DisassociaVoucher undoes.
				c = getContentResolver().query(VoucherAssociazione.VoucherAssociazioneContract.CONTENT_URI, new String[] {"voucher", "seriale", "mesiEst"}, "matricola = ?", new String[] {matricola}, null);
				try {
					if(c.moveToNext()){
						voucherId = c.getInt(c.getColumnIndex("voucher"));
						voucherSN = c.getString(c.getColumnIndex("seriale"));
						voucherME = c.getInt(c.getColumnIndex("mesiEst"));
						this.disableStato();
					}
				}
				finally {
					c.close();
				}
				
				if(voucherSN != null)
					((TextView)findViewById(R.id.voucherAssociato)).setText(String.valueOf(voucherSN));
				
				if(voucherME != null)
					((TextView)findViewById(R.id.mesiEstGaranzia)).setText(String.valueOf(voucherME));
				
				/**
				 * PRENDO I COMPONENTI CHE MI SERVONO DA ABBONAMENTO
				 */
				Abbonamento abbonamento = Abbonamento.getAbbonamentoFromTN(this, tracingNumber);
				if(abbonamento != null){
					voucherSynced 	= abbonamento.VoucherSynced;
					contractSigned  = abbonamento.ConctractSigned;
					voucherSigned   = abbonamento.VoucherSigned;
					
					if(voucherSigned){ // SE IL VOUCHER È STATO FIRMATO DISABILITO LA MODIFICA DEI CAMPI DATA
						findViewById(R.id.tipo).setEnabled(false);
						
						// Each layout is walked one level deep: its direct children are disabled,
						// while views nested inside a child are not reached.
						LinearLayout myLayout = (LinearLayout) findViewById(R.id.date_contratto); 
						for(int i = 0; i < myLayout.getChildCount(); i++){
						    View view = myLayout.getChildAt(i);
						    view.setEnabled(false);
						}
						
						myLayout = (LinearLayout) findViewById(R.id.richiami_contratto); 
						for(int i = 0; i < myLayout.getChildCount(); i++){
						    View view = myLayout.getChildAt(i);
						    view.setEnabled(false);
						}
					}
					
					/**
					 * SE IL CONTRATTO È STATO FIRMATO NASCONDO IL BOTTONE SALVA
					 */
					if(contractSigned){
			        	findViewById(R.id.view_btn_save).setVisibility(View.GONE);
			        	findViewById(R.id.btn_save).setVisibility(View.GONE);
					}
					
					/**
					 * SE IL VOUCHER O CONTRATTO È STATO FIRMATO NASCONDO IL BOTTONE ELIMINA
					 */
					if(contractSigned || voucherSigned){
						findViewById(R.id.view_btn_delete).setVisibility(View.GONE);
			        	findViewById(R.id.btn_delete).setVisibility(View.GONE);
					}
					
					// The saved ids are kept so the loops after this block can find their
					// positions in the spinner adapters.
					selectedTipo = abbonamento.Tipo;
					selectedVersione = abbonamento.Versione;
					
					/**
					 * SELEZIONE DEL RADIO BUTTON DELLO STATO
					 */
					int stato = abbonamento.Stato;
					// Only 1 (proposto) and 2 (operativo) check a button; any other stored value
					// leaves both unchecked, which validate then rejects.
					switch(stato){
						case 1:
							((RadioButton)findViewById(R.id.proposto)).setChecked(true);
							break;
						case 2:
							((RadioButton)findViewById(R.id.operativo)).setChecked(true);
							break;
					}
		
					/**
					 * FORMATTAZIONE DATE
					 */
					SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.DMY);
					// Setting the duration text further down fires calculateDataFine, which
					// recomputes dataFine from dataInizio and the stored duration and overwrites
					// the end date shown here; a stored duration of 0 or a missing start clears
					// it.
					dataInizio = abbonamento.DataInizio;
					dataFine = abbonamento.DataFine;
					if(dataInizio != null)
						((TextView)findViewById(R.id.dataInizio)).setText(sdf.format(dataInizio));
					if(dataFine != null)
						((TextView)findViewById(R.id.dataFine)).setText(sdf.format(dataFine));
					
					/**
					 * FORMATTAZIONE INTERI
					 */
					((TextView)findViewById(R.id.durataMesi)).setText("" + (int)abbonamento.DurataMesi);
					((TextView)findViewById(R.id.numeroRichiami)).setText("" + (int)abbonamento.NumeroRichiami);
					((TextView)findViewById(R.id.frequenzaMesi)).setText("" + abbonamento.FrequenzaRichiami);
					((TextView)findViewById(R.id.mesiAlPrimoRichiamo)).setText("" + abbonamento.PrimoRichiamo);
					
					/**
					 * SERVIZI AGGIUNTIVI E IMPORTO
					 */
					((TextView)findViewById(R.id.serviziAggiuntivi)).setText(abbonamento.ServiziAggiuntivi);
					if(abbonamento.Importo!= null)
						((TextView)findViewById(R.id.importo)).setText("" + abbonamento.Importo);
					
					/**
					 * CONTI CORRENTI BANCARIO E POSTALE
					 */
					((TextView)findViewById(R.id.ccbancario_text)).setText(abbonamento.CCBancario);
					((TextView)findViewById(R.id.ccposte_text)).setText(abbonamento.CCPostale);
					
					/**
					 * NOME DI CHI HA STIPULATO IL CONTRATTO
					 */
					((TextView)findViewById(R.id.stipulatoa)).setText(abbonamento.Stipulato_A);
					
					/**
					 * FORMATTAZIONE DEL BOX PIVACY
					 */
					if(abbonamento.AutorizzazionePrivacy != null && abbonamento.AutorizzazionePrivacy == 1){
						((CheckBox)findViewById(R.id.chk_non_acconsente_privacy)).setChecked(true);
					}
					
					/**
					 * FORMATTAZIONE DEI RADIO BOX PER I METODI DI PAGAMENTO  
					 */
					if(abbonamento.PagamentoForma != null){
						// Stored payment codes 1 to 5, 1 to 4 and 1 to 3 check the buttons of each
						// group in order; onSave maps the buttons back to the same numbers and
						// stores 0 for no choice, so 0 or an out-of-range code leaves the group
						// unchecked.
						int pag1 = abbonamento.PagamentoForma;
						switch(pag1){
							case 1:((RadioButton)findViewById(R.id.metodo_pagamento_1_v1)).setChecked(true);break;
							case 2:((RadioButton)findViewById(R.id.metodo_pagamento_1_v2)).setChecked(true);break;
							case 3:((RadioButton)findViewById(R.id.metodo_pagamento_1_v3)).setChecked(true);break;
							case 4:((RadioButton)findViewById(R.id.metodo_pagamento_1_v4)).setChecked(true);break;
							case 5:((RadioButton)findViewById(R.id.metodo_pagamento_1_v5)).setChecked(true);break;
						}
					}
					
					if(abbonamento.PagamentoLuogo != null){
						int pag2 = abbonamento.PagamentoLuogo;
						switch(pag2){
							case 1:((RadioButton)findViewById(R.id.metodo_pagamento_2_v1)).setChecked(true);break;
							case 2:((RadioButton)findViewById(R.id.metodo_pagamento_2_v2)).setChecked(true);break;
							case 3:((RadioButton)findViewById(R.id.metodo_pagamento_2_v3)).setChecked(true);break;
							case 4:((RadioButton)findViewById(R.id.metodo_pagamento_2_v4)).setChecked(true);break;
						}
					}
						
					if(abbonamento.PagamentoModalita != null){
						int pag3 = abbonamento.PagamentoModalita;
						switch(pag3){
							case 1:((RadioButton)findViewById(R.id.metodo_pagamento_3_v1)).setChecked(true);break;
							case 2:((RadioButton)findViewById(R.id.metodo_pagamento_3_v2)).setChecked(true);break;
							case 3:((RadioButton)findViewById(R.id.metodo_pagamento_3_v3)).setChecked(true);break;
						}
					}
						
					/**
					 * FORMATTAZIONE STRINGA PER PRELEVARE QUALE È LA PERSONA CHE ESEGUE IL PAGAMENTO
					 */
					((TextView)findViewById(R.id.metodo_pagamento_intestatoa)).setText(abbonamento.Intestato_A);
					
					/**
					 * FORMATTAZIONE DEL NUMERO DI RATE
					 */
					if(abbonamento.NumeroRate != null)
						((TextView)findViewById(R.id.metodo_metodo_pagamento_nrate)).setText("" + abbonamento.NumeroRate);
					
					/**
					 * QUOTA DELLE RATE
					 */
					((TextView)findViewById(R.id.metodo_metodo_pagamento_qrate)).setText(abbonamento.QuotaRate);
					
					/**
					 * SOLA LETTURA SE L'ATTIVITA È GIÀ SINCRONIZZATA
					 */
					Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, tracingNumber);
					readOnly = att.Synced;
				}
					
				/**
				 * LOAD VALUES
				 */
				int foundPosTipo = -1;
				if(selectedTipo != null){
					for(int i = 0; i < tipo.getAdapter().getCount(); i++){
						Cursor adapterCursor = (Cursor)tipo.getAdapter().getItem(i);
						String adapterId = adapterCursor.getString(adapterCursor.getColumnIndex("_id"));
						if(selectedTipo.equals(adapterId)){
							foundPosTipo = i;
							break;
						}
					}
				}
				// When the spinner reports its selection, the listeners above overwrite
				// selectedTipo and selectedVersione with the id of the row at the selected
				// position.
				tipo.setSelection(foundPosTipo);
	
				int foundPosVersione = -1;
				if(selectedVersione != null){
					for(int i = 0; i < versione.getAdapter().getCount(); i++){
						Cursor adapterCursor = (Cursor)versione.getAdapter().getItem(i);
						int adapterId = adapterCursor.getInt(adapterCursor.getColumnIndex("_id")); 
						if(selectedVersione.equals(adapterId)){
							foundPosVersione = i;
							break;
						}
					}
				}
				versione.setSelection(foundPosVersione);
					
				// Only the contract terms are locked; the payment, account, signatory and privacy
				// fields stay editable, and the start date loses its picker listener instead of
				// being disabled.
				if(readOnly){
					findViewById(R.id.tipo).setEnabled(false);
					findViewById(R.id.versione).setEnabled(false);
					findViewById(R.id.proposto).setEnabled(false);
					findViewById(R.id.operativo).setEnabled(false);
					findViewById(R.id.dataInizio).setOnClickListener(null);
					findViewById(R.id.dataFine).setOnClickListener(null);
					findViewById(R.id.durataMesi).setEnabled(false);
					findViewById(R.id.numeroRichiami).setEnabled(false);
					findViewById(R.id.frequenzaMesi).setEnabled(false);
					findViewById(R.id.mesiAlPrimoRichiamo).setEnabled(false);
					findViewById(R.id.serviziAggiuntivi).setEnabled(false);
					findViewById(R.id.importo).setEnabled(false);
					findViewById(R.id.mesiEstGaranzia).setEnabled(false);
				}
				
				// An already processed activity hides save and delete whatever the signature flags
				// say.
				if(!deletable){
					findViewById(R.id.btn_delete).setVisibility(View.GONE);
					findViewById(R.id.btn_save).setVisibility(View.GONE);
				}
			}
		} else {
			Log.e(TAG, "Required tracingNumber parameter");
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing first keeps a showing dialog from outliving the activity's window.
		hideProgressDialog();
		// The spinner adapters own their cursors; changing to null closes them.
		if(tipo != null && tipo.getAdapter() != null)
			((SimpleCursorAdapter)tipo.getAdapter()).changeCursor(null);
		if(versione != null && versione.getAdapter() != null)
			((SimpleCursorAdapter)versione.getAdapter()).changeCursor(null);
		super.onDestroy();
	}
	
	/**
	 * MESSAGGIO DI AVVISO
	 * @param msg
	 */
	public void alert(String msg){
		// Shows the text with a single OK button that only closes the dialog; the overload below
		// does the same for a string resource.
		new AlertDialog.Builder(this)
		.setMessage(msg)
		.setNegativeButton(R.string.OK, null)
		.create()
		.show();
	}
	
	/**
	 * MESSAGGIO DI AVVISO
	 * @param msgId
	 */
	public void alert(int msgId) {
		new AlertDialog.Builder(this)
		.setMessage(msgId)
		.setNegativeButton(R.string.OK, null)
		.create()
		.show();
	}
	
	/**
	 * VALIDAZIONE LATO CLIENT DEI DATI INSERITI
	 * @return
	 */
	public boolean validate(){
		// Checks run in a fixed order (type, status, start date, the four numeric fields, end
		// date) and the first failure shows its own message and returns false, so the user sees
		// one problem at a time.
		if(selectedTipo == null){
			alert(R.string.conform_need_tipocontratto);
			return false;
		}				
			
		// The status is read from the radio group on screen, not from the stored contract.
		int idChecked = ((RadioGroup)findViewById(R.id.stato)).getCheckedRadioButtonId();
		if(idChecked != R.id.proposto && idChecked != R.id.operativo){
			alert(R.string.conform_need_stato);
			return false;
		}
		if(dataInizio == null){
			alert(R.string.conform_need_datainizio);
			return false;
		}
			
		String durataMesi = ((TextView)findViewById(R.id.durataMesi)).getText().toString();
		String numeroRichiami = ((TextView)findViewById(R.id.numeroRichiami)).getText().toString();
		String frequenzaMesi = ((TextView)findViewById(R.id.frequenzaMesi)).getText().toString();
		String mesiAlPrimoRichiamo = ((TextView)findViewById(R.id.mesiAlPrimoRichiamo)).getText().toString();
		// getText().toString() gives a string even for an empty field, so only emptiness is
		// checked here; the text is parsed later in onSave.
		if(durataMesi == null || durataMesi.isEmpty()){
			alert(R.string.conform_need_duratamesi);
			return false;
		}
		if(numeroRichiami == null || numeroRichiami.isEmpty()){
			alert(R.string.conform_need_numerorichiami);
			return false;
		}
		if(frequenzaMesi == null || frequenzaMesi.isEmpty()){
			alert(R.string.conform_need_frequenzamesi);
			return false;
		}
		if(mesiAlPrimoRichiamo == null || mesiAlPrimoRichiamo.isEmpty()){
			alert(R.string.conform_need_mesialprimo);
			return false;
		}
		
		// dataFine is null whenever calculateDataFine saw a missing, non-numeric, zero or negative
		// duration, so this check stands for a duration above zero; for example durataMesi "0"
		// passes the emptiness check above but fails here.
		if(dataFine == null){
			alert(R.string.conform_need_duratamesi_maggiore_0);
			return false;
		}
	
		return true;
	}
	
	/**
	 * SE VALIDAZIONE NON HA RISCONTRATO PROBLEMI SALVO IL MIO CONTRATTO IN LOCAL DATABASE
	 * @param v
	 * @return
	 */
	public boolean onSave(View v){
		// Returns false without saving when validation fails; callers that pass a null view use
		// the result to stop before signing, printing or opening, and the toast appears only for a
		// real button press.
		if(!validate())
			return false;
			
		// A fresh Abbonamento is filled from the form and keyed by the tracing number; the signed
		// and synced flag fields are never set on it here, so after saving the flags are taken
		// from the stored row instead.
		Abbonamento abb = new Abbonamento();
		abb.Tipo = selectedTipo;
		abb.Versione = selectedVersione;
		abb.Voucher_ID = voucherId;
		
		
		// An unchecked group reports -1, which maps to 0; validate guarantees the status is 1 or 2
		// here, but the three payment groups can still store 0.
		int idChecked = ((RadioGroup)findViewById(R.id.stato)).getCheckedRadioButtonId();
		int valStato = 0;
		switch(idChecked){
		case R.id.proposto:
			valStato = 1;
			break;
		case R.id.operativo:
			valStato = 2;
			break;
		}
		abb.Stato = valStato;
		
		int idChecked_pag1 = ((RadioGroup)findViewById(R.id.metodo_pagamento)).getCheckedRadioButtonId();
		int valStato_pag1 = 0;
		switch(idChecked_pag1){
			case R.id.metodo_pagamento_1_v1:
				valStato_pag1 = 1;
				break;
			case R.id.metodo_pagamento_1_v2:
				valStato_pag1 = 2;
				break;
			case R.id.metodo_pagamento_1_v3:
				valStato_pag1 = 3;
				break;
			case R.id.metodo_pagamento_1_v4:
				valStato_pag1 = 4;
				break;
			case R.id.metodo_pagamento_1_v5:
				valStato_pag1 = 5;
				break;
		}
		abb.PagamentoForma = valStato_pag1;
		
		int idChecked_pag2 = ((RadioGroup)findViewById(R.id.metodo_pagamento_2)).getCheckedRadioButtonId();
		int valStato_pag2 = 0;
		switch(idChecked_pag2){
			case R.id.metodo_pagamento_2_v1:
				valStato_pag2 = 1;
				break;
			case R.id.metodo_pagamento_2_v2:
				valStato_pag2 = 2;
				break;
			case R.id.metodo_pagamento_2_v3:
				valStato_pag2 = 3;
				break;
			case R.id.metodo_pagamento_2_v4:
				valStato_pag2 = 4;
				break;
		}
		abb.PagamentoLuogo = valStato_pag2;
		
		int idChecked_pag3 = ((RadioGroup)findViewById(R.id.metodo_pagamento_3)).getCheckedRadioButtonId();
		int valStato_pag3 = 0;
		switch(idChecked_pag3){
			case R.id.metodo_pagamento_3_v1:
				valStato_pag3 = 1;
				break;
			case R.id.metodo_pagamento_3_v2:
				valStato_pag3 = 2;
				break;
			case R.id.metodo_pagamento_3_v3:
				valStato_pag3 = 3;
				break;
		}
		abb.PagamentoModalita = valStato_pag3;
		
		abb.DataInizio = dataInizio;
		abb.DataFine = dataFine;
		
		// The checkbox is stored as 1 when checked and 0 otherwise; onCreate checks it again only
		// for a stored 1, so the value round-trips.
		if(((CheckBox)findViewById(R.id.chk_non_acconsente_privacy)).isChecked()){
			abb.AutorizzazionePrivacy = 1;
		} else {
			abb.AutorizzazionePrivacy = 0;
		}
		
		String durataMesi = ((TextView)findViewById(R.id.durataMesi)).getText().toString();
		String numeroRichiami = ((TextView)findViewById(R.id.numeroRichiami)).getText().toString();
		String frequenzaRichiami = ((TextView)findViewById(R.id.frequenzaMesi)).getText().toString();
		String primoRichiamo = ((TextView)findViewById(R.id.mesiAlPrimoRichiamo)).getText().toString();
		String importo = ((TextView)findViewById(R.id.importo)).getText().toString();
		String numeroRate = ((TextView)findViewById(R.id.metodo_metodo_pagamento_nrate)).getText().toString();
		String mesiEstenGaranzia = ((TextView)findViewById(R.id.mesiEstGaranzia)).getText().toString();
		
		// An empty numeric field leaves the model's value untouched; non-empty text goes through
		// parseInt or parseFloat, which throw NumberFormatException on text that is not a number.
		if(!durataMesi.isEmpty())
			abb.DurataMesi = Integer.parseInt(durataMesi);
		if(!numeroRichiami.isEmpty())
			abb.NumeroRichiami = Integer.parseInt(numeroRichiami);
		if(!frequenzaRichiami.isEmpty())
			abb.FrequenzaRichiami = Integer.parseInt(frequenzaRichiami);
		if(!primoRichiamo.isEmpty())
			abb.PrimoRichiamo = Integer.parseInt(primoRichiamo);
		if(!importo.isEmpty())
			abb.Importo = Float.parseFloat(importo);
			
		abb.ServiziAggiuntivi = ((TextView)findViewById(R.id.serviziAggiuntivi)).getText().toString();
		abb.Intestato_A = ((TextView)findViewById(R.id.metodo_pagamento_intestatoa)).getText().toString();
		if(!numeroRate.isEmpty())
			abb.NumeroRate = Integer.parseInt(numeroRate);
		abb.QuotaRate = ((TextView)findViewById(R.id.metodo_metodo_pagamento_qrate)).getText().toString();
		abb.Voucher_ID = voucherId;
		if(!mesiEstenGaranzia.isEmpty())
			abb.MesiEstensioneGaranzia = Integer.parseInt(mesiEstenGaranzia);
		
		abb.CCBancario = ((TextView)findViewById(R.id.ccbancario_text)).getText().toString();
		abb.CCPostale = ((TextView)findViewById(R.id.ccposte_text)).getText().toString();
		abb.Stipulato_A = ((TextView)findViewById(R.id.stipulatoa)).getText().toString();
		// Using the tracing number as _id ties exactly one contract to each activity, and onDelete
		// and the readers in this class use the same key.
		abb._id = tracingNumber;
		abb.saveToDB(ctx);
		
		// The signature and sync flags are refreshed from the stored row, because the object saved
		// above never carries them.
		Abbonamento abbSaved = Abbonamento.getAbbonamentoFromTN(ctx, tracingNumber);
		voucherSigned = abbSaved.VoucherSigned;
		voucherSynced = abbSaved.VoucherSynced;
		contractSigned = abbSaved.ConctractSigned;
		
		if(v != null)
			Toast.makeText(this, R.string.detail_saveok, Toast.LENGTH_LONG).show();
		
		return true;
	}
	
	/**
	 * METODO PER LA DELETE DA DATABASE LOCALE
	 * @param v
	 */
	public void onDelete(View v){
		// Does nothing for a processed activity, even when called without its button.
		if(!deletable)
			return;
		
		// With a voucher linked, DisassociaVoucherDelete starts in the background; the local
		// deletes and finish() below do not wait for it, and the task finishes the activity again
		// when the server answers.
		if(this.voucherId != null){
			onDisassociaVoucherDelete(null);
		}
		
		// Removes the contract row, then its upload-queue entry, then the signed contract file
		// A<tracingNumber>.pdf if present.
		getContentResolver().delete(Abbonamento.AbbonamentoContract.uriById(tracingNumber), null, null);
		// The queue row is the contract's type A entry; the file name is the A prefix plus the
		// tracing number.
		AppUtils.removeFromUploadQueue(this, String.valueOf(UploadQueue.getIdForTypeAndTNDocumentFrom(this, tracingNumber, UploadQueue.FileType.A, null)));
		File pdfFileStamped = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/A" + tracingNumber + ".pdf");
		if (pdfFileStamped.exists())
			pdfFileStamped.delete();
		
		finish();
	}
	
	/**
	 * DISASSOCIO VOUCHER
	 * @param v
	 */
	public void onDisassociaVoucher(View v){
		// With no voucher only an information dialog appears; otherwise DisassociaVoucher asks the
		// server and, on success, clears the voucher fields and saves the contract again.
		if (voucherId != null) 
			new DisassociaVoucher().execute();
		else
			new AlertDialog.Builder(this)
		  		   .setMessage("Nessun voucher associato")
		  		   .setNegativeButton(R.string.OK, null)
		  		   .show();
	}
	
	/**
	 * DISSOCIO VOUCHER SE PROCEDENDO PER LA DELETE
	 * @param v
	 */
	public void onDisassociaVoucherDelete(View v){
		if (voucherId != null) 
			new DisassociaVoucherDelete().execute();
	}
	
	/**
	 * VOUCHER OPZIONI DALLA QUALE POSSO ASSOCIARE O VISUALIZZARE IL VOUCHER
	 * @param v
	 */
	public void onVoucherOptions(View v){
		// The options list and the offset toAdd depend on whether a voucher is linked, whether
		// V<tracingNumber>.pdf exists, whether the signing app is installed and on the voucher
		// flags; when the file exists, the app is installed and the voucher is not signed, no
		// branch matches and optArray keeps its empty initial array.
		String[] optArray = new String[0];
		int toAdd = 0;
		
		if (voucherId != null) {
			File voucherFile = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/V" + tracingNumber + ".pdf");
			
			if(voucherFile.exists()){ 
				
				if (!AppUtils.isAppInstalled("com.dalnedor.appfirmagrafocerta.vaillant", this)) {
					optArray = getResources().getStringArray(R.array.associated_voucher_options_without_signature);
				} else if (voucherSynced && voucherSigned) {
					toAdd = 3;
					optArray = 	getResources().getStringArray(R.array.associated_voucher_options_apri_stampa);
				} else if (voucherSigned) {
					toAdd = 1;
					optArray = 	getResources().getStringArray(R.array.associated_voucher_options2);
				}
					
			} else if (!AppUtils.isAppInstalled("com.dalnedor.appfirmagrafocerta.vaillant", this)){
				optArray = getResources().getStringArray(R.array.associated_voucher_options_without_signature2);
			} else {
				optArray = getResources().getStringArray(R.array.associated_voucher_options);
			}
			
		} else {
			optArray = getResources().getStringArray(R.array.not_associated_voucher_options);
		}
	  	
	  	// SPOSTAMENTO DELL'INDICE DELLA SCELTA IN BASE ALLE OPZIONI MOSTRATE
	  	final int toAddFin = toAdd;
	  	
	  	new AlertDialog.Builder(this)
	  		   .setTitle("Opzioni Voucher")
	  		   .setItems(optArray, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// With no voucher every item, whatever its index, starts the
							// association flow.
							if(voucherId == null){
								onAssociaVoucher(null);
							} else {
								// The request carries the product's brand, serial number and
								// purchase date plus the voucher id; it is built for every choice,
								// though only the sign and preview cases pass it on.
								Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, tracingNumber);
								Map<String, Object> optionalData = new HashMap<String, Object>();
								optionalData.put("marchio", att.Prodotto_Marchio);
								optionalData.put("matricola", att.Prodotto_Matricola);
								optionalData.put("dataAcquisto", att.Prodotto_DataAcquisto);
								optionalData.put("voucherId", voucherId);
								PdfFileRequest  pdfRequest = new PdfFileRequest(PdfFileRequest.DocType.VOUCHER, att._id, optionalData);
								
								switch (toAddFin + which) {
									case 0 : onDisassociaVoucher(null); break;
									case 1 : signVoucher(pdfRequest); break;
									case 2 : showPreviewVoucher(pdfRequest); break;
									case 3 : openVoucher(); break;
									case 4 : printVoucher(); break;
								}
								
							}
						}
					})
	  		   .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
		  			@Override
		  			public void onClick(DialogInterface dialog, int which) {
		  				dialog.dismiss();
		  			}
		  	    }).create().show();
	}
	
	/**
	 * ANTEPRIMA DEL VOUCHER
	 * @param pdfRequest
	 */
    private void showPreviewVoucher(PdfFileRequest pdfRequest) {
		// The download task hides the progress dialog before calling back, so it is shown again
		// here for the conversion, which runs on a plain thread and returns to the UI thread both
		// on success and on failure.
		new DownloadVoucherTask(new FileResponseListener() {
			@Override
			public void onFileReceived(final File file) {
				showProgressDialog();
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							final File tempPreviewFile = FileUtils.newPdfTempFile();
							AppUtils.pdfToPngInPdf(ctx, file, tempPreviewFile);
					        
					        runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideProgressDialog();
									startActivity(AppUtils.openPdfViewer(tempPreviewFile));
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideProgressDialog();
								}
							});
						}
					}
				}).start();
			}
		}).execute(pdfRequest);
    }
	
	/**
	 * SALVO IL CONTRATTO, SCARICO IL PDF DEL VOUCHER E LO INVIO ALLA FIRMA
	 * @param pdfRequest
	 */
    private void signVoucher(PdfFileRequest pdfRequest) {
    	// Nothing happens if the save fails. With the signing app, the downloaded file is handed
    	// over with the voucher request code and onActivityResult later renames the signed temp
    	// file to V<tracingNumber>.pdf; without it, the download is renamed straight to that name
    	// and opened, and voucherSigned is not set on this path.
    	if(onSave(null))
    		new DownloadVoucherTask(new FileResponseListener() {
				@Override
				public void onFileReceived(final File pdfFileStamped) {
					boolean hasDalnedor = AppUtils.isAppInstalled("com.dalnedor.appfirmagrafocerta.vaillant", Contract.this);
					if(hasDalnedor) {
						AppUtils.showInformatiBeforeSign(pdfFileStamped, act, tracingNumber, REQ_DALNEDOR_VOUCHER_SIGNATURE);
					} else {
						File pdfFinal = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/V" + tracingNumber + ".pdf");
						if (pdfFileStamped.exists()) {
							pdfFileStamped.renameTo(pdfFinal);
							openVoucher();
						}
					}
				}
			}).execute(pdfRequest);
    }
    
    /**
     * VOUCHER DA APRIRE OPZIONE
     */
    private void openVoucher() { 
		// The final voucher file exists only after a signature result or the no-app rename in
		// signVoucher; otherwise the user gets a not-found message.
		File voucherToOpen = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/V" + tracingNumber + ".pdf");
		
		if(!voucherToOpen.exists())
			new AlertDialog.Builder(this)
	  		.setMessage(R.string.conform_msg_document_voucher_not_found)
	  		.setPositiveButton(R.string.OK, null).create().show();
		else
			new OpenVoucherTask(this).execute(voucherToOpen);
	}
    
    /**
     * Renders V<tracingNumber>.pdf into printing.png, the same image file onPrint writes, and
     * passes its absolute path to PrintFileService under the "file" extra; any exception is only
     * logged.
     */
    private void printVoucher() {
    	File voucherToPrint = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/V" + tracingNumber + ".pdf");
		if (!voucherToPrint.exists())
			new AlertDialog.Builder(this)
		   .setMessage(R.string.conform_msg_document_voucher_not_found)
		   .setPositiveButton(R.string.OK, null).create().show();
		else {
	        File pngFileTo = new File(Environment.getExternalStorageDirectory(), "vaillantagenda/pdfs/printing.png");
	        try {
				AppUtils.pdfToPNG(this, voucherToPrint, pngFileTo);
				
				Intent printIntent = new Intent(this, PrintFileService.class);
				printIntent.putExtra("file", pngFileTo.getAbsolutePath());
				startService(printIntent);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
    }
    
	/**
	 * DISABILITO L'ABILITAZIONE DEI PULSANTI PER LO STATO DI AVVIO DELLE OPERAZIONI
	 * SE È ASSOCIATO UN VOUCHER
	 */
	public void disableStato(){
		// The radio group and both of its buttons are disabled so the status cannot change while a
		// voucher is linked; enableStato below restores all three.
		findViewById(R.id.stato).setEnabled(false);
		findViewById(R.id.proposto).setEnabled(false);
		findViewById(R.id.operativo).setEnabled(false);
	}
	
	/**
	 * ABILITAZIONE DEGLI STATI SE NON È ASSOCIATO NESSUN VOUCHER
	 */
	public void enableStato(){
		findViewById(R.id.stato).setEnabled(true);
		findViewById(R.id.proposto).setEnabled(true);
		findViewById(R.id.operativo).setEnabled(true);
	}
	
	/**
	 * DETERMINO SE UN CONTRATO È ASSOCIABILE IN BASE ALLO STATO
	 * @return
	 */
	public boolean canAssociaVoucher(){
		// Reads the status of the stored contract, so a change of the radio buttons counts only
		// after it has been saved; with no stored row the result is false.
		Cursor c = getContentResolver().query(Abbonamento.AbbonamentoContract.uriById(tracingNumber), new String[]{"Stato"}, null, null, null);
		try {
			if(c.moveToNext()){
				return c.getInt(c.getColumnIndex("Stato")) == 2;
			}
		} finally {
			c.close();
		}
		return false;
	}
	
	/**
	 * ASSOCIO VOUCHER SE POSSIBILE
	 * @param v
	 */
	public void onAssociaVoucher(View v){
		// Checks run in this order: a linked voucher shows a message, a status other than 2 asks
		// for operativo, an open activity of type ACCENSIONE must be synced first, and only then
		// is the list of free vouchers fetched.
		if(voucherId == null){
			if(canAssociaVoucher()){
				if (!Attivita.AttivitaTipo.ACCENSIONE.equals(attTipo) || attClosed)
					new GetVoucherDisponibili().execute();
				else{
					alert("Devi prima sincronizzare l'accensione per poter associare un voucher");
				}
			} else {
				new AlertDialog.Builder(this)
			   .setMessage(R.string.conform_need_operativo)
			   .setNegativeButton(R.string.OK, null).create().show();
			}
		}
		else{
			new AlertDialog.Builder(this)
			   .setMessage(R.string.voucher_already_added)
			   .setNegativeButton(R.string.OK, null).create().show();
		}
	}
	
	/**
	 * ASSOCIO IL VOUCHER SELEZIONATO DALLA LISTA DEI DISPONIBILI
	 * @param v
	 */
	public void onSelectedVoucher(Voucher v){
		// The fields are set before the task starts because AssociaVoucher reads them for the
		// request and the local row; a rejected association clears them again.
		voucherId = v.id;
		voucherSN = v.snVoucher;
		voucherME = v.mesiEstensioneGaranzia;
		
		new AssociaVoucher().execute();
	}
	
	
	/**
	 * ON ACTIVITY RESULT
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled; the read-only request code used to open the viewer has no
		// case here and its result is ignored.
		switch (requestCode) {
			case REQ_DALNEDOR_SIGNATURE:
				if (resultCode == Activity.RESULT_OK) {
					// The contract is signed on tmp2.pdf, the file generatePDF stamps; after
					// signing it is renamed to A<tracingNumber>.pdf, queued as type A and the
					// signed flag is stored, and a missing temp file skips all of this.
					File pdfFileStamped = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/tmp2.pdf");
					File pdfFinal 		= new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/A" + tracingNumber + ".pdf");
					if (pdfFileStamped.exists()) {
						pdfFileStamped.renameTo(pdfFinal); // file firmato
						AppUtils.addToUploadQueue(this, tracingNumber, UploadQueue.FileType.A, pdfFinal, null);
						
						Abbonamento abbonamento = Abbonamento.getAbbonamentoFromTN(ctx, tracingNumber);
						abbonamento.ConctractSigned = true;
						contractSigned = true;
						abbonamento.saveToDB(ctx);
						
						// Once the contract is signed, save and delete are hidden so the stored
						// contract and the signed PDF stay in step.
						if(AppUtils.isAppInstalled("com.dalnedor.appfirmagrafocerta.vaillant", this)) {
							findViewById(R.id.view_btn_delete).setVisibility(View.GONE);
				        	findViewById(R.id.btn_delete).setVisibility(View.GONE);
				        	findViewById(R.id.view_btn_save).setVisibility(View.GONE);
				        	findViewById(R.id.btn_save).setVisibility(View.GONE);
						} 
					}
					
					// Runs for every OK result, whether or not the signed file was found, handing
					// the result intent over with DocumentFrom.A.
					AppUtils.saveInformativaAndAddToUploadQueue(this, tracingNumber, data, DocumentFrom.A);
					
				}
				break;
			case REQ_DALNEDOR_VOUCHER_SIGNATURE:
				if (resultCode == Activity.RESULT_OK) {
					// This path must name the same file getTempVoucherPdf builds from
					// C.PDF_FOLDER, because that is where DownloadVoucherTask wrote the voucher
					// before it went to signing.
					File pdfFileStamped = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/tmpVoucherToSign.pdf");
					File pdfFinal 		= new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/V" + tracingNumber + ".pdf");
					if (pdfFileStamped.exists()) {
						pdfFileStamped.renameTo(pdfFinal); // file firmato
						AppUtils.addToUploadQueue(this, tracingNumber, UploadQueue.FileType.V, pdfFinal, null);
						
						Abbonamento abbonamento = Abbonamento.getAbbonamentoFromTN(ctx, tracingNumber);
						// The chained assignment updates the field and the stored model together,
						// so onVoucherOptions sees the new flag without reloading.
						abbonamento.VoucherSigned = voucherSigned = true;
						abbonamento.saveToDB(ctx);
						
						if(AppUtils.isAppInstalled("com.dalnedor.appfirmagrafocerta.vaillant", this)) {
							findViewById(R.id.view_btn_delete).setVisibility(View.GONE);
				        	findViewById(R.id.btn_delete).setVisibility(View.GONE);
							findViewById(R.id.tipo).setEnabled(false);
							
							LinearLayout myLayout = (LinearLayout) findViewById(R.id.date_contratto); 
							for(int i = 0; i < myLayout.getChildCount(); i++){
							    View view = myLayout.getChildAt(i);
							    view.setEnabled(false);
							}
							
							myLayout = (LinearLayout) findViewById(R.id.richiami_contratto); 
							for(int i = 0; i < myLayout.getChildCount(); i++){
							    View view = myLayout.getChildAt(i);
							    view.setEnabled(false);
							}
						} 
					}
					
					AppUtils.saveInformativaAndAddToUploadQueue(this, tracingNumber, data, DocumentFrom.V);
					
				}
			break;
		}
	}

	/**
	 * GENERO PDF TEMPORANEO DA FIRMARE CON STAMPA
	 * @return
	 */
	public File generatePDF() {
		// Saves first, copies the template chosen by the Marchio of the selected contract type
		// (not the activity's marchio) into tmp.pdf, stamps it into tmp2.pdf and deletes tmp.pdf;
		// codes 01 and 04 use the first template and 02, 10 and 12 the second.
		File pdfFileStamped = null;
		
		if(onSave(null)){
			File pdfFile = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/tmp.pdf");
			pdfFileStamped = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/tmp2.pdf");
			
			try {
				String brand = null;
				Cursor ctype = getContentResolver().query(AbbonamentoTipo.AbbonamentoTipoContract.uriById(selectedTipo), new String[]{"Marchio"}, null, null, null);
				try {
					if(ctype.moveToNext())
						brand = ctype.getString(ctype.getColumnIndex("Marchio"));
				} finally {
					ctype.close();
				}
				
				if(brand != null){
					if("01".equals(brand) || "04".equals(brand)){
						AppUtils.rawToFile(this, R.raw.contratto_vaillant, pdfFile);
					} else if("02".equals(brand) || "10".equals(brand) || "12".equals(brand)){
						AppUtils.rawToFile(this, R.raw.contratto_hsd, pdfFile);
					} else {
						// A type whose Marchio matches neither template returns null without a
						// message, while a type row with no Marchio shows a toast below.
						return null;
					}
				} else {
					Toast.makeText(ctx, "Non è possibile firmare un contratto per questo tipo di abbonamento", Toast.LENGTH_SHORT).show();
					return null;
				}
			} catch (IOException ex) {
				// A failed template copy is only logged; stamping still runs and the exists check
				// below decides the result.
				Log.e(TAG, ex.getMessage(), ex);
			}
			
			PDFStamper.stampContratto(this, tracingNumber, pdfFile, pdfFileStamped);
			pdfFile.delete();
			if (!pdfFileStamped.exists())
				pdfFileStamped = null;
		}
		
		// Null when validation or saving failed, when no template matches the contract type, or
		// when stamping made no file.
		return pdfFileStamped;
	}
	
	/**
	 * ON SIGN IN OPZIONE
	 * @param v
	 */
	public void onSign(View v){
		// onSave runs here and generatePDF saves again; only a stamped file reaches the
		// informative step, with the contract signature request code.
		if(onSave(null)){
			File pdfFileStamped = generatePDF();
			
			if (pdfFileStamped != null)
				AppUtils.showInformatiBeforeSign(pdfFileStamped, act, tracingNumber, REQ_DALNEDOR_SIGNATURE);
		}
	}

	/**
	 * ON PRINT
	 * @param v
	 */
	public void onPrint(View v){
		// Without the signing app a freshly stamped, unsigned PDF is printed; with it, printing
		// needs the signed A<tracingNumber>.pdf and asks the user to sign first when it is
		// missing.
		if(!AppUtils.isAppInstalled("com.dalnedor.appfirmagrafocerta.vaillant", this)) {
			File pdfFileStamped = generatePDF();
			
			if (pdfFileStamped != null) {
		        File pngFileTo = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/printing.png");
		        try {
					AppUtils.pdfToPNG(this, pdfFileStamped, pngFileTo);
					
					Intent printIntent = new Intent(this, PrintFileService.class);
					printIntent.putExtra("file", pngFileTo.getAbsolutePath());
					startService(printIntent);
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		} else {
			
			File pdfFileStamped = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/A" + tracingNumber + ".pdf");
			if (!pdfFileStamped.exists()) {
				new AlertDialog.Builder(this)
					   .setMessage(R.string.gform_firma_prima)
					   .setNegativeButton(R.string.OK, null).create().show();
			} else {
				// setFormFlattening(true) before close writes the form fields into printing.pdf as
				// fixed content; the streams are closed in finally, and IOException or
				// DocumentException is only logged before the PNG step still runs on printing.pdf.
				File pdfFileTo = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/printing.pdf");
		        try {
		        	FileInputStream fis = new FileInputStream(pdfFileStamped);
		        	FileOutputStream fos = new FileOutputStream(pdfFileTo);
					try{
						PdfReader pdfReader = new PdfReader(fis);
						PdfStamper stamper = new PdfStamper(pdfReader, fos);
						stamper.setFormFlattening(true);
						stamper.close();
					} finally {
						fis.close();
						fos.close();
					}
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (DocumentException e) {
					Log.e(TAG, e.getMessage(), e);
				}

		        File pngFileTo = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/printing.png");
		        try {
					AppUtils.pdfToPNG(this, pdfFileTo, pngFileTo);
					
					Intent printIntent = new Intent(this, PrintFileService.class);
					printIntent.putExtra("file", pngFileTo.getAbsolutePath());
					startService(printIntent);
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * ON OPEN PDF
	 * @param v
	 */
	public void onOpenPDF(View v){
		// The PDF is opened only after a successful save, so the stamped content matches the
		// stored contract.
		if(onSave(null)){
			new PrintPdfTask().execute();
		}
	}
	
	
	/**
	 * PRELEVO LA DATA DI INIZIO
	 */
	View.OnClickListener dataInizioOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The one-element array is a mutable flag the inner listeners can share, since
			// captured locals must be effectively final; the negative button clears it so a
			// date-set callback arriving after cancel is ignored.
			final boolean[] dateSet = new boolean[]{ true };
			Calendar calendar = Calendar.getInstance();
			// The picker opens on the current start date, or on today when none is set.
			calendar.setTime(dataInizio == null ? new Date() : dataInizio);
			
			DatePickerDialog datePickerDialog = new DatePickerDialog(Contract.this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int y, int  m, int d){
					if(dateSet[0]){
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, y);
						calendar.set(Calendar.MONTH, m);
						calendar.set(Calendar.DAY_OF_MONTH, d);
				
						// The time is reset to midnight so the start is a whole day and the end
						// computed from it keeps no time part.
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						
						dataInizio = calendar.getTime();
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
						((TextView)findViewById(R.id.dataInizio)).setText(sdf.format(dataInizio));
						
						// A new start recalculates the end exactly as editing the duration does.
						calculateDataFine.afterTextChanged(((EditText)findViewById(R.id.durataMesi)).getText());
					}
				} 
	      	}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	      	
	      	datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DatePickerDialog.BUTTON_NEGATIVE){
						dateSet[0] = false;
					}
				}
	      	});
	      	
	      	datePickerDialog.show();
		}
	};
	
	/**
	 * PRELEVO LA DATA DI FINE
	 */
	View.OnClickListener dataFineOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final boolean[] dateSet = new boolean[]{ true };
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dataFine == null ? new Date() : dataFine);
			
			DatePickerDialog datePickerDialog = new DatePickerDialog(Contract.this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int y, int  m, int d){
					if(dateSet[0]){
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, y);
						calendar.set(Calendar.MONTH, m);
						calendar.set(Calendar.DAY_OF_MONTH, d);
				
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						
						dataFine = calendar.getTime();
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
						((TextView)findViewById(R.id.dataFine)).setText(sdf.format(dataFine));
					}
				} 
	      	}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	      	
	      	datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DatePickerDialog.BUTTON_NEGATIVE){
						dateSet[0] = false;
					}
				}
	      	});
	      	
	      	datePickerDialog.show();
		}
	};	

	/**
	 * CALCOLO LA DATA DI FINE DELL'ABBONAMENTO
	 */
	TextWatcher calculateDataFine = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// The duration is read from the field rather than from s, so calls from the date
			// picker and from text edits behave alike; empty or non-numeric text leaves mesi at 0.
			int mesi = 0;
			try {
				mesi = Integer.valueOf(((EditText)findViewById(R.id.durataMesi)).getText().toString());
			}
			catch (NullPointerException | NumberFormatException ex) {
			}
			
			if(dataInizio != null && mesi > 0){
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(dataInizio);
				// The end is the start plus the months, minus one day: a start on the 10th with 12
				// months ends on the 9th of the same month a year later, and a start on the 31st
				// with 1 month is clamped by Calendar to the 30th of a 30-day month and then ends
				// on the 29th.
				calendar.add(Calendar.MONTH, mesi);
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				
				dataFine = calendar.getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				((TextView)findViewById(R.id.dataFine)).setText(sdf.format(dataFine));
			}
			else{
				// With no start or a duration of 0 or less, the end is cleared, which validate
				// then reports.
				dataFine = null;
				((TextView)findViewById(R.id.dataFine)).setText("");
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	
		}
	}; 
		
	/**
	 * TASK PER OTTENERE I VOUCHER DISPONIBILI DA WEB SERVICE 
	 *
	 */
	private class GetVoucherDisponibili extends AsyncTask<Void, Void, RESTResponse>{
		@Override
		protected RESTResponse doInBackground(Void... params) {
			// Asks the free-voucher endpoint for the vouchers of this activity's marchio; the body
			// is expected to be a JSON list of Voucher.
			List<NameValuePair> paramList = new ArrayList<>();
        	paramList.add(new BasicNameValuePair("marchio", marchio));
        	
        	return RestServices.httpGET(ctx, "api/Voucher/GetVoucherDisponibili", paramList);
		}
		@Override
    	protected void onPostExecute(RESTResponse response) {
			// A failed call is only logged through printCallData and no dialog is shown; a body
			// that fails to parse also returns silently.
			if(!response.isOk())
    			response.printCallData();
			else {
				List<Voucher> voucherList;
				try {
					voucherList = JsonUtils.jsonToList(response.response, Voucher.class);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
				
				if(voucherList.size() == 0){
					alert(R.string.voucher_no_voucher_to_attach);
				}
				else{
					// Each label shows the voucher's id and serial number, and the tapped index
					// picks the same element of voucherList for onSelectedVoucher.
					String[] labels = new String[voucherList.size()];
					for(int i = 0; i < labels.length; i++)
						labels[i] = "(ID: " + voucherList.get(i).id + ") S/N: " + voucherList.get(i).snVoucher;
					new AlertDialog.Builder(Contract.this)
				  		   .setTitle(R.string.conform_select_voucher)
				  		   .setItems(labels, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onSelectedVoucher(voucherList.get(which));
									}
								})
				  		   .setNegativeButton("Annulla", null).create().show();
				}
			}
    	}
	}
	
	/**
	 * TASK PER DISASSOCIARE IL VOUCHER AL DATABASE DI WEB SERVICE
	 *
	 */
	private class DisassociaVoucherDelete extends AsyncTask<Void, Void, Boolean>{
		/**
		 * Holds the shared progress dialog; onPreExecute sets its message, which stays on the
		 * dialog afterwards.
		 */
		private ProgressDialog progress;
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				List<NameValuePair> paramList = new ArrayList<>();
				paramList.add(new BasicNameValuePair("idVoucher", String.valueOf(voucherId)));
				// The local association rows for this voucher are deleted only when the server
				// call succeeds.
				RESTResponse response = RestServices.httpGET(ctx, "api/Voucher/DisAssociaVoucher", paramList);
				
				boolean deleted = false;
				if(response.isOk()) {
					deleted = true;
					
					getContentResolver().delete(VoucherAssociazione.VoucherAssociazioneContract.CONTENT_URI, "voucher=?", new String[] {String.valueOf(voucherId)});
				} else {
					response.printCallData();
				}
				
				return deleted;
			} catch (OperationCanceledException ex){
				Log.e(TAG, ex.getMessage(), ex);
				ex.printStackTrace();
			}
			
			return false;
		}
		
		@Override
		protected void onPreExecute() {
			progress = pDialog;
			progress.setMessage(getString(R.string.conform_on_disassoc));
			progress.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(progress != null) progress.dismiss();
			
			// On success the voucher fields are cleared and a toast confirms the deletion; either
			// way the activity then finishes.
			if (result){
				voucherId = null;
				voucherSN = null;
				voucherME = null;
				Toast.makeText(ctx, "Contratto cancellato con successo", Toast.LENGTH_SHORT).show();
			}
			
			Contract.this.finish();
		}
	}
	
	
	/**
	 * TASK PER DISASSOCIARE IL VOUCHER
	 *
	 */
	class DisassociaVoucher extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			// Asks the server to drop the link and, only on success, deletes the local association
			// rows for this voucher id.
			try{
				boolean result = false;
				List<NameValuePair> paramList = new ArrayList<>();
				paramList.add(new BasicNameValuePair("idVoucher", String.valueOf(voucherId)));
				RESTResponse response = RestServices.httpGET(ctx, "api/Voucher/DisAssociaVoucher", paramList);
				if(response.isOk())
					result = true;
				else
					response.printCallData();
				
				boolean deleted = false;
				if(result){
					deleted = true;
					
					getContentResolver().delete(VoucherAssociazione.VoucherAssociazioneContract.CONTENT_URI, "voucher=?", new String[] {String.valueOf(voucherId)});
				}
				
				return deleted;
			} catch (OperationCanceledException ex){
				Log.e(TAG, ex.getMessage(), ex);
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute already runs on the UI thread, so runOnUiThread runs the body straight
			// away.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result){
						voucherId = null;
						voucherSN = null;
						voucherME = null;
						// onSave stores the cleared Voucher_ID only if validation passes;
						// otherwise the validation message appears and the stored contract keeps
						// the old voucher id.
						onSave(null);
						
						((TextView)findViewById(R.id.voucherAssociato)).setText("");
						((TextView)findViewById(R.id.mesiEstGaranzia)).setText("");
						enableStato();
						
						new AlertDialog.Builder(Contract.this)
				  		   .setMessage(R.string.conform_on_disassociato)
				  		   .setNegativeButton(R.string.OK, null).create().show();
					}
				}
			});
		}
	}
	
	/**
	 * TASK PER ASSOCIARE IL VOUCHER AL DATABASE DI WEB SERVICE
	 *
	 */
	class AssociaVoucher extends AsyncTask<Void, Void, Integer>{
		@Override
		protected Integer doInBackground(Void... params) {
			try{
				// The server answers with an integer code, 1 meaning success; only then is the
				// local association row inserted, or updated when one already exists for this
				// serial number and voucher.
				Integer result = null;
				List<NameValuePair> paramList = new ArrayList<>();
				paramList.add(new BasicNameValuePair("matricola", matricola));
				paramList.add(new BasicNameValuePair("idVoucher", String.valueOf(voucherId)));
				RESTResponse response = RestServices.httpGET(ctx, "api/Voucher/AssociaVoucher", paramList);
				response.printCallData();
				if(response.isOk())
					result = Integer.valueOf(response.response);
				
				if(result != null && result == 1){
					Cursor c = getContentResolver().query(VoucherAssociazione.VoucherAssociazioneContract.CONTENT_URI, new String[] {"_id"}, "matricola=? and voucher=?", new String[] {matricola, String.valueOf(voucherId)}, null);
					try {
						ContentValues cv = new ContentValues();
						cv.put("matricola", matricola);
						cv.put("voucher", voucherId);
						cv.put("seriale", voucherSN);
						cv.put("mesiEst", voucherME);
						if(!c.moveToNext()){
							getContentResolver().insert(VoucherAssociazione.VoucherAssociazioneContract.CONTENT_URI, cv);
						}
						else{
							int id = c.getInt(c.getColumnIndex("_id"));
							getContentResolver().update(VoucherAssociazione.VoucherAssociazioneContract.uriById(String.valueOf(id)), cv, null, null);
						}
					} finally {
						c.close();
					}
				}
				
				return result;
			} catch (OperationCanceledException ex){
				Log.e(TAG, ex.getMessage(), ex);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// null means the call failed or was cancelled and shows a generic server error.
			if(result == null){
				new AlertDialog.Builder(ctx)
				.setMessage("Errore del server")
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
			} else if(result != 1){
				// Any code other than 1 clears the voucher fields; -1, -2 and -3 have their own
				// messages and any other code shows an empty message.
				voucherId = null;
				voucherSN = null;
				voucherME = null;
				String message = "";
				
				switch(result) {
					case -1 : message = "Voucher già associato"; break;
					case -2 : message = "non è possibile associare un voucher per questa matricola, i motivi potrebbero essere: su questo tipo di prodotto non si può applicare l'estensione di garanzia oppure sono trascorsi più di 180 giorni dalla data di attivazione"; break;
					case -3 : message = "Il voucher non esiste più"; break;
				}
				new AlertDialog.Builder(ctx)
					.setMessage(message)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();
			}
			else{
				// On success the contract is saved with its new Voucher_ID, the voucher values are
				// shown, the status is locked and, after OK, the options dialog opens again for
				// the next step.
				onSave(null);
				
				if(voucherSN != null)
					((TextView)findViewById(R.id.voucherAssociato)).setText(String.valueOf(voucherSN));
				if(voucherME != null)
					((TextView)findViewById(R.id.mesiEstGaranzia)).setText(String.valueOf(voucherME));
				
				disableStato();
				
				new AlertDialog.Builder(Contract.this)
				   .setMessage(R.string.conform_on_associato)
				   .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							onVoucherOptions(null);
						}
					}).create().show();
			}
		}
	}
	
    /**
     * Posts the request to the PDF endpoint and writes the response stream into getTempVoucherPdf,
     * so each run overwrites the same temp file; the listener is called on the UI thread and only
     * when that file exists, otherwise an alert appears.
     */
    private class DownloadVoucherTask extends AsyncTask<PdfFileRequest, Void, File> {
		FileResponseListener listener;
		
		DownloadVoucherTask(FileResponseListener listener) {
			this.listener = listener;
		}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
		
		@Override
		protected File doInBackground(PdfFileRequest... params) {
			RESTResponse resp = RestServices.httpPOSTreadFile(ctx, "api/PdfPrinter/GetPdfDocumentByType", params[0]);
			
			File file = null;
			if (!resp.isOk()) {
				resp.printCallData();
			} else {
				file = AppUtils.createFileFromInputStream(resp.is, getTempVoucherPdf());
			}
			
			return file;
		}

		@Override
		protected void onPostExecute(File voucher) {
			hideProgressDialog();
			
			if(voucher != null && voucher.exists())
				listener.onFileReceived(voucher);
			else
				alert("Non è stato possibile ricevere il pdf da firmare");
		}
	}
	
	/**
	 * Chooses which contract PDF to open: a freshly generated one when the signing app is missing
	 * or the signed file does not exist yet, otherwise a converted copy of the signed file.
	 */
	private class PrintPdfTask extends AsyncTask<Void, Void, File> {
		private File generatedPdf;
		
		@Override
		protected void onPreExecute() {
			showProgressDialog();
			// generatePDF reads the views and may show a toast, so it runs here on the UI thread.
			if (!AppUtils.isAppInstalled("com.dalnedor.appfirmagrafocerta.vaillant", ctx)
					|| !new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/A" + tracingNumber + ".pdf").exists())
				generatedPdf = generatePDF();
		}
		
		@Override
		protected File doInBackground(Void... params) {
			// Without the app the result is the PDF generated in onPreExecute, or null when
			// generation failed.
			if (!AppUtils.isAppInstalled("com.dalnedor.appfirmagrafocerta.vaillant", ctx)) {
				File pdfFileStamped = generatedPdf;
				if(pdfFileStamped != null){
					return pdfFileStamped;
				}
			}
			else {
				File pdfFileStamped = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/A" + tracingNumber + ".pdf");
				if (!pdfFileStamped.exists()) {
					File genPdfFile = generatedPdf;
					if(genPdfFile != null){
						return genPdfFile;
					}
				} else {
					// The signed file is converted into Contratto_<tracingNumber>.pdf and that
					// file is returned whether or not the conversion succeeded.
					File pdfFileFlatted = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/Contratto_" + tracingNumber + ".pdf");
					
					try {
						AppUtils.pdfToPngInPdf(ctx, pdfFileStamped, pdfFileFlatted);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return pdfFileFlatted;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(File result) {
			hideProgressDialog();
			
			if(result != null){
				// The file is opened in any app that handles PDF, using the read-only request code
				// that onActivityResult ignores.
				Uri path = Uri.fromFile(result);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				
				startActivityForResult(intent, DALNEDOR_READ_ONLY);
			}
		}
	}
	
	/**
	 * PDF TEMPORANEO DEL VOUCHER DA FIRMARE
	 * @return
	 */
    public static File getTempVoucherPdf() {
		// Temp file shared by DownloadVoucherTask, which writes the downloaded voucher there, and
		// by the voucher signature result, which renames it to the final voucher file.
		return new File(C.PDF_FOLDER + "tmpVoucherToSign.pdf");
	}
    
	private void showProgressDialog() {
		// Skips showing while the activity is finishing, since its window is being torn down.
		if(!isFinishing())
			pDialog.show();
	}
	
	private void hideProgressDialog() {
		// Can be called when the dialog is not showing, as onDestroy and every task's completion
		// do.
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
	}
	
	/**
	 * Keeps its own context field, which hides the activity's ctx inside this task.
	 */
	private class OpenVoucherTask extends AsyncTask<File, Void, File> {
		private Context ctx;
		
		public OpenVoucherTask(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
		
		@Override
		protected File doInBackground(File... params) {
			// The voucher is converted into Voucher_<tracingNumber>.pdf; a failure sets the result
			// to null, which leads to the not-found alert.
			File pdfFileFlatted = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/Voucher_" + tracingNumber + ".pdf");
			try {
				AppUtils.pdfToPngInPdf(ctx, params[0], pdfFileFlatted);
			} catch (Exception e) {
				e.printStackTrace();
				pdfFileFlatted = null;
			}
			
			return pdfFileFlatted;
		}
		
		@Override
		protected void onPostExecute(File flattedFile) {
			hideProgressDialog();
			// Only an existing converted file is opened, again with the read-only request code.
			if(flattedFile != null && flattedFile.exists()) {
				Uri path = Uri.fromFile(flattedFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				
				startActivityForResult(intent, DALNEDOR_READ_ONLY);
			} else {
				alert("Non ho trovato il voucher firmato");
			}
		}
	};
}
