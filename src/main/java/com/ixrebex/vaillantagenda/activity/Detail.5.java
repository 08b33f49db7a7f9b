package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.interfaces.ProgressDialogHandler;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaCliente;
import com.ixrebex.vaillantagenda.models.AttributiCAT;
import com.ixrebex.vaillantagenda.models.ComuniCap;
import com.ixrebex.vaillantagenda.models.DatiTecnico;
import com.ixrebex.vaillantagenda.models.Famiglia;
import com.ixrebex.vaillantagenda.models.Marchio;
import com.ixrebex.vaillantagenda.models.Prodotto;
import com.ixrebex.vaillantagenda.models.TipologiaProdotto;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.models.interfaces.SearchUsersInterface;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one activity's customer, installer and product form, and can hand its saved data over to
 * the external system-booklet app.
 */
public class Detail extends Activity implements EditAttivitaInterface, ResponseInterface, ProgressDialogHandler {
    private Context ctx;

    private EditText mProdMatricolaTxt;
    private TextView mProdDataAccensioneTextView;
    private TextView mProdDataPrimaInstallTextView;

    private TextView mCustCodiceText;
    private TextView mProdDataAcquistoTextView;
    private String mTracingNumber;
    private AutoCompleteTextView mInstComuneCapAutoTxt;
    private EditText mInstRagioneSocTxt;
    private EditText mInstIndirizzoTxt;
    private EditText mInstCivicoTxt;
    private EditText mInstTelefonoTxt;
    private EditText mInstCellulareTxt;
    private EditText mInstEmailTxt;

    private EditText mCustRagioneSocTxt;
    private AutoCompleteTextView mCustComuneCapAutoTxt;
    private EditText mCustIndirizzoTxt;
    private EditText mCustCivicoTxt;
    private EditText mCustTelefonoTxt;
    private EditText mCustCellulareTxt;
    private EditText mCustEmailTxt;

    private CheckBox mProdFuoriNormaTxt;

    private EditText mCustLocalitaTxt;
    private EditText mCustNoteTxt;

    private Date plannedDate = null;

    private String mCustComuneCapId;
    private Integer mCustId;
    private String mCustCodiceFiscale;
    private String mCustInQualitaDi;
    private String mCustPalazzo;
    private String mCustInterno;
    private String mCustPiano;
    private String mCustScala;
    private String mCustZona;
    private String mCustZonaColore;
    private String mCustPiva;

    private String mInstComuneCapId;
    private Integer mInstId;

    private Date mDataPrimaAccensione;
    private Date mDataInstallazione;
    private Date mDataAcquisto;

    /* Gestione lista a gerarchia Marchio -> Business Unit -> Famiglia -> Modello (/ Tipologia / Versione) */
    private boolean mSetBuManual = false;
    private boolean mSetMarchioManual = false;
    private boolean mSetFamigliaManual = false;

