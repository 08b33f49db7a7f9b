package com.ixrebex.vaillantagenda.activity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.AttivitaNonCodificateListAdapter;
import com.ixrebex.vaillantagenda.interfaces.ProgressDialogHandler;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaNonCodificate;
import com.ixrebex.vaillantagenda.models.DatiTecnico;
import com.ixrebex.vaillantagenda.models.Famiglia;
import com.ixrebex.vaillantagenda.models.Prodotto;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.restws.RestTask;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.widget.AttivitaEseguiteWidget;
import com.ixrebex.vaillantagenda.widget.CustomTimePickerDialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Detail screen for the attivita identified by mTracingNumber. It saves the form to the local
 * database and queues it for sending.
 */
public class Detail extends Activity implements EditAttivitaInterface, ResponseInterface, ProgressDialogHandler{

	private String mTracingNumber; // codice identificativo dell'attivita'
	private AttivitaNonCodificateListAdapter mAttivitaNonCodificateListAdapter;

	private Context ctx;
	private List<AttivitaEseguite> mAttivitaEseguiteList;
	private List<AttivitaNonCodificate> mAttivitaNonCodList;

	// form elements
	private CheckBox mAttRichiamoEffettuatoChk;
	private EditText mAttNoteAggiuntiveTxt;
	private EditText mAttDifettoLamentatoTxt;
	private EditText mProdMatricolaTxt;
	private String buId = null,marchioId = null, famigliaId = null, prodottoId = null;
    private String prodottoVersioneTxt = null, prodottoTiplogiaCodice = null;

	private EditText mCustRagioneSocTxt;
	private EditText mCustIndirizzoTxt;
	private EditText mCustCivicoTxt;
	private EditText mCustCellulareTxt;
	private EditText mCustTelefonoTxt;
	private EditText mCustEmailTxt;
	private String mCustComuneCapId;
	private EditText mCustLocalitaTxt;
	private EditText mCustNoteTxt;

	private String mCustCodiceFiscale;

	private String  mCustInQualitaDi;
	private String  mCustInterno;
	private String  mCustPiano;
	private String  mCustScala;
	private String  mCustZona;
	private String  mCustPalazzo;
	private String  mCustZonaColore;
	private String  mCustPiva;

	private Integer  mCustId;

	private CheckBox mProdFuoriNormaTxt;
	private Date mDataPrimaAccensione;
	private Date mDataInstallazione;
	private Date mDataAcquisto;

	private EditText mInstRagioneSocTxt;
	private EditText mInstIndirizzoTxt;
	private EditText mInstCivicoTxt;
	private EditText mInstCellulareTxt;
	private EditText mInstTelefonoTxt;
	private EditText mInstEmailTxt;
	private String mInstComuneCapId;

	/**
	 * State flags of the attivita. When any of them is set, onPianificazione offers the reduced
	 * options.
	 */
	private boolean mClosed;
	private boolean mToSend;
	private boolean mSynced;
	
	private Integer mInstId;

	private TextView mCustCodiceText;

	private AttivitaEseguiteWidget mAttivitaEseguiteWidget;
	/**
	 * Original start and end of the attivita, used as the bounds when reducing the schedule.
	 */
	private Calendar calInizio;
	private Calendar calFine;


	// gestione onSave
	public boolean onSave(View view){

		// Validation runs first, and a failure leaves the database untouched. Clearing focus lets
		// the focused field finish any pending edit before its text is read.
		if(validate()){
		View v = getCurrentFocus();
		if (v != null)
			v.clearFocus();
		}else
			return false;

		// The record is reloaded by tracing number so that a deletion made by synchronization is
		// caught before anything is written.
		Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);

