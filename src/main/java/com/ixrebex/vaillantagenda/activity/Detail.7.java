package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.interfaces.ProgressDialogHandler;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaRicambi;
import com.ixrebex.vaillantagenda.models.AttributiCAT;
import com.ixrebex.vaillantagenda.models.Famiglia;
import com.ixrebex.vaillantagenda.models.Marchio;
import com.ixrebex.vaillantagenda.models.Prodotto;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.models.sync.MainDataSync;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.DateUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Screen for viewing and editing one activity, and for inserting a new one when insertingNew is
 * set. Before the contract or label screens are opened, the current data is saved first.
 */
public class Detail extends Activity
	implements EditAttivitaInterface, ResponseInterface, ProgressDialogHandler
{

	private static final String TAG = AppUtils.tag(Detail.class);
	private boolean insertingNew = false;
	private Date insertingStartDate = null;
	private Date insertingEndDate = null;
	private Date plannedDate = null;

	private EditText mCustRagioneSocTxt;
	private EditText mCustIndirizzoTxt;
	private EditText mCustCivicoTxt;
	private EditText mCustTelefonoTxt;
	private EditText mCustCellulareTxt;
	private EditText mCustLocalitaTxt;
	private EditText mCustEmailTxt;
	private String mCustComuneCapId;
	private Integer mCustId;
	private EditText mCustNoteTxt;
	private EditText mInstRagioneSocTxt;
	private EditText mInstIndirizzoTxt;
	private EditText mInstCivicoTxt;
	private EditText mInstTelefonoTxt;
	private EditText mInstCellulareTxt;
	private EditText mInstEmailTxt;
	private String mInstComuneCapId;
	private Integer mInstId;
	private Date mDataAcquisto;
	private Date mDataInstallazione;
	private Date mDataPrimaAccensione;
	private CheckBox mProdFuoriNormaTxt;
	private EditText mProdMatricolaTxt;
	private Attivita.AttivitaTipo mType;
	private EditText mAttNoteAggiuntiveTxt;
	private EditText mAttDifettoLamentatoTxt;
	private String mTracingNumber;
	private List<AttivitaEseguite> mAttivitaEseguiteList;
	private Attivita.AttivitaTipo newOpType;
	private String buId = null;
	private String marchioId = null;
	private String famigliaId = null;
	private String prodottoId = null;
	private String prodottoVersioneTxt = null;
	private String prodottoTiplogiaCodice = null;

	private Context ctx;

	public void onNewSave(View v)
	{
		if (validateNew())
		{
			try
			{
				MainDataSync newDataSync = new MainDataSync();
				Attivita attivita = new Attivita();
				attivita.Cliente_Nome_Cognome = mCustRagioneSocTxt.getText().toString();
				attivita.Cliente_Indirizzo = mCustIndirizzoTxt.getText().toString();
				attivita.Cliente_NumeroCivico = mCustCivicoTxt.getText().toString();
				attivita.Cliente_Telefono = mCustTelefonoTxt.getText().toString();
				attivita.Cliente_IdComuneCap = mCustComuneCapId;
				attivita.Cliente_Localita = mCustLocalitaTxt.getText().toString();
				attivita.Cliente_Email = mCustEmailTxt.getText().toString();
				attivita.Cliente_Cellulare = mCustCellulareTxt.getText().toString();
				attivita.Cliente_ID = mCustId;
				attivita.Cliente_Note = mCustNoteTxt.getText().toString();
				attivita.Installatore_Cellulare = mInstCellulareTxt.getText().toString();
				attivita.Installatore_Indirizzo = mInstIndirizzoTxt.getText().toString();
				attivita.Installatore_Nome_Cognome = mInstRagioneSocTxt.getText().toString();
				attivita.Installatore_NumeroCivico = mInstCivicoTxt.getText().toString();
				attivita.Installatore_Telefono = mInstTelefonoTxt.getText().toString();
				attivita.Installatore_IdComuneCap = mInstComuneCapId;
				attivita.Installatore_Email = mInstEmailTxt.getText().toString();
				attivita.Installatore_ID = mInstId;
				attivita.Prodotto_BusinessUnit = buId;
				attivita.Prodotto_Marchio = marchioId;
				// The family and the product are stored by their codes, looked up from the
				// selected ids. A null id stays null.
				attivita.Prodotto_Famiglia =
					(famigliaId != null) ? Famiglia.getFamigliaFromId(ctx, famigliaId).codFamiglia : null;
				attivita.Prodotto_Modello =
					(prodottoId != null) ? Prodotto.getProdottoFromId(ctx, prodottoId).codProdotto : null;
				attivita.Prodotto_DataAcquisto = mDataAcquisto == null ? null : mDataAcquisto;
				attivita.Prodotto_Installazione = mDataInstallazione == null ? null : mDataInstallazione;
				attivita.Prodotto_DataPrimaAccensione =
					(mDataPrimaAccensione != null) ? mDataPrimaAccensione : null;
				attivita.Prodotto_FuoriNorma = mProdFuoriNormaTxt.isChecked();
				attivita.Prodotto_Matricola = mProdMatricolaTxt.getText().toString();
				attivita.Prodotto_Tipologia = prodottoTiplogiaCodice;
				attivita.Prodotto_Versione = prodottoVersioneTxt;
				SimpleDateFormat sdfHHMM = DateUtils.getSdf(DateUtils.Format.HHMM);
				attivita.Attivita_Data_ProgrammazioneVisita = plannedDate;
				// Only the time of day of the start and end is kept here. The day comes from
				// plannedDate. A null start or end makes format throw, and the catch below only
				// logs it.
				attivita.Attivita_Ora_ProgrammazioneVisitaInizio = sdfHHMM.format(insertingStartDate);
				attivita.Attivita_Ora_ProgrammazioneVisitaFine = sdfHHMM.format(insertingEndDate);
				attivita.Attivita_Note_Aggiuntive = mAttNoteAggiuntiveTxt.getText().toString();
				attivita.Attivita_DifettoLamentato = mAttDifettoLamentatoTxt.getText().toString();
				// An explicit new type keeps ACCENSIONE, and any other value becomes INTERVENTO.
				// Without one, the screen's current type is used.
				if (newOpType != null)
				{
					if (Attivita.AttivitaTipo.ACCENSIONE.equals(newOpType))
					{
						attivita.Attivita_Tipo = Attivita.AttivitaTipo.ACCENSIONE;
					}
					else
					{
						attivita.Attivita_Tipo = Attivita.AttivitaTipo.INTERVENTO;
					}
				}
				else
				{
					attivita.Attivita_Tipo = mType;
				}
				// A null _id marks the record as new for the send task.
				attivita._id = null;
				newDataSync.attivita = attivita;
				new TaskSendNew().execute(newDataSync);
			}
			catch (Exception ex)
			{
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
	}

	public void onNewClose(View v)
	{
		finish();
	}

	public void onContratto(View v)
	{

		// Navigation happens only after a successful save. The activity is then re-read by tracing
		// number, so the checks below use the stored values, not the form.
		if (onSave(null))
		{
			Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);
			String matricola = att.Prodotto_Matricola;
			String attivitaTipo = att.Attivita_Tipo.name();
			String marchio = Marchio.getMarchioFromId(ctx, att.Prodotto_Marchio).description;
			Boolean closed = att.Closed;
			if (matricola == null || matricola.isEmpty())
			{
				new AlertDialog.Builder(this).setMessage(R.string.conform_matricola_richiesta)
					.setNegativeButton(R.string.OK, null).create().show();
			}
			else if (marchio == null || marchio.isEmpty())
			{
				new AlertDialog.Builder(this).setMessage(R.string.conform_marchio_richiesto)
					.setNegativeButton(R.string.OK, null).create().show();
			}
			else
			{
				Intent intent = new Intent(this, Contract.class);
				intent.putExtra("tracingNumber", mTracingNumber);
				// The brand sent on is the form's marchioId. The check above uses the stored
				// activity's brand.
				intent.putExtra("marchio", marchioId);
				intent.putExtra("attTipo", attivitaTipo);
				intent.putExtra("attClosed", closed);
				startActivity(intent);
			}
		}
	}

	public void onEtichette(View v)
	{
		if (onSave(null))
		{
			// Printing labels requires a network connection. Without one, only a message is shown.
			if (!AppUtils.isNetworkAvailable(this))
			{
				new AlertDialog.Builder(this).setMessage(R.string.no_network_message)
					.setNegativeButton(R.string.OK, null).create().show();
			}
			else
			{
				String matricola = mProdMatricolaTxt.getText().toString();

				List<String> ricambi = new ArrayList<>();
				List<String> motivi = new ArrayList<>();
				boolean atLeastOneToPrint = false;
				// ricambi and motivi are filled together, so the same index refers to the same
				// spare part in both arrays passed to Etichette.
				for (AttivitaEseguite attivita : mAttivitaEseguiteList)
				{
					for (AttivitaRicambi ricambio : attivita.ricambiList)
					{
						if (ricambio.Etichetta)
						{
							atLeastOneToPrint = true;
							// Keeps only the text before the first hyphen, trimmed. For example,
							// "ABC123 - Valvola" becomes "ABC123", and a value with no hyphen is
							// kept whole.
							ricambi.add(ricambio.CodiceRicambio.replaceAll("-.*", "").trim());
							motivi.add(ricambio.MotivoSostituzione.replaceAll("-.*", "").trim());
						}
					}
				}

				// If no spare part is flagged for a label, only a message is shown and Etichette
				// is not opened.
				if (!atLeastOneToPrint)
				{
					new AlertDialog.Builder(this).setMessage("Non ci sono ricambi da stampare")
						.setNeutralButton("Ok", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}).create().show();
				}
				else
				{
					Intent intent = new Intent(this, Etichette.class);
					intent.putExtra("tracingNumber", mTracingNumber);
					intent.putExtra("matricola", matricola);
					intent.putExtra("ricambi", ricambi.toArray(new String[0]));
					intent.putExtra("motivi", motivi.toArray(new String[0]));
					startActivity(intent);
				}
			}
		}
	}

	public void changeDataAcquisto(View v)
	{
		// A one-element array so the anonymous listeners can share and change the flag. Cancel
		// clears it, so a date-set callback that arrives after Cancel is ignored.
		final boolean[] dateSet =
			new boolean[] { true };
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mDataAcquisto == null ? new Date() : mDataAcquisto);
		DatePickerDialog datePickerDialog =
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker dp, int y, int m, int d)
				{
					if (dateSet[0])
					{
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, y);
						cal.set(Calendar.MONTH, m);
						cal.set(Calendar.DAY_OF_MONTH, d);
						// Time is zeroed so the stored value is midnight of the picked day. The
						// comparison with plannedDate then depends only on the day.
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						mDataAcquisto = cal.getTime();
						// When editing, a day after the planned visit date raises an alert and
						// leaves the label unchanged. The field has already taken the new value at
						// this point. New insertions skip the check, since plannedDate may not be
						// set.
						if (!insertingNew && mDataAcquisto.after(plannedDate))
						{
							alert(R.string.detail_after_planned);
						}
						else
						{
							// Labels show dates as day/month/year, for example 05/03/2021.
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
							((TextView) findViewById(R.id.txt_prod_dataacquisto)).setText(sdf
								.format(mDataAcquisto));
						}
					}
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
				.get(Calendar.DAY_OF_MONTH));

		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.Cancel),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface di, int i)
				{
					if (i == DialogInterface.BUTTON_NEGATIVE)
					{
						dateSet[0] = false;
					}
				}
			});
		datePickerDialog.show();
	}

	public void changeDataInstallazione(View v)
	{
		// Same cancel flag as in changeDataAcquisto.
		final boolean[] dateSet =
			new boolean[] { true };
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mDataInstallazione == null ? new Date() : mDataInstallazione);
		DatePickerDialog datePickerDialog =
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker dp, int y, int m, int d)
				{
					if (dateSet[0])
					{
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, y);
						cal.set(Calendar.MONTH, m);
						cal.set(Calendar.DAY_OF_MONTH, d);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						mDataInstallazione = cal.getTime();
						if (!insertingNew && mDataInstallazione.after(plannedDate))
						{
							alert(R.string.detail_after_planned);
						}
						else
						{
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
							((TextView) findViewById(R.id.txt_prod_datainstallazione))
								.setText(sdf.format(mDataInstallazione));
						}
					}
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
				.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.Cancel),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface di, int i)
				{
					if (i == DialogInterface.BUTTON_NEGATIVE)
					{
						dateSet[0] = false;
					}
				}
			});
		datePickerDialog.show();
	}

	public void changeDataPrimaAccensione(View v)
	{
		// Same cancel flag as in changeDataAcquisto.
		final boolean[] dateSet =
			new boolean[] { true };
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mDataPrimaAccensione == null ? new Date() : mDataPrimaAccensione);
		DatePickerDialog datePickerDialog =
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker dp, int y, int m, int d)
				{
					if (dateSet[0])
					{
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, y);
						cal.set(Calendar.MONTH, m);
						cal.set(Calendar.DAY_OF_MONTH, d);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						mDataPrimaAccensione = cal.getTime();
						if (!insertingNew && mDataPrimaAccensione.after(plannedDate))
						{
							alert(R.string.detail_after_planned);
						}
						else
						{
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
							((TextView) findViewById(R.id.txt_prod_dataprimaaccensione))
								.setText(sdf.format(mDataPrimaAccensione));
						}
					}
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
				.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.Cancel),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface di, int i)
				{
					if (i == DialogInterface.BUTTON_NEGATIVE)
					{
						dateSet[0] = false;
					}
				}
			});
		datePickerDialog.show();
	}

	public void populateDatiInstallatore()
	{
		try
		{
			ContentResolver cr = getContentResolver();
			ContentProviderClient cpc =
				cr.acquireContentProviderClient(AttributiCAT.AttributiCATContract.CONTENT_URI);
			// Only the first row of the provider is used, and only three of the requested columns
			// fill the installer fields. An empty cursor leaves the fields untouched.
			Cursor c =
				cpc.query(AttributiCAT.AttributiCATContract.CONTENT_URI, new String[]
					{
							"cap",
							"cellulare",
							"codice",
							"codice_fiscale",
							"comune",
							"denominazione",
							"email",
							"iban",
							"indirizzo",
							"LetDM372008",
							"partita_iva",
							"provincia",
							"sped_cap",
							"sped_comune",
							"sped_denominazione",
							"sped_indirizzo",
							"sped_provincia",
							"telefono",
							"tipologia_cat" }, null, null, null);
			try
			{
				if (c.moveToNext())
				{
					String nome = c.getString(c.getColumnIndex("denominazione"));
					String indirizzo = c.getString(c.getColumnIndex("indirizzo"));
					String telefono = c.getString(c.getColumnIndex("telefono"));
					mInstRagioneSocTxt.setText(nome);
					mInstIndirizzoTxt.setText(indirizzo);
					mInstTelefonoTxt.setText(telefono);
				}
			}
			finally
			{
				// The cursor is closed even when reading a column throws.
				c.close();
			}
		}
		catch (RemoteException ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the text of a TextView or EditText. For any other view it logs the mismatch and
	 * returns null.
	 */
	private String getTextFromView(View view)
	{
		String textFromForm = null;
		if (view instanceof TextView)
		{
			textFromForm = ((TextView) view).getText().toString();
		}
		else if (view instanceof EditText)
		{
			textFromForm = ((EditText) view).getText().toString();
		}
		else
		{
			Log.d(TAG, "Non ho trovato corrispondenze");
		}
		return textFromForm;
	}
}
