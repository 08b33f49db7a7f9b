package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.PreventivoAdapter;
import com.ixrebex.vaillantagenda.adapters.TipologieSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.VersioniSpinnerAdapter;
import com.ixrebex.vaillantagenda.interfaces.ProgressDialogHandler;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaRichiamo;
import com.ixrebex.vaillantagenda.models.ComuniCap;
import com.ixrebex.vaillantagenda.models.ListItemWithIcon;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.TipologiaProdotto;
import com.ixrebex.vaillantagenda.models.VersioneProdotto;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.restws.RestTask;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.widget.NestedListView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Detail screen for one activity. It runs in one of four modes: insertingNew, rePlanning or
 * copyAndPlanning show the "new" panel, and with none of these set it edits the activity found by
 * mTracingNumber.
 */
public class Detail extends Activity implements EditAttivitaInterface, ResponseInterface, ProgressDialogHandler {

	private static final String TAG = AppUtils.tag(Detail.class);
	private Context ctx;
	/**
	 * Accordion headers. Entry i is paired by index with acc_ctx[i], its collapsible content, so
	 * both arrays must list sections in the same order.
	 */
	private static final int[] acc = new int[] { R.id.acc_1, R.id.acc_2, R.id.acc_3, R.id.acc_4,
			R.id.acc_5, R.id.acc_6, R.id.acc_7, R.id.acc_8, R.id.acc_9 };

	private boolean insertingNew = false;
	private boolean rePlanning = false;
	private boolean copyAndPlanning = false;
	private Attivita.AttivitaTipo newOpType;
	private Date insertingStartDate = null;
	private Date insertingEndDate = null;
	private Date plannedDate = null;
	private boolean mClosed;

	// Prodotti
	private String prodottoId = null;
	private String prodottoCodice = null;
	private String prodottoVersioneTxt = null;
	private String prodottoTiplogiaCodice = null;

	private EditText mProdMatricolaTxt;
	private VersioniSpinnerAdapter mVersioniSpinnerAdapter;
	private TipologieSpinnerAdapter mTipologieSpinnerAdapter;
	private Spinner mProdVersioneTxt;
	private Spinner mProdTipologiaTxt;
	private TextView mProdDataAcquistoTextView;
	private TextView mProdDataPrimaInstallTextView;
	private TextView mProdDataAccensioneTextView;
	private Date mDataAcquisto;
	private Date mDataInstallazione;
	private Date mDataPrimaAccensione;

	List<ListItemWithIcon> options = new ArrayList<ListItemWithIcon>();
	ListItemWithIcon itemRottamazione = new ListItemWithIcon("Rottamazione", R.drawable.accoda_on, 2);
	ListItemWithIcon itemCartolina = new ListItemWithIcon("Cartolina di prima accensione", R.drawable.icon_cartolina_on, 3);

	private String giornoAttivita;
	private String oraInizio;
	private String oraFine;
	private Calendar calInizio;
	private Calendar calFine;

	private boolean alreadyProcessed;
	private boolean mToSend;
	private boolean mSynced;
	private Attivita.AttivitaTipo mType;

	private CheckBox mAttRichiamoEffettuatoChk;
	private String mTracingNumber;
	private NestedListView mPrevListView;
	private List<Preventivo> mPrevList;
	private PreventivoAdapter mPrevAdapter;

	private Integer mCustId;
	private Integer mInstId;
	private String mCustComuneCapId;
	private String mInstComuneCapId;
	private AutoCompleteTextView mCustComuneCapAutoTxt;
	private AutoCompleteTextView mInstComuneCapAutoTxt;