    /**
     * Fills the installer fields from a JSON installer. If parsing fails or idComune is null, the
     * form is left untouched.
     */
    private void fillInstallatoreData(String jsonObject) {
        SearchUsersInterface.SearchDataInstallatoreResult searchDataInstallatore = null;

        try {
            searchDataInstallatore = JsonUtils.jsonToObject(jsonObject, SearchUsersInterface.SearchDataInstallatoreResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null result here means the JSON could not be parsed.
        if (searchDataInstallatore != null) {
            /** Controlla id del comune */
            if (searchDataInstallatore.idComune == null) {
                // Returns before any field changes, so the previous installer stays on the form.
                return;
            }

            /** Ottiene il dettaglio del comune dal db */
            Cursor c = ctx.getContentResolver().query(ComuniCap.ComuniCapContract.uriById(searchDataInstallatore.idComune),
                    new String[]{"description"},
                    null, null, null); // nb in teoria c e' getComuneById(ctx, id)
            // The finally block closes the cursor even if filling a field throws.
            try {
                // Only the first row is read.
                if (c.moveToNext()) {
                    String comuneCapDesc = c.getString(c.getColumnIndex("description"));

                    /** Popola campi del form */
                    mInstId = searchDataInstallatore.idInstallatore;
                    // The id and the comune are set together with the visible text, so the stored
                    // ids match what is shown.
                    mInstComuneCapId = searchDataInstallatore.idComune;
                    mInstComuneCapAutoTxt.setText(comuneCapDesc);
                    mInstRagioneSocTxt.setText(searchDataInstallatore.ragioneSociale);
                    mInstIndirizzoTxt.setText(searchDataInstallatore.indirizzo);
                    mInstCivicoTxt.setText(searchDataInstallatore.numeroCivico);
                    mInstTelefonoTxt.setText(searchDataInstallatore.telefono);
                    mInstCellulareTxt.setText(searchDataInstallatore.cellulare);
                    mInstEmailTxt.setText(searchDataInstallatore.email);
                } else {
                    // Reached when the comune id has no local row. The installer fields are left
                    // as they were.
                    alert("Dati incompleti, non sono riuscito ad inserirli");
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Fills the customer fields from a JSON customer with its products. A prodPosition of -1 fills
     * the customer only. Any other value selects one entry of attClienteList, whose installer,
     * hierarchy, serial and dates are also loaded.
     */
    private void fillCustomerData(String jsonObject, int prodPosition) {
        SearchUsersInterface.SearchDataCustomerWithProd searchDataCustomer = null;

        try {
            searchDataCustomer = JsonUtils.jsonToObject(jsonObject, SearchUsersInterface.SearchDataCustomerWithProd.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (searchDataCustomer != null) {
            /** Controlla id del comune */
            if (searchDataCustomer.idComune == null) {
                return;
            }

            /** Ottiene il dettaglio del comune dal db */
            Cursor c = ctx.getContentResolver().query(ComuniCap.ComuniCapContract.uriById(searchDataCustomer.idComune),
                    new String[]{"description"},
                    null, null, null); // nb in teoria c e' getComuneById(ctx, id)
            try {
                if (c.moveToNext()) {
                    // Day-month-year format used for the three product dates below.
                    SimpleDateFormat sdfDMY = DateUtils.getSdf(DateUtils.Format.DMY);

                    String comuneCapDesc = c.getString(c.getColumnIndex("description"));

                    /** Popola campi del form */
                    mCustId = searchDataCustomer.idCliente;
                    mCustComuneCapId = searchDataCustomer.idComune;
                    mCustComuneCapAutoTxt.setText(comuneCapDesc);
                    mCustCodiceText.setText(searchDataCustomer.codiceCliente);
                    mCustRagioneSocTxt.setText(searchDataCustomer.ragioneSociale);
                    mCustIndirizzoTxt.setText(searchDataCustomer.indirizzo);
                    mCustCivicoTxt.setText(searchDataCustomer.numeroCivico);
                    mCustTelefonoTxt.setText(searchDataCustomer.telefono);
                    mCustCellulareTxt.setText(searchDataCustomer.cellulare);
                    mCustEmailTxt.setText(searchDataCustomer.email);
                    mCustLocalitaTxt.setText(searchDataCustomer.localita);
                    mCustNoteTxt.setText(searchDataCustomer.note);
                    mCustCodiceFiscale = searchDataCustomer.codiceFiscale;
                    mCustInQualitaDi = searchDataCustomer.inQualitaDi;
                    mCustInterno = searchDataCustomer.interno;
                    mCustPalazzo = searchDataCustomer.palazzo;
                    mCustPiano = searchDataCustomer.piano;
                    mCustScala = searchDataCustomer.scala;
                    mCustZona = searchDataCustomer.zona;
                    mCustZonaColore = searchDataCustomer.zonaColore;
                    mCustPiva = searchDataCustomer.PIVA;

                    /** Se ci sono attivita */
                    if (prodPosition == -1) return;
                    // Past the -1 return, prodPosition must be a valid index of attClienteList.
                    AttivitaCliente ac = searchDataCustomer.attClienteList.get(prodPosition);
                    if (ac != null) {

                        /** Se c'e' un installatore */
                        if (ac.Installatore_IdComuneCap != null) {
                            // Installer fields are overwritten only when the activity carries an
                            // installer comune. Otherwise the installer already on the form is
                            // kept.
                            Cursor c2 = ctx.getContentResolver().query(ComuniCap.ComuniCapContract.uriById(ac.Installatore_IdComuneCap),
                                    new String[]{"description"},
                                    null, null, null); // nb in teoria c e' getComuneById(ctx, id)

                            /** Popola */
                            if (c2.moveToNext()) {
                                String comuneCapInstDesc = c2.getString(c.getColumnIndex("description"));

                                /** Popola campi del FORM */
                                mInstId = ac.Installatore_ID;
                                mInstComuneCapId = ac.Installatore_IdComuneCap;

                                mInstComuneCapAutoTxt.setText(comuneCapInstDesc);
                                mInstRagioneSocTxt.setText(ac.Installatore_Nome_Cognome);
                                mInstIndirizzoTxt.setText(ac.Installatore_Indirizzo);
                                mInstCivicoTxt.setText(ac.Installatore_NumeroCivico);
                                mInstTelefonoTxt.setText(ac.Installatore_Telefono);
                                mInstCellulareTxt.setText(ac.Installatore_Cellulare);
                                mInstEmailTxt.setText(ac.Installatore_Email);
                            }
                            c2.close();
                        }

                        /** Popola altri campi del form */
                        if (ac.Prodotto_FuoriNorma) {
                            // Only ever checks the box. A box that is already checked is not
                            // cleared here.
                            mProdFuoriNormaTxt.setChecked(true);
                        }

                        /* Gerarchia Marchio -> Business Unit -> Famiglia -> Tipo Prodotto / Tipologia / Versione */
                        Attivita att = new Attivita();
                        // Only the four hierarchy codes are copied, since this Attivita just
                        // carries them into bindGerarchiaProdotto.
                        att.Prodotto_Modello = ac.Prodotto_Modello;
                        att.Prodotto_BusinessUnit = ac.Prodotto_BusinessUnit;
                        att.Prodotto_Marchio = ac.Prodotto_Marchio;
                        att.Prodotto_Famiglia = ac.Prodotto_Famiglia;

                        /** Se c'e' la gerarchia di prodotti */
                        if ((null != att.Prodotto_Modello) && !att.Prodotto_Modello.isEmpty() &&
                                (null != att.Prodotto_BusinessUnit) && !att.Prodotto_BusinessUnit.isEmpty() &&
                                (null != att.Prodotto_Marchio) && !att.Prodotto_Marchio.isEmpty() &&
                                (null != att.Prodotto_Famiglia) && !att.Prodotto_Famiglia.isEmpty()) {

                            // The manual flags are set before bindGerarchiaProdotto so they are
                            // already in place while the hierarchy is bound. They are set only
                            // when all four codes are non-empty.
                            mSetBuManual = true;
                            mSetFamigliaManual = true;
                            mSetMarchioManual = true;
                        }

                        // Binding runs even when the hierarchy is incomplete.
                        bindGerarchiaProdotto(att);

                        if ((null != att.Prodotto_Modello )) {
                            // Tipologia and versione are applied after the hierarchy is bound, and
                            // only when a model code is present.
                            if ((ac.Prodotto_Tipologia != null) && (ac.Prodotto_Tipologia.length() > 0)) {
                                TipologiaProdotto tp = TipologiaProdotto.getTipologiaById(ctx, ac.Prodotto_Tipologia);
                                updateTipologieText(tp);
                            }

                            if ((ac.Prodotto_Versione != null) && (ac.Prodotto_Versione.length() > 0)) {
                                updateVersioniText(ac.Prodotto_Versione);
                            }
                        }

                        mProdMatricolaTxt.setText(ac.Prodotto_Matricola);

                        // Each date has its own try, so a null date leaves that label and field
                        // unchanged while the others are still filled. The field is assigned only
                        // after its text is set.
                        try {
                            mProdDataAccensioneTextView.setText(sdfDMY.format(ac.Prodotto_DataPrimaAccensione));
                            mDataPrimaAccensione = ac.Prodotto_DataPrimaAccensione;
                        } catch (Exception e) {
                        }
                        try {
                            mProdDataPrimaInstallTextView.setText(sdfDMY.format(ac.Prodotto_Installazione));
                            mDataInstallazione = ac.Prodotto_Installazione;
                        } catch (Exception e) {
                        }
                        try {
                            mProdDataAcquistoTextView.setText(sdfDMY.format(ac.Prodotto_DataAcquisto));
                            mDataAcquisto = ac.Prodotto_DataAcquisto;
                        } catch (Exception e) {
                        }
                    }
                } else {
                    alert("Dati incompleti, non sono riuscito ad inserirli");
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Sets the TextView with this id to the string resource res, formatted with values.
     */
    private void updateLabelResource(int id, int res, Object... values) {
        ((TextView) findViewById(id)).setText(getString(res, values));
    }

    /**
     * Starts a ZXing scan; the scanned result comes back through onActivityResult.
     */
    public void onScanBarcode(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }


    /**
     * Launches the booklet app with the saved activity. The installed-app check runs first, so
     * onSave is not called when the app is missing. If onSave returns false, nothing is launched.
     */
    public void onLibrettoImpiantoCall(View v) {
        if (AppUtils.isAppInstalled("com.metisoft.app.librettoimpianti.vaillant", ctx) && onSave(v)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.metisoft.app.librettoimpianti.vaillant");

            // CLEAR_TASK and CLEAR_TOP make the booklet app open fresh rather than resuming an
            // older screen stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String companyCodeStr = prefs.getString("prefs_companycode", null);

            // Without a registered company code, only a toast is shown and the app is not started.
            if (companyCodeStr == null) {
                Toast.makeText(ctx, "Non ci sono account registrati, inseriscine uno prima di proseguire", Toast.LENGTH_LONG).show();
            } else {
                // The stored company code must parse as an int, or parseInt throws
                // NumberFormatException.
                int companyCode = Integer.parseInt(prefs.getString("prefs_companycode", null));

                // Reloads the activity from the database by tracing number, so the extras carry
                // what onSave stored rather than what is on screen.
                Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);
                if (att != null) {
                    DateUtils.getSdf(DateUtils.Format.DMY);

                    // 1. prendo i dati prodotto dall'attivita
                    String matricola = att.Prodotto_Matricola;
                    Date fineGaranzia = att.Prodotto_GaranziaFine;
                    String combustibile = att.Prodotto_Combustibile;

                    Boolean acqua_sanitaria = att.Prodotto_AcquaSanitaria;
                    Float ptnFocolare = att.Prodotto_PotenzaTermicaNominale_Focolare;
                    Float ptnUtile = att.Prodotto_PotenzaTermicaNominale_Utile;
                    Boolean fuoriNorma = att.Prodotto_FuoriNorma;
                    String tiraggio = att.Prodotto_Tiraggio;
                    String versione = att.Prodotto_Versione;
                    Date dataAcquisto = att.Prodotto_DataAcquisto;
                    Date dataInstallazione = att.Prodotto_Installazione;
                    Date dataAccensione = att.Prodotto_DataPrimaAccensione;
                    Boolean riscaldamento = att.Prodotto_Riscaldamento;
                    String motivoRichiamo = att.Attivita_DifettoLamentato;
                    String tipoAbbonamento = att.Attivita_TipoAbbonamentoCorrente;
                    Date dataScadenzaAbbonamento = att.Attivita_ScadenzaAbbonamentoCorrente;
                    Date dataUltimaManutAbb = att.Storico_DataUltimaManutenzione;
                    Date dataUltimoInterAbb = att.Storico_DataUltimoIntervento;
                    String custNome = att.Cliente_Nome_Cognome;
                    String custIndirizzo = att.Cliente_Indirizzo;
                    String custNumCivico = att.Cliente_NumeroCivico;
                    String custScala = att.Cliente_Scala;
                    String custInterno = att.Cliente_Interno;
                    String custEmail = att.Cliente_Email;
                    String custTelefono = att.Cliente_Telefono;
                    String custCellulare = att.Cliente_Cellulare;
                    String custLocalita = att.Cliente_Localita;
                    String custPiano = att.Cliente_Piano;
                    Integer custId = att.Cliente_ID;
                    String custPalazzo = att.Cliente_Palazzo;
                    String custCF = att.Cliente_CodiceFiscale;
                    Date plannedDate = att.Attivita_Data_ProgrammazioneVisita;
                    String idLibretto = att.IdBackendLibretto;
                    String inQualitaDi = att.Cliente_InQualitaDi;
                    String custPiva = att.Cliente_PIVA;

                    String propRespNome = att.Prop_Resp_Nome;
                    String propRespCognome = att.Prop_Resp_Cognome;
                    String propRespCF = att.Prop_Resp_CodiceFiscale;

                    /* Gerarchia Marchio -> Business Unit -> Famiglia -> Tipo Prodotto / Tipologia / Versione */
                    String modello = Prodotto.getProdottoFromCodProdottoMarchioFamiglia(ctx, att.Prodotto_Modello,
                            att.Prodotto_Famiglia, att.Prodotto_Marchio).description;
                    String famiglia = Famiglia.getFamigliaFromBuMarchioCodFamiglia(ctx, att.Prodotto_Marchio,
                            att.Prodotto_BusinessUnit, att.Prodotto_Famiglia).description;
                    String marchio = Marchio.getMarchioFromId(ctx, att.Prodotto_Marchio).description;

                    // Sends 1 only for an INTERVENTO activity and 0 for every other type.
                    int tipoIntervento = 0;
                    if (att.Attivita_Tipo == Attivita.AttivitaTipo.INTERVENTO) {
                        tipoIntervento = 1;
                    }

                    // 2. prendo i dati cat

                    AttributiCAT attrCat = AttributiCAT.getAttributiCat(ctx);
                    // CAT extras are added only when CAT attributes exist. A cap that fails
                    // AppUtils.isInteger shows an alert and aborts the whole launch.
                    if (attrCat != null) {
                        String cat_nome = attrCat.denominazione;
                        String cat_indirizzo = attrCat.indirizzo;
                        String cat_comune = attrCat.comune;
                        String cat_cap = attrCat.cap;
                        String cat_piva = attrCat.partita_iva;
                        String cat_cciaa = attrCat.CCIAA;
                        String cat_telefono = attrCat.telefono;


                        if (!AppUtils.isInteger(cat_cap)) {
                            alert(R.string.conform_need_validcap_installatore);
                            return;
                        } else {
                            intent.putExtra("cat_cap", cat_cap);
                            intent.putExtra("cat_name", cat_nome);
                            intent.putExtra("cat_piva", cat_piva);
                            intent.putExtra("cat_indirizzo", cat_indirizzo);
                            intent.putExtra("cat_comune", cat_comune);
                            intent.putExtra("cat_cciaa", cat_cciaa);
                            intent.putExtra("cat_telefono", cat_telefono);
                        }
                    }

                    intent.putExtra("AgendaVaillantCallLibretto", true);
                    intent.putExtra("idCat", companyCode);
                    intent.putExtra("tipo_intervento", tipoIntervento);
                    intent.putExtra("motivo_chiamata", motivoRichiamo);
                    intent.putExtra("abb_tipo", tipoAbbonamento);
                    intent.putExtra("id_backend_libretto", idLibretto);

                    // Maps the role to a code: PROPRIETARIO is 0, OCCUPANTE is 1, TERZO
                    // RESPONSABILE is 3. Any other string leaves value null and a null extra is
                    // still put. No role maps to 2.
                    if (inQualitaDi != null) {
                        Integer value = null;
                        switch (inQualitaDi) {
                            case "PROPRIETARIO":
                                value = 0;
                                break;
                            case "OCCUPANTE":
                                value = 1;
                                break;
                            case "TERZO RESPONSABILE":
                                value = 3;
                                break;
                        }
                        intent.putExtra("titolo_responsabile", value);
                    }

                    // 3. aggiungo i dati del tecnico

                    DatiTecnico dt = DatiTecnico.getDatiTenico(ctx);
                    // Technician extras are added only when technician data exists locally.
                    if (dt != null) {
                        intent.putExtra("tecnico_denominazione", dt.denominazione);
                        intent.putExtra("idTecnico", dt._id);
                    }


                    intent.putExtra("idCliente", custId);
                    intent.putExtra("cust_nomeRagioneSociale", custNome);
                    intent.putExtra("cust_indirizzo", custIndirizzo);
                    intent.putExtra("cust_numeroCivico", custNumCivico);
                    intent.putExtra("cust_scala", custScala);
                    intent.putExtra("cust_interno", custInterno);
                    intent.putExtra("cust_codiceFiscale", custCF);
                    intent.putExtra("cust_piva", custPiva);
                    intent.putExtra("cust_palazzo", custPalazzo);
                    intent.putExtra("cust_telefono", custTelefono);
                    intent.putExtra("cust_email", custEmail);
                    intent.putExtra("cust_cellulare", custCellulare);
                    intent.putExtra("cust_localita", custLocalita);
                    intent.putExtra("cust_piano", custPiano);

                    intent.putExtra("prop_resp_nome", propRespNome);
                    intent.putExtra("prop_resp_cognome", propRespCognome);
                    intent.putExtra("prop_resp_codicefiscale", propRespCF);

                    // Prendo la descrizione del comune da cappario
                    ComuniCap ccAtt = ComuniCap.getComuneById(ctx, att.Cliente_IdComuneCap);
                    // All remaining extras and startActivity depend on finding the customer's
                    // comune. When the lookup returns null, the method ends with no launch and no
                    // message.
                    if (ccAtt != null) {
                        intent.putExtra("cust_cap", ccAtt.zipcode);
                        intent.putExtra("cust_comune_cap", ccAtt.description);
                        intent.putExtra("cust_comune", ccAtt.name);

                        // Date passate come long time
                        intent.putExtra("prod_dataFineGaranzia", fineGaranzia != null ? Long.valueOf(fineGaranzia.getTime()) : null);
                        intent.putExtra("abb_dataScadenza", dataScadenzaAbbonamento != null ? Long.valueOf(dataScadenzaAbbonamento.getTime()) : null);
                        intent.putExtra("abb_dataUltimaManutenzione", dataUltimaManutAbb != null ? Long.valueOf(dataUltimaManutAbb.getTime()) : null);
                        intent.putExtra("abb_dataUltimoIntervento", dataUltimoInterAbb != null ? Long.valueOf(dataUltimoInterAbb.getTime()) : null);
                        intent.putExtra("prod_dataAcquisto", dataAcquisto != null ? Long.valueOf(dataAcquisto.getTime()) : null);
                        intent.putExtra("prod_dataInstallazione", dataInstallazione != null ? Long.valueOf(dataInstallazione.getTime()) : null);
                        intent.putExtra("prod_dataAccensione", dataAccensione != null ? Long.valueOf(dataAccensione.getTime()) : null);

                        intent.putExtra("data_intervento", plannedDate != null ? Long.valueOf(plannedDate.getTime()) : null);

                        /* Gerarchia Marchio -> Business Unit -> Famiglia -> Tipo Prodotto / Tipologia / Versione */
                        intent.putExtra("prod_marchio", marchio);
                        intent.putExtra("prod_famiglia", famiglia);
                        intent.putExtra("prod_modello", modello);
                        intent.putExtra("prod_modello_codice", att.Prodotto_Modello);

                        intent.putExtra("prod_versione", versione);
                        intent.putExtra("prod_matricola", matricola);

                        // Booleans are sent as int 1 or 0 rather than as boolean extras.
                        intent.putExtra("prod_acquaSanitaria", acqua_sanitaria ? 1 : 0);
                        // Powers are sent as strings built by String.valueOf, so 24.0f becomes
                        // "24.0".
                        intent.putExtra("prod_ptnFocolare", ptnFocolare != null ? String.valueOf(ptnFocolare) : null);
                        intent.putExtra("prod_ptnUtile", ptnUtile != null ? String.valueOf(ptnUtile) : null);
                        intent.putExtra("prod_combustibile", combustibile);

                        intent.putExtra("prod_tiraggio", tiraggio);
                        intent.putExtra("prod_fuoriNorma", fuoriNorma ? 1 : 0);
                        intent.putExtra("prod_riscaldamento", riscaldamento ? 1 : 0);

                        startActivity(intent);
                    }
                }
            }
        }
    }
}