        //Check if attivita still exists!!
        if (att != null){
            // salvataggio di tutti i campi
            att.Attivita_EseguitoRichiamo = mAttRichiamoEffettuatoChk.isChecked();
            att.Attivita_Note_Aggiuntive = mAttNoteAggiuntiveTxt.getText().toString();
            att.Prodotto_DataAcquisto = mDataAcquisto;
            att.Prodotto_Installazione = mDataInstallazione;
            att.Prodotto_DataPrimaAccensione = mDataPrimaAccensione;
            att.Prodotto_Matricola = mProdMatricolaTxt.getText().toString();
            att.Prodotto_BusinessUnit = buId;
            att.Prodotto_Marchio = marchioId;
            att.Prodotto_Famiglia = Famiglia.getFamigliaFromId(ctx, famigliaId).codFamiglia;
            att.Prodotto_Modello = Prodotto.getProdottoFromId(ctx, prodottoId).codProdotto;
            att.Prodotto_FuoriNorma = mProdFuoriNormaTxt.isChecked();
            att.Prodotto_Tipologia = prodottoTiplogiaCodice;
            att.Prodotto_Versione = prodottoVersioneTxt;
            att.Installatore_ID = mInstId;
            att.Installatore_Email = mInstEmailTxt.getText().toString();
            att.Installatore_IdComuneCap = mInstComuneCapId;
            att.Installatore_Telefono =  mInstTelefonoTxt.getText().toString();
            att.Installatore_Cellulare = mInstCellulareTxt.getText().toString();
            att.Installatore_Indirizzo = mInstIndirizzoTxt.getText().toString();
            att.Installatore_Nome_Cognome = mInstRagioneSocTxt.getText().toString();
            att.Installatore_NumeroCivico = mInstCivicoTxt.getText().toString();
            att.Cliente_ID = mCustId;
            att.Cliente_Cellulare = mCustCellulareTxt.getText().toString();
            att.Cliente_Codice = mCustCodiceText.getText().toString();
            att.Cliente_Email = mCustEmailTxt.getText().toString();
            att.Cliente_IdComuneCap = mCustComuneCapId;
            att.Cliente_Indirizzo = mCustIndirizzoTxt.getText().toString();
            att.Cliente_Nome_Cognome = mCustRagioneSocTxt.getText().toString();
            att.Cliente_NumeroCivico = mCustCivicoTxt.getText().toString();
            att.Cliente_Localita = mCustLocalitaTxt.getText().toString();
            att.Cliente_Telefono = mCustTelefonoTxt.getText().toString();
            att.Cliente_Cellulare = mCustCellulareTxt.getText().toString();
            att.Cliente_Note = mCustNoteTxt.getText().toString();
            att.Cliente_CodiceFiscale = mCustCodiceFiscale;
            att.Cliente_InQualitaDi = mCustInQualitaDi;
            att.Cliente_Interno = mCustInterno;
            att.Cliente_Piano = mCustPiano;
            att.Cliente_Scala = mCustScala ;
            att.Cliente_Zona = mCustZona;
            att.Cliente_Palazzo = mCustPalazzo;
            att.Cliente_ZonaColore = mCustZonaColore;
            att.Cliente_PIVA = mCustPiva ;
            att.Attivita_DifettoLamentato =  mAttDifettoLamentatoTxt.getText().toString();


            att.saveToDB(ctx);

            // The toast appears only for the save and send buttons. Any other view, or null, saves
            // silently.
            if(view != null && (view.getId() == R.id.btn_salva || view.getId() == R.id.btn_invia))
                Toast.makeText(this, R.string.detail_saveok, Toast.LENGTH_SHORT).show();


            // salvataggio di tutte le attivita' eseguite presenti
            mAttivitaEseguiteList = mAttivitaEseguiteWidget.attivitaEseguiteList;

            // Saving stops at the first failed row and returns false. The Attivita row is already
            // saved at that point, but pending deletions and savePreFatture are skipped.
            for(AttivitaEseguite attivita : mAttivitaEseguiteList) {
                Result operResult = attivita.saveToDB(ctx);
                if (! operResult.isOk())
                    return false;
            }

            // salvataggio di tutte le attivita' non codificate presenti
            mAttivitaNonCodList = mAttivitaNonCodificateListAdapter.getUpdatedList();

            for(AttivitaNonCodificate attNonCod : mAttivitaNonCodList) {
                Result operResult = attNonCod.saveToDB(ctx);
                if (! operResult.isOk())
                    return false;
            }



        }else{
            Toast.makeText(this, "Attività cancellata da backend", Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        // salva per le attivita' da cancellare quelle da rimuovere
        AttivitaNonCodificate.deleteRowsFromIdList(ctx, mAttivitaNonCodificateListAdapter.getAttivitaNcToDeleteList());
        mAttivitaNonCodificateListAdapter.resetAttivitaNcToDelete(); // reset of Deleted attivita_nc from view

        // invia le prefatture su backend
        savePreFatture(false);

		// true means the Attivita, all executed and non-coded rows, and the deletions were all
		// processed.
		return true;
	}
	//fine onSave

	public void onSaveAndSend(View view){

		// prima di chiudere l'op effettua un salvataggio

        if (onSave(null)) {

            // dopo il salvataggio setta il campo tosend di attivita' a true
            Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);
            // An attivita that is already closed goes straight to the send queue without asking
            // for confirmation.
            if (att.Closed) {
                ContentValues cv = new ContentValues();
                // Synced is reset so the record is treated as not yet synchronized.
                cv.put("ToSend", true);
                cv.put("Synced", false);
                Attivita.updateAttivitaFromTN(ctx, mTracingNumber, cv);

                // setta l'attivita' come tosend (e quindi da sincronizzare)
                UploadQueue.setFileToSendFromTN(ctx, mTracingNumber);

                // lancia la sincronizzazione dati
                finish();

                AppUtils.forceOperationSync(ctx);
            } else {
                new AlertDialog.Builder(this).setMessage("Sei sicuro di voler concludere l'attività e metterla in sincronizzazione?")
                        .setPositiveButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton("Si",
                                new DialogInterface.OnClickListener() {
                                    // The confirming action is bound to the button labelled "Si",
                                    // which is set as the negative button. "No" only dismisses the
                                    // dialog.
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // chiude l'attivita' e setta il campo tosend a true
                                        ContentValues cv = new ContentValues();
                                        cv.put("ToSend", true);
                                        // Unlike the already-closed branch, this also sets Closed,
                                        // then queues the upload and starts the sync.
                                        cv.put("Closed", true);
                                        cv.put("Synced", false);
                                        Attivita.updateAttivitaFromTN(ctx, mTracingNumber, cv);

                                        // setta l'attivita' come tosend (e quindi da sincronizzare)
                                        UploadQueue.setFileToSendFromTN(ctx, mTracingNumber);

                                        // lancia la sincronizzazione dati
                                        finish();

                                        AppUtils.forceOperationSync(ctx);
                                    }
                                }).create().show();
            }
        }

	}

	protected void riduciAttivita() {
		
		// 24-hour format, e.g. 14:05. It is used for both the old and new labels.
		final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		
        // These are copies, so calInizio and calFine stay untouched until the request is sent.
        // They act as the bounds for the checks in Conferma.
        final Calendar calendarDalle = Calendar.getInstance();
		calendarDalle.setTime(calInizio.getTime());
		
        final Calendar calendarAlle = Calendar.getInstance();
		calendarAlle.setTime(calFine.getTime());
		
		AlertDialog alertDialog = new AlertDialog.Builder(ctx)
        .setTitle("Riduci Orario")
        .setNegativeButton("Annulla",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                	  dialog.dismiss();
                  }
                  })
        .setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				boolean newDalleChanged = true;
				boolean newAlleChanged  = true;
				// Each copy equals its original only while its time is untouched. In that case the
				// side counts as unchanged, and if neither side changed nothing is sent.
				if(calendarDalle.equals(calInizio)){
					calendarDalle.setTime(calInizio.getTime()); // remove changes
					newDalleChanged = false;
				}
				if(calendarAlle.equals(calFine)){
					calendarAlle.setTime(calFine.getTime()); // remove changes
					newAlleChanged = false;
				}
					
				if(!newAlleChanged && !newDalleChanged)
					Toast.makeText(ctx, "Nessuna modificata applicata", Toast.LENGTH_SHORT).show();
				else{


					// The new start may not be earlier than the original start, and the new end
					// may not be later than the original end. comparisonAlle starts at -1, so a
					// start that is too early is rejected without ever comparing the end.
					int comparisonDalle = calendarDalle.getTime().compareTo(calInizio.getTime());
					int comparisonAlle = -1;
					if(comparisonDalle >= 0){
					   // The reduced end is moved 30 minutes earlier before sending, even when
					   // only the start changed. For example, original 09:00–12:00 with a new end
					   // of 11:00 is sent as 10:30, and an unchanged 12:00 end is sent as 11:30.
					   comparisonAlle = calendarAlle.getTime().compareTo(calFine.getTime());
						if(comparisonAlle <= 0) {
                            calendarAlle.add(Calendar.MINUTE, -30);
                        }
					}
                    if(comparisonDalle < 0 || comparisonAlle > 0)
                        Toast.makeText(ctx, "Inserito un orario non corretto", Toast.LENGTH_SHORT).show();
					else {

						// inserimento corretto verso il servizio
						
						EditAttivitaInterface.EditAttivita ea = new EditAttivitaInterface.EditAttivita();
						ea.tnAttivita = Detail.this.mTracingNumber;
						// set the new time

						ea.OrarioInizio = new Date(calendarDalle.getTimeInMillis());
						ea.OrarioFine = new Date(calendarAlle.getTimeInMillis());
						
						// set the action
						ea.TipoAzione = TipoOperazione.S;
						
				         // request the batch of attivita
				        RestTask.EditAttivitaTask editTask = new RestTask().new EditAttivitaTask(ctx);
	                    editTask.execute(new EditAttivitaInterface.EditAttivita[]{ea});
					}
				}
				
				
			}
		}).create();
		
        LayoutInflater inflater = alertDialog.getLayoutInflater();
		View customAlert = inflater.inflate(R.layout.riduci_orario, null);
		alertDialog.setView(customAlert);
		
		// The dialog is shown before the findViewById lookups below, because the content set with
		// setView is only attached once the dialog is shown.
		alertDialog.show();
			
		final TimePickerDialog.OnTimeSetListener listenerDalle, listenerAlle;

        final TextView newAlle = (TextView) alertDialog.findViewById(R.id.riduci_orario_dialog_new_minute);
        final TextView newDalle = (TextView) alertDialog.findViewById(R.id.riduci_orario_dialog_new_hour);
        final ImageView newDalleIcon = (ImageView) alertDialog.findViewById(R.id.riduci_orario_dialog_new_dalle_button);
        final ImageView newAlleIcon = (ImageView) alertDialog.findViewById(R.id.riduci_orario_dialog_new_alle_button);
        
        TextView oldDalle = (TextView ) alertDialog.findViewById(R.id.riduci_orario_dialog_old_dalle);
        TextView oldAlle = (TextView ) alertDialog.findViewById(R.id.riduci_orario_dialog_old_alle);
        
        // The old labels are filled before any edit, so they show the original schedule.
        oldDalle.setText(formatter.format(calendarDalle.getTime()));
        oldAlle.setText(formatter.format(calendarAlle.getTime()));
        
        newDalle.setText(formatter.format(calendarDalle.getTime()));
        newAlle.setText(formatter.format(calendarAlle.getTime()));
        
        listenerDalle = new TimePickerDialog.OnTimeSetListener() {
        	public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
            	// The time is applied only while the picker is on screen. onTimeSet calls that
            	// arrive when the picker is not shown leave the chosen time unchanged.
            	if(view.isShown()){
	                // Only hour and minute are replaced. Date, seconds and milliseconds stay those
	                // of the original, so the comparisons in Conferma work within the same day.
	                calendarDalle.set(Calendar.HOUR_OF_DAY, hourOfDay);
	                calendarDalle.set(Calendar.MINUTE, minuteOfHour);
	
	                newDalle.setText(formatter.format(calendarDalle.getTime()));
            	}
            }
        };
        
        listenerAlle = new TimePickerDialog.OnTimeSetListener() {
        	public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
            	if(view.isShown()){
            		calendarAlle.set(Calendar.HOUR_OF_DAY, hourOfDay);
            		calendarAlle.set(Calendar.MINUTE, minuteOfHour);
	
	           		newAlle.setText(formatter.format(calendarAlle.getTime()));
            	}
            }
        };
        
        // Both pickers are built once per dialog and start from the original times, not from the
        // copies.
        final CustomTimePickerDialog ctpdDalle = new CustomTimePickerDialog(ctx, listenerDalle, calInizio.get(Calendar.HOUR_OF_DAY), calInizio.get(Calendar.MINUTE), true);       
        final CustomTimePickerDialog ctpdAlle = new CustomTimePickerDialog(ctx, listenerAlle, calFine.get(Calendar.HOUR_OF_DAY), calFine.get(Calendar.MINUTE), true);
        
        newDalleIcon.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View clicked) {				
				ctpdDalle.show();				
			}
		});
        
        newAlleIcon.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View clicked) {				
				ctpdAlle.show();				
			}
		});
        
        alertDialog.show();
	}


	public void onPianificazione(View v){

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Opzioni");

		LinkedHashMap<DatiTecnico.Permissions, Integer> mapPermissionTecnico = DatiTecnico.getPermissionsMap(ctx);
		
		// Once the attivita is queued, synced or closed, the options come from
		// getPermissionsCopyMap instead of the full map.
		if(mToSend  || mSynced || mClosed)
			mapPermissionTecnico = DatiTecnico.getPermissionsCopyMap(ctx);

		final LinkedHashMap<DatiTecnico.Permissions, Integer> mapTecnico = mapPermissionTecnico;
		String labelPerms[];

		List<String> labelList = new ArrayList<String>();

		// LinkedHashMap keeps insertion order, so label index i matches the i-th entry. The click
		// handler relies on this to map "which" back to a permission.
		for (Map.Entry<DatiTecnico.Permissions, Integer> permission : mapTecnico.entrySet()){
			labelList.add(getString(permission.getValue()));
		}
		
		labelPerms = labelList.toArray(new String[labelList.size()]);

		ad.setItems(labelPerms, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// which contains the item selected from the list
				@SuppressWarnings("unchecked")
				Map.Entry<DatiTecnico.Permissions, Integer> l = (Map.Entry<DatiTecnico.Permissions, Integer>) mapTecnico.entrySet().toArray()[which];

				Intent intent = new Intent(Detail.this.ctx, SelectSlot.class);

                switch(l.getKey()){	
				// Cancella l'attivita' clicked
			case CANCELLA_ATTIVITA:
				deleteAttivita();
				break;
				// Copia l'attivita' clicked
			case COPIA_ATTIVITA:
				intent.putExtra("id", Detail.this.mTracingNumber);
				// requestCode 2 marks a copy and 1 a move. Both open SelectSlot with the same
				// tracing number.
				startActivityForResult(intent, 2);// Activity is started with requestCode 2
				break;
				// Sposta l'attivita' clicked
			case SPOSTA_ATTIVITA:
                intent.putExtra("id", Detail.this.mTracingNumber);
                startActivityForResult(intent, 1);// Activity is started with requestCode 1
				break;
				//riduci attività
			case RIDUCI_ATTIVITA:
				riduciAttivita();
				break;
				default:
					break;
				}
			}

		});
		

		ad.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {      
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		
		ad.create().show();
	}
}