	private void updateUI() {

		final SimpleDateFormat sdfDMY = DateUtils.getSdf(DateUtils.Format.DMY);
		SimpleDateFormat sdfHHMM = DateUtils.getSdf(DateUtils.Format.HHMM);
		SimpleDateFormat sdfYMD = DateUtils.getSdf(DateUtils.Format.YMD);
		for (int id : DYN_EDITABLE_IDS) {
			View v = (View) findViewById(id);
			v.setEnabled(true);
		}

		// The loop stops at the shorter of the two arrays, and a pair with either view absent from
		// the layout gets no click handler.
		for (int i = 0; i < acc.length && i < acc_ctx.length; i++) {
			final View vacc = findViewById(acc[i]);
			final View vacc_ctx = findViewById(acc_ctx[i]);
			if (vacc != null && vacc_ctx != null) {
				vacc.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (vacc_ctx.getVisibility() == View.VISIBLE) {
							vacc_ctx.setVisibility(View.GONE);
							view.setBackgroundResource(R.drawable.gform_acc_closed_bkg);
							// Padding is set again after the background because
							// setBackgroundResource replaces the padding with the drawable's own.
							view.setPadding(20, 0, 0, 0);
						} else {
							vacc_ctx.setVisibility(View.VISIBLE);
							view.setBackgroundResource(R.drawable.gform_acc_open_bkg);
							view.setPadding(20, 0, 0, 0);
						}
					}
				});
			}
		}
		// The edit panel is shown only when none of the three planning flags is set.
		if (!insertingNew && !copyAndPlanning && !rePlanning) {
			findViewById(R.id.panel_new).setVisibility(View.GONE);
			findViewById(R.id.panel_edit).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.panel_new).setVisibility(View.VISIBLE);
			findViewById(R.id.panel_edit).setVisibility(View.GONE);
			hideNewActivityPanels();
		}

		if (insertingNew) {
			Attivita att = new Attivita();
			att.Prodotto_BusinessUnit = null;
			att.Prodotto_Famiglia = null;
			att.Prodotto_Marchio = null;
			att.Prodotto_Modello = null;
			bindGerarchiaProdotto(att);

			// la fine mostrata è la data di fine più 30 minuti
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(insertingEndDate);
			calendar.add(Calendar.MINUTE, 30);
			Date endDateToView = calendar.getTime();

			updateLabelResource(R.id.txtDate, R.string.detail_date, sdfDMY.format(insertingStartDate), sdfHHMM.format(insertingStartDate),
					sdfHHMM.format(endDateToView));
			updateIcons(Attivita.AttivitaStato.APERTO, newOpType);
			if (Attivita.AttivitaTipo.INTERVENTO.equals(newOpType)) {
				((TextView) findViewById(R.id.txtDifettoLamentato)).setEnabled(true);
			}
			mAttRichiamoEffettuatoChk.setVisibility(View.GONE);
			findViewById(R.id.chk_richiamo_effettuato_lbl).setVisibility(View.GONE);

			mProdMatricolaTxt.addTextChangedListener(new TextWatcher() {

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					// la matricola non ammette spazi
					String currentStr = s.toString().replaceAll("\\s", "");
					if (!s.toString().equals(currentStr)) {
						mProdMatricolaTxt.setText(currentStr);
						mProdMatricolaTxt.setSelection(currentStr.length());
					} else {
						checkMatricolaModello(); // controllo matricola e modello
					}
				}
			});

		} else {
			try {

				Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);
				if (att == null) {
					if (!insertingNew || !rePlanning) {
						Toast.makeText(this, "Invalid ID", Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {

					// In the planning modes the times come from insertingStartDate,
					// insertingEndDate and plannedDate. A null there makes format throw, which the
					// outer catch only prints.
					if (insertingNew || rePlanning || copyAndPlanning) {
						oraInizio = sdfHHMM.format(insertingStartDate);
						oraFine = sdfHHMM.format(insertingEndDate);
						giornoAttivita = sdfYMD.format((plannedDate));
					} else {
						plannedDate = att.Attivita_Data_ProgrammazioneVisita;
						oraInizio = att.Attivita_Ora_ProgrammazioneVisitaInizio;
						oraFine = att.Attivita_Ora_ProgrammazioneVisitaFine;
						// questo è il giorno TARGET
						giornoAttivita = sdfYMD.format(att.Attivita_Data_ProgrammazioneVisita);
					}

					// A new activity is either ACCENSIONE or INTERVENTO. A null newOpType leaves
					// mType unchanged.
					if (insertingNew) {
						if (newOpType != null) {
							if (Attivita.AttivitaTipo.ACCENSIONE.equals(newOpType)) {
								mType = Attivita.AttivitaTipo.ACCENSIONE;
							} else {
								mType = Attivita.AttivitaTipo.INTERVENTO;
							}
						}
					} else {
						mType = att.Attivita_Tipo;
					}

					alreadyProcessed = att.Attivita_Processata;
					mToSend = att.ToSend;
					mSynced = att.Synced;
					mClosed = att.Closed;

					// For ACCENSIONE the subscription, history and activity rows, sections 5, 7, 8
					// and 9, and the prefattura button are hidden, and the two extra options are
					// appended.
					if (Attivita.AttivitaTipo.ACCENSIONE.equals(mType)) {
						findViewById(R.id.row_abbonamento_head).setVisibility(View.GONE);
						findViewById(R.id.row_abbonamento_data).setVisibility(View.GONE);
						findViewById(R.id.acc_7).setVisibility(View.GONE);
						findViewById(R.id.acc_7_ctx).setVisibility(View.GONE);
						findViewById(R.id.row_storico_head).setVisibility(View.GONE);
						findViewById(R.id.row_storico_data).setVisibility(View.GONE);
						findViewById(R.id.row_attivita_data).setVisibility(View.GONE);
						findViewById(R.id.acc_5).setVisibility(View.GONE);
						findViewById(R.id.acc_5_ctx).setVisibility(View.GONE);
						findViewById(R.id.acc_8).setVisibility(View.GONE);
						findViewById(R.id.acc_8_ctx).setVisibility(View.GONE);
						findViewById(R.id.acc_9).setVisibility(View.GONE);
						findViewById(R.id.acc_9_ctx).setVisibility(View.GONE);
						findViewById(R.id.btn_prefattura).setVisibility(View.GONE);

						options.add(itemRottamazione);
						options.add(itemCartolina);
					} else {
						((TextView) findViewById(R.id.txtDifettoLamentato)).setEnabled(true);
					}

					// Parsing "HH:mm" yields a time on the formatter's base day, so year, month
					// and day are copied from giornoAttivita to anchor both times to the activity
					// day.
					try {
						// imposto dei calendar per ora inizio e fine sommando
						// all'ora il giorno dell'attività
						Calendar calGiorno = Calendar.getInstance();
						calGiorno.setTime(sdfYMD.parse(giornoAttivita));

						Date date = sdfHHMM.parse(oraInizio);
						calInizio = Calendar.getInstance();
						calInizio.setTime(date);
						calInizio.set(Calendar.YEAR, calGiorno.get(Calendar.YEAR));
						calInizio.set(Calendar.MONTH, calGiorno.get(Calendar.MONTH));
						calInizio.set(Calendar.DAY_OF_MONTH, calGiorno.get(Calendar.DAY_OF_MONTH));
						oraInizio = sdfHHMM.format(calInizio.getTime());

						date = sdfHHMM.parse(oraFine);
						calFine = Calendar.getInstance();
						calFine.setTime(date);
						calFine.set(Calendar.YEAR, calGiorno.get(Calendar.YEAR));
						calFine.set(Calendar.MONTH, calGiorno.get(Calendar.MONTH));
						calFine.set(Calendar.DAY_OF_MONTH, calGiorno.get(Calendar.DAY_OF_MONTH));
						// The end gets the same 30 extra minutes as in the new-activity branch.
						// Example: "17:00" is shown as "17:30". On a ParseException, oraInizio and
						// oraFine stay as the unparsed strings.
						calFine.add(Calendar.MINUTE, 30);
						oraFine = sdfHHMM.format(calFine.getTime());
					} catch (ParseException ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}

					updateLabelResource(R.id.txtDate, R.string.detail_date, sdfDMY.format(plannedDate), oraInizio, oraFine);
					updateIcons(att.Attivita_Stato, att.Attivita_Tipo);

					mAttRichiamoEffettuatoChk.setChecked(att.Attivita_EseguitoRichiamo);

					mCustId = att.Cliente_ID;
					mInstId = att.Installatore_ID;

					mCustComuneCapId = att.Cliente_IdComuneCap;
					mInstComuneCapId = att.Installatore_IdComuneCap;

					prodottoVersioneTxt = att.Prodotto_Versione;
					prodottoTiplogiaCodice = att.Prodotto_Tipologia;

					populateStaticLabels(att);
					bindGerarchiaProdotto(att);

					mPrevList = Preventivo.getPrefatturaRigheForTN(ctx, mTracingNumber);
					mPrevAdapter = new PreventivoAdapter(ctx, R.layout.prefattura_row, mPrevList);
					mPrevListView.setAdapter(mPrevAdapter);

					setAttivitaNonCodificate();

					List<String> ricorrenti = new ArrayList<String>();
					List<String> nonricorrenti = new ArrayList<String>();

					// Recall activities for this tracing number. TipoAttivita "N", in any case,
					// goes to the non-recurring list, and every other value, null included, goes
					// to the recurring one.
					Cursor c = this.getContentResolver().query(AttivitaRichiamo.AttivitaRichiamoContract.CONTENT_ID_URI_BASE,
							new String[] { "DescrizioneAttivita", "TipoAttivita" }, "Attivita_ID = ?", new String[] { mTracingNumber },
							null);
					// The cursor is closed in finally, so an exception while reading does not leak
					// it.
					try {
						while (c.moveToNext()) {
							String type = c.getString(c.getColumnIndex("TipoAttivita"));
							String desc = c.getString(c.getColumnIndex("DescrizioneAttivita"));
							if (type != null && type.equalsIgnoreCase("N")) {
								nonricorrenti.add(desc);
							} else {
								ricorrenti.add(desc);
							}
						}
					} finally {
						c.close();
					}
					TableLayout tblRicorrenti = (TableLayout) findViewById(R.id.tbl_ricorrenti);
					// The table gets as many rows as the longer list, and the shorter column gets
					// blank cells. Example: 3 recurring and 1 non-recurring give 3 rows, two with
					// an empty left cell.
					int maxcount;
					if (ricorrenti.size() > nonricorrenti.size()) {
						maxcount = ricorrenti.size();
					} else {
						maxcount = nonricorrenti.size();
					}
					for (int i = 0; i < maxcount; i++) {
						TableRow row = new TableRow(this);
						TextView txt_nonric = new TextView(this);
						TextView txt_ric = new TextView(this);

						if (i < nonricorrenti.size()) {
							txt_nonric.setText(nonricorrenti.get(i));
						}

						if (i < ricorrenti.size()) {
							txt_ric.setText(ricorrenti.get(i));
						}

						row.addView(txt_nonric, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
						row.addView(txt_ric, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
						tblRicorrenti.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

					}

					// comune - cap
					if (mCustComuneCapId != null) {
						// If the customer's comune-cap id has no row, the field is cleared. The
						// installer branch below leaves its field as it was.
						c = this.getContentResolver().query(ComuniCap.ComuniCapContract.uriById(mCustComuneCapId),
								new String[] { "description", "zipcode", "name" }, null, null, null);
						try {
							if (c.moveToNext()) {
								String desc = c.getString(c.getColumnIndex("description"));
								mCustComuneCapAutoTxt.setText(desc);
							} else {
								mCustComuneCapAutoTxt.setText("");
							}
						} finally {
							c.close();
						}
					}

					if (mInstComuneCapId != null) {
						c = this.getContentResolver().query(ComuniCap.ComuniCapContract.uriById(mInstComuneCapId),
								new String[] { "description" }, null, null, null);
						try {
							if (c.moveToNext()) {
								String desc = c.getString(c.getColumnIndex("description"));
								mInstComuneCapAutoTxt.setText(desc);
							}
						} finally {
							c.close();
						}
					}

					// DATES PRODOTTO
					try {
						mDataAcquisto = sdfDMY.parse(mProdDataAcquistoTextView.getText().toString());
					} catch (Exception nfe) {
					}

					try {
						mDataInstallazione = sdfDMY.parse(mProdDataPrimaInstallTextView.getText().toString());
					} catch (Exception nfe) {
					}

					try {
						mDataPrimaAccensione = sdfDMY.parse(mProdDataAccensioneTextView.getText().toString());
					} catch (Exception nfe) {
					}

					// controllo abilitazione ordini
					checkAbilitatoOrdini(this);

					// This is the same whitespace-stripping watcher used for a new activity.
					mProdMatricolaTxt.addTextChangedListener(new TextWatcher() {

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						public void afterTextChanged(Editable s) {
							// la matricola non ammette spazi
							String currentStr = s.toString().replaceAll("\\s", "");
							if (!s.toString().equals(currentStr)) {
								mProdMatricolaTxt.setText(currentStr);
								mProdMatricolaTxt.setSelection(currentStr.length());
							} else {
								checkMatricolaModello(); // controllo matricola e modello
							}
						}
					});

					// Spinners are set only for non-empty codes. A null or empty code keeps the
					// current selection.
					if (att.Prodotto_Tipologia != null && att.Prodotto_Tipologia.length() > 0) {
						updateTipologieText(TipologiaProdotto.getTipologiaById(ctx, att.Prodotto_Tipologia));
					}

					if (att.Prodotto_Versione != null && att.Prodotto_Versione.length() > 0) {
						updateVersioniText(att.Prodotto_Versione);
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Without prodottoId the versions spinner gets an empty list.
	 */
	private void loadVersioniProdotto() {
		// estrazione delle versioni per la popolazione dello spinner
		if (prodottoId != null) {
			List<VersioneProdotto> versioniList = VersioneProdotto.getVersioniFromIdForSpinner(ctx, prodottoCodice);
			mVersioniSpinnerAdapter = new VersioniSpinnerAdapter(ctx, R.layout.spinner_row, versioniList, mProdVersioneTxt);
		} else {
			List<VersioneProdotto> versioniList = new ArrayList<VersioneProdotto>();
			mVersioniSpinnerAdapter = new VersioniSpinnerAdapter(ctx, R.layout.spinner_row, versioniList, mProdVersioneTxt);
		}
		mProdVersioneTxt.setAdapter(mVersioniSpinnerAdapter);

		// Se oltre a (Seleziona ...) esiste una sola versione, seleziono quella
		VersioneProdotto verProd = (VersioneProdotto) mProdVersioneTxt.getSelectedItem();
		if (mVersioniSpinnerAdapter.versioniList.size() == 2 && "-1".equals(verProd._id)) {
			mProdVersioneTxt.setSelection(1);
		}
	}

	/*
	 * seleziona nello spinner delle versioni la versione indicata
	 */
	private void updateVersioniText(String versioneText) {
		if (versioneText != null) {
			VersioneProdotto versioni = new VersioneProdotto();
			versioni._id = prodottoCodice;
			versioni.versione = versioneText;
			mProdVersioneTxt.setSelection(mVersioniSpinnerAdapter.getPositionForItem(versioni), true);
		} else {
			mProdVersioneTxt.setSelection(0);
		}
	}

	private void loadTipologieProdotto() {
		// estrazione delle tipologie per la popolazione dello spinner
		if (prodottoId != null) {
			List<TipologiaProdotto> tipologieList = TipologiaProdotto.getTipologieForSpinner(ctx);
			mTipologieSpinnerAdapter = new TipologieSpinnerAdapter(ctx, R.layout.spinner_row, tipologieList, mProdTipologiaTxt);
		} else {
			List<TipologiaProdotto> tipologieList = new ArrayList<TipologiaProdotto>();
			mTipologieSpinnerAdapter = new TipologieSpinnerAdapter(ctx, R.layout.spinner_row, tipologieList, mProdTipologiaTxt);
		}

		mProdTipologiaTxt.setAdapter(mTipologieSpinnerAdapter);
	}

	/*
	 * seleziona nello spinner delle tipologie la tipologia indicata
	 */
	private void updateTipologieText(TipologiaProdotto tipologie) {
		if (tipologie != null) {
			mProdTipologiaTxt.setSelection(mTipologieSpinnerAdapter.getPositionForItem(tipologie), true);
		} else {
			mProdTipologiaTxt.setSelection(0);
		}

	}

	/**
	 * Asks for confirmation, then sends a delete (TipoOperazione.D) through EditAttivitaTask.
	 * Nothing is sent when mTracingNumber is null, and nothing is changed locally here.
	 */
	private void deleteAttivita() {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage("Sei sicuro di voler cancellare questa attività?");
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mTracingNumber != null) {
					EditAttivitaInterface.EditAttivita editAtt = new EditAttivitaInterface.EditAttivita();
					editAtt.tnAttivita = mTracingNumber;
					editAtt.TipoAzione = EditAttivitaInterface.TipoOperazione.D;
					RestTask.EditAttivitaTask editTask = (new RestTask()).new EditAttivitaTask(ctx);
					editTask.execute(editAtt);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
