package com.ixrebex.vaillantagenda.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixrebex.vaillantagenda.Alert;
import com.ixrebex.vaillantagenda.C;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.AttivitaNonCodificateListAdapter;
import com.ixrebex.vaillantagenda.adapters.BusinessUnitSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.ComuniCapAdapter;
import com.ixrebex.vaillantagenda.adapters.FamigliaSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.ListItemWithIconAdapter;
import com.ixrebex.vaillantagenda.adapters.MarchioSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.MotiviRipianificazioneAdapter;
import com.ixrebex.vaillantagenda.adapters.PreventivoAdapter;
import com.ixrebex.vaillantagenda.adapters.ProdottoCursorAdapter;
import com.ixrebex.vaillantagenda.adapters.TipologieSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.VersioniSpinnerAdapter;
import com.ixrebex.vaillantagenda.interfaces.FileResponseListener;
import com.ixrebex.vaillantagenda.interfaces.ProgressDialogHandler;
import com.ixrebex.vaillantagenda.models.Abbonamento;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaCliente;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaNonCodificate;
import com.ixrebex.vaillantagenda.models.AttivitaRicambi;
import com.ixrebex.vaillantagenda.models.AttivitaRichiamo;
import com.ixrebex.vaillantagenda.models.AttributiCAT;
import com.ixrebex.vaillantagenda.models.AuthData;
import com.ixrebex.vaillantagenda.models.BusinessUnit;
import com.ixrebex.vaillantagenda.models.ComuniCap;
import com.ixrebex.vaillantagenda.models.DatiTecnico;
import com.ixrebex.vaillantagenda.models.Famiglia;
import com.ixrebex.vaillantagenda.models.ListItemWithIcon;
import com.ixrebex.vaillantagenda.models.Marchio;
import com.ixrebex.vaillantagenda.models.MotiviRipianificazione;
import com.ixrebex.vaillantagenda.models.OperationTypes;
import com.ixrebex.vaillantagenda.models.PdfFileRequest;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.Prodotto;
import com.ixrebex.vaillantagenda.models.SerialNumberForHistory;
import com.ixrebex.vaillantagenda.models.TipologiaProdotto;
import com.ixrebex.vaillantagenda.models.UploadQueue.DocumentFrom;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.models.VersioneProdotto;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.models.interfaces.SearchUsersInterface;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.models.response.Result;
import com.ixrebex.vaillantagenda.models.sync.MainDataSync;
import com.ixrebex.vaillantagenda.pdfstamper.PDFStamper;
import com.ixrebex.vaillantagenda.restws.RestServices;
import com.ixrebex.vaillantagenda.restws.RestTask;
import com.ixrebex.vaillantagenda.service.PrintFileService;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.util.FileUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.ixrebex.vaillantagenda.widget.AttivitaEseguiteWidget;
import com.ixrebex.vaillantagenda.widget.CustomTimePickerDialog;
import com.ixrebex.vaillantagenda.widget.DefaultProgressDialog;
import com.ixrebex.vaillantagenda.widget.NestedListView;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The interfaces supply the callbacks overridden further down: updateStatusAttivita receives edit
 * outcomes keyed by operation type (D, M, S), getDataFromRestCall receives POST results keyed by a
 * call index, and showProgressDialog and hideProgressDialog manage one shared progress dialog used
 * by the card options and by TaskSendNew.
 */
public class Detail extends Activity implements EditAttivitaInterface, ResponseInterface, ProgressDialogHandler {
  private static final String TAG = AppUtils.tag(Detail.class);
  /**
   * Created lazily on the first showProgressDialog call and reused after that; onPause hides it so
   * it is not left showing over a paused window.
   */
  private ProgressDialog progressDialog = null;
  // ----------- Intent constants
  public static final String PAR_TRACING = "id";
  /**
   * Extra keys read in onCreate. onActivityResult builds relaunch intents with the same literal
   * strings ("id", "new", "copy", "startDate", "endDate") instead of these constants, so a renamed
   * key has to be changed in both places.
   */
  public static final String PAR_NEW = "new";
  public static final String PAR_COPY_AND_MOVE = "copy";
  public static final String PAR_MOVE = "move";
  public static final String PAR_OTHER_TECH_NAME = "techname";
  public static final String PAR_OTHER_TECH_ID = "techId";
  public static final String PAR_START_DATE = "startDate";
  public static final String PAR_END_DATE = "endDate";

  /** results */
  public static final int PRE_FATTURA_SIGNATURE = 4;
  /**
   * Request code for the card signature flow; when it returns with RESULT_OK, onActivityResult
   * renames the downloaded card PDF to its signed name, queues it for upload as type C and saves
   * the informativa carried by the result data.
   */
  public static final int REQ_CARTOLINA_SIGNATURE = 5;
  public static final int UPDATE_MAIN_ENTITIES_OK = 1;
  public static final int UPDATE_MAIN_ENTITIES_NO_SLOT_AVAILABLE = 2;
  public static final int FORCED_SYNC_FOR_SCRAPPING = 1;

  /** requests */
  public static final int REQ_SELECT_SLOT = 1;
  /**
   * Request code passed to SelectSlot for a move; a RESULT_OK reply is turned into a rescheduling
   * request after the user picks a reason in spostaAttivita.
   */
  @SuppressWarnings("unused")
  public static final int MOVE_TO_SELECT_SLOT = 2;
  @SuppressWarnings("unused")
  public static final int NEW_SELECT_SLOT = 3;

  // //// FATTURA
  // /cliente
  private static final String CUSTOMER_ID = "idCliente";
  /**
   * Extra keys of the launch intent built in onLibrettoImpiantoCall. That method writes the same
   * literal strings directly rather than these constants, so each key here and its literal there
   * must stay identical.
   */
  private static final String CUSTOMER_RAGIONE_SOCIALE = "cust_nomeRagioneSociale";
  private static final String CUSTOMER_INTERNO = "cust_interno";
  private static final String CUSTOMER_ADDRESS = "cust_indirizzo";
  private static final String CUSTOMER_ADDRESS_NUMBER = "cust_numeroCivico";
  private static final String CUSTOMER_PALAZZO = "cust_palazzo";
  private static final String CUSTOMER_SCALA = "cust_scala";
  private static final String CUSTOMER_PIANO = "cust_piano";
  private static final String CUSTOMER_LOCALITA = "cust_localita";
  private static final String CUSTOMER_COMUNE_CAP = "cust_comune_cap";
  private static final String CUSTOMER_CAP = "cust_cap";
  private static final String CUSTOMER_COMUNE = "cust_comune";
  private static final String CUSTOMER_TELEFONO = "cust_telefono";
  private static final String CUSTOMER_CELLULARE = "cust_cellulare";
  private static final String CUSTOMER_EMAIL = "cust_email";
  private static final String CUSTOMER_CF = "cust_codiceFiscale";
  private static final String CUSTOMER_PIVA = "cust_piva";
  // /rappresentate legale
  private static final String RESP_PROP_CODICEFISCALE = "prop_resp_codicefiscale";
  private static final String RESP_PROP_COGNOME = "prop_resp_cognome";
  private static final String RESP_PROP_NOME = "prop_resp_nome";
  private static final String TITOLO_RESPONSABILE = "titolo_responsabile";
  // /company
  private static final String COMPANY_ID = "idCat";
  private static final String CAT_NAME = "cat_name";
  private static final String CAT_INDIRIZZO = "cat_indirizzo";
  private static final String CAT_TELEFONO = "cat_telefono";
  private static final String CAT_CAP = "cat_cap";
  private static final String CAT_COMUNE = "cat_comune";
  private static final String CAT_PIVA = "cat_piva";
  private static final String CAT_CCIAA = "cat_cciaa";

  // //// BOLLINO
  // /prodotto
  private static final String PROD_TIRAGGIO = "prod_tiraggio";
  /**
   * Product keys of the same launch intent. Boolean product fields travel as the int 1 or 0, and
   * every date travels as epoch milliseconds or a null extra.
   */
  private static final String PROD_RISCALDAMENTO = "prod_riscaldamento";
  private static final String PROD_ACQUA_SANITARIA = "prod_acquaSanitaria";
  private static final String PROD_COMBUSTIBILE = "prod_combustibile";
  private static final String PROD_FAMIGLIA = "prod_famiglia";
  private static final String PROD_MARCHIO = "prod_marchio";
  private static final String PROD_MODELLO = "prod_modello";
  private static final String PROD_MODELLO_CODICE = "prod_modello_codice";
  private static final String PROD_VERSIONE = "prod_versione";
  // /intervento
  private static final String PROD_MATRICOLA = "prod_matricola";
  private static final String PROD_PTN_FOCOLARE = "prod_ptnFocolare";
  private static final String PROD_PTN_UTILE = "prod_ptnUtile";
  private static final String PROD_FUORI_NORMA = "prod_fuoriNorma";
  private static final String PROD_DATA_FINE_GARANZIA = "prod_dataFineGaranzia";
  private static final String TIPO_INTERVENTO = "tipo_intervento";
  private static final String PROD_DATA_INSTALLAZIONE = "prod_dataInstallazione";
  private static final String PROD_DATA_ACQUISTO = "prod_dataAcquisto";
  // /auto compila con
  private static final String MOTIVO_CHIAMATA = "motivo_chiamata";
  private static final String TEC_DENOMINAZIONE = "tecnico_denominazione";
  private static final String ABB_TIPO = "abb_tipo";
  private static final String ABB_DATA_SCADENZA = "abb_dataScadenza";
  private static final String ID_LIBRETTO_BACKEND = "id_backend_libretto";

  private static final String ID_TECNICO = "idTecnico";
  private static final String DATA_INTERVENTO = "data_intervento";
  /**
   * Key of the boolean extra that onLibrettoImpiantoCall sets to true on every launch intent it
   * builds.
   */
  private static final String UNIQUE_ALLOWED_CALLER = "AgendaVaillantCallLibretto";
  private static final String PROD_DATA_ACCENSIONE = "prod_dataAccensione";
  /**
   * Set in onCreate when a new visit arrives with a technician id other than -1. TaskSendNew then
   * posts to the for-others endpoint with otherTechId and, on success, shows a confirmation naming
   * nomeTecnico instead of forcing a sync.
   */
  private boolean plannedForOthers = false;
  private Integer otherTechId = null;
  private String nomeTecnico = "";

  /**
   * Mode flags from the launch extras. onCreate reads them in priority order new, copy, move, so
   * at most one of the three is ever true for a given launch.
   */
  private boolean insertingNew = false;
  private boolean rePlanning = false;
  private boolean copyAndPlanning = false;
  /**
   * Slot bounds for new, copy and move launches. When extras exist but a date key is missing,
   * Bundle.getLong returns 0 and the field becomes the epoch instead of null.
   */
  private Date insertingStartDate = null;
  private Date insertingEndDate = null;
  /**
   * Day that product dates may not exceed when editing. It takes the slot start in the slot modes
   * and the stored visit date otherwise, as set in updateUI.
   */
  private Date plannedDate = null;
  private Context ctx;
  /**
   * Two-decimal formatter whose separator is set to '.' in onCreate; for example 3.456 formats as
   * "3.46" and 12.5 as "12.5".
   */
  DecimalFormat df;
  private String mTracingNumber;
  /**
   * Copied from the stored activity in updateUI. Any one of them true makes onPianificazione use
   * the copy-only permission map, and the card option in onOtherOptions requires both mClosed and
   * mSynced.
   */
  private boolean mClosed;
  private boolean mSynced;
  private boolean mToSend;

  private static final String ABB_DATA_ULTIMO_INTERVENTO = "abb_dataUltimoIntervento";
  private static final String ABB_DATA_ULTIMA_MANUTENZIONE = "abb_dataUltimaManutenzione";
  /**
   * Views that updateUI enables at startup in every mode, before the mode-specific panels are
   * chosen.
   */
  private static final int[] DYN_EDITABLE_IDS = { R.id.txt_cust_nome, R.id.txt_cust_indirizzo, R.id.txt_cust_numerocivico,
      R.id.txt_cust_localita, R.id.txt_cust_telefono, R.id.txt_cust_telefono1, R.id.txt_cust_comunecap, R.id.txt_cust_email,
      R.id.txt_inst_nome };
  // TextView
  private Attivita.AttivitaTipo newOpType;
  /**
   * Type requested for a new visit through the "TypeConst" extra, parsed with
   * AttivitaTipo.valueOf; updateUI and onNewSave narrow it to ACCENSIONE or INTERVENTO.
   */
  private TextView mCustCodiceText;
  TextView mPlanOtherTxt;
  private EditText mCustRagioneSocTxt;
  private EditText mCustIndirizzoTxt;
  private EditText mCustCivicoTxt;
  private EditText mCustLocalitaTxt;
  private EditText mCustTelefonoTxt;
  private EditText mCustCellulareTxt;
  private EditText mCustEmailTxt;
  private AutoCompleteTextView mCustComuneCapAutoTxt;
  /**
   * Database id of the chosen town and postcode row. It is set only by an autocomplete pick, a
   * search result or the stored activity, so typed text alone leaves it unchanged; validateNew
   * requires it and validate requires it to resolve to a row.
   */
  private String mCustComuneCapId;
  /**
   * Customer fields without a view of their own: populateStaticLabels or fillCustomerData fill
   * them, and onSave writes them back unchanged.
   */
  private String mCustCodiceFiscale;
  private String mCustPiva;
  private String mCustInQualitaDi;
  private String mCustInterno;
  private String mCustPalazzo;
  private String mCustScala;
  private String mCustPiano;
  private String mCustZona;
  private String mCustZonaColore;
  private EditText mInstRagioneSocTxt;
  private EditText mInstIndirizzoTxt;
  private EditText mInstCivicoTxt;
  private AutoCompleteTextView mInstComuneCapAutoTxt;
  /**
   * Installer town id; the installer town TextWatcher clears it when that field becomes blank, and
   * validate checks it against the database only when it is non-null.
   */
  private String mInstComuneCapId;
  private EditText mInstTelefonoTxt;
  private EditText mInstCellulareTxt;
  private EditText mInstEmailTxt;
  private TextView mProdTiraggioTxt;
  private TextView mProdRiscaldamentoTxt;
  private TextView mProdAcquaSanitariaTxt;
  private TextView mProdCombustibileTxt;
  private CheckBox mProdFuoriNormaTxt;
  private TextView mProdDataFineGaranziaTxt;
  private TextView mProdPtnFocolareTxt;
  private TextView mProdPtnUtileTxt;
  private TextView mAbbProssimoRichiamoTxt;
  private TextView mAbbTipoTxt;
  private TextView mAbbScadenzaTxt;
  private TextView mStoUltimoInterventoTxt;
  private TextView mStoUltimaManutenzioneTxt;
  private TextView mStoUltimaAnalisiFumiTxt;
  private TextView mProdDataPrimaInstallTextView;
  private TextView mProdDataAcquistoTextView;
  private TextView mProdDataAccensioneTextView;
  // EditText
  private EditText mProdMatricolaTxt;
  private TextView mAttTracingNumberTxt;
  private EditText mAttNoteAperturaTxt;
  private EditText mAttNoteAggiuntiveTxt;
  private EditText mAttDifettoLamentatoTxt;
  private EditText mCustNoteTxt;
  // CheckBox
  private CheckBox mAttRichiamoEffettuatoChk;
  // ImageView
  private ImageView mIconType;
  private ImageView mIconStatus;
  private ImageView mBtnSearchCustomer;
  private ImageView mBtnSearchInstallatore;
  private ImageView mBtnSearchDelInstallatore;
  private ImageView mReloadMatricolaBtn;
  /**
   * Opens the serial-number history PDF through showSerialNumberHistory.
   */
  private ImageView mProMatricolaHistoryImg;
  // Spinners
  private Spinner mProdTipologiaTxt;
  private Spinner mBuSpinner;
  private BusinessUnitSpinnerAdapter mBusinessUnitSpinnerAdapter;
  private FamigliaSpinnerAdapter mFamigliaSpinnerAdapter;
  private MarchioSpinnerAdapter mMarchioSpinnerAdapter;
  private Spinner mProdVersioneTxt;
  private Spinner mFamigliaSpinner;
  private Spinner mMarchioSpinner;
  private AutoCompleteTextView mProdottoAutoTxt;
  /**
   * Product autocomplete source, narrowed to a brand and family through
   * updateFilterMarchioAndFamglia; a null pair is passed whenever the hierarchy is reset.
   */
  private ProdottoCursorAdapter mProdottoCursorAdapter;
  private VersioniSpinnerAdapter mVersioniSpinnerAdapter;
  // ListView
  private NestedListView mAttivitaNonCodListView;
  private AttivitaNonCodificateListAdapter mAttivitaNonCodificateListAdapter;
  // Button
  private TextView mAddAttivitaNonCodBtn;
  private TextView mPrevAddBtn;
  private PreventivoAdapter mPrevAdapter;
  // Data
  private List<AttivitaNonCodificate> mAttivitaNonCodList;
  private List<AttivitaEseguite> mAttivitaEseguiteList;
  private List<Preventivo> mPrevList;
  private NestedListView mPrevListView;
  /**
   * Holds the editable performed-activities list. Every hierarchy change is mirrored into it, and
   * validate and onSave read its attivitaEseguiteList back instead of mAttivitaEseguiteList.
   */
  private AttivitaEseguiteWidget mAttivitaEseguiteWidget;
  private TipologieSpinnerAdapter mTipologieSpinnerAdapter;
  /**
   * Backend ids of the linked customer and installer. They come from the stored activity or a
   * search result; blanking the installer name or deleteDataInstaller sets mInstId back to null.
   */
  private Integer mCustId;
  private Integer mInstId;

  /**
   * Accordion headers, paired by index with their content panels in acc_ctx; updateUI makes each
   * header toggle its panel.
   */
  private static final int[] acc = { R.id.acc_1, R.id.acc_2, R.id.acc_3, R.id.acc_4, R.id.acc_5, R.id.acc_6,
      R.id.acc_7, R.id.acc_8, R.id.acc_9 };
  private static final int[] acc_ctx = { R.id.acc_1_ctx, R.id.acc_2_ctx, R.id.acc_3_ctx, R.id.acc_4_ctx, R.id.acc_5_ctx,
      R.id.acc_6_ctx, R.id.acc_7_ctx, R.id.acc_8_ctx, R.id.acc_9_ctx };

  /**
   * Visit day as yyyy-MM-dd-style text and the start and end as HH:mm, combined in updateUI into
   * calInizio and calFine for the reduce-time dialog.
   */
  private String giornoAttivita;
  private String oraInizio;
  private String oraFine;
  private Calendar calInizio;
  private Calendar calFine;
  private boolean abilitatoOrdini;
  private boolean alreadyProcessed;

  private Attivita.AttivitaTipo mType;
  private Date mDataPrimaAccensione;
  private Date mDataInstallazione;
  private Date mDataAcquisto;

  /**
   * Index of the performed activity that deleteAttivita(View) removes; while it is negative that
   * method returns without changing anything.
   */
  private int attivitaEseguitaSelezionata = -1;

  // product selection state
  private String buId = null;
  /**
   * Current hierarchy selection as string ids, with a "-1" row id standing for the placeholder. A
   * user change of business unit or brand clears famigliaId, and a user change of family clears
   * the product ids.
   */
  private String marchioId = null;
  private String famigliaId = null;
  private String prodottoId = null;
  private String prodottoCodice = null;
  private String prodottoVersioneTxt = null;
  private String prodottoTiplogiaCodice = null;
  /**
   * Raised just before code moves a spinner itself (product pick or search result), so the next
   * onItemSelected only refreshes that level's text instead of clearing the levels below; each
   * listener resets its flag after one event.
   */
  private boolean mSetBuManual = false;
  private boolean mSetMarchioManual = false;
  private boolean mSetFamigliaManual = false;

  // menu options
  List<ListItemWithIcon> options = new ArrayList<>();
  /**
   * Items of the other-options dialog. Labels and barcode are added in onCreate, scrapping and
   * card only by updateUI for ignition visits, and onOtherOptions switches on each item's type
   * number rather than its position.
   */
  ListItemWithIcon itemEtichetta = new ListItemWithIcon("Etichette", R.drawable.icon_etichette_ricambi_on, 0);
  ListItemWithIcon itemBarcode = new ListItemWithIcon("Barcode", R.drawable.icon_barcode_on, 1);
  ListItemWithIcon itemRottamazione = new ListItemWithIcon("Rottamazione", R.drawable.accoda_on, 2);
  ListItemWithIcon itemCartolina = new ListItemWithIcon("Cartolina di prima accensione", R.drawable.icon_cartolina_on, 3);

  // clears a zero quantity while editing and restores "0" when the field is left empty
  View.OnFocusChangeListener mOnQtyFocus = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // A parse failure on empty or non-numeric text leaves qty at 0, so such text is treated like
      // zero: cleared when focus arrives and replaced with "0" when focus leaves, for example
      // "abc" becomes "" and then "0".
      int qty = 0;
      try {
        qty = Integer.parseInt(((TextView) v).getText().toString());
      } catch (Exception e) {
      }
      if (hasFocus && qty == 0) {
        ((TextView) v).setText("");
      } else if (qty == 0) {
        ((TextView) v).setText("0");
      }
    }
  };

  private static final int COLOR_EVIDENCE = Color.argb(255, 123, 180, 217);
  private static final int COLOR_TRANSPARENT = Color.argb(0, 255, 255, 255);

  /**
   * Reads the mode flags, slot dates and tracing number, rejects slot launches without dates,
   * shows the planning-for-others banner, then loads the performed activities before bindUI and
   * updateUI; updateUI fills views that bindUI has looked up, so that order must be kept.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.detail);

    ctx = this;

    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
    // The decimal separator is forced to '.' whatever the default locale would use.
    otherSymbols.setDecimalSeparator('.');
    df = new DecimalFormat("#.##");
    df.setDecimalFormatSymbols(otherSymbols);

    Intent callingIntent = getIntent();
    Bundle callingExtras = callingIntent == null ? null : callingIntent.getExtras();
    // Copy is read only when the launch is not new, and move only when it is neither new nor copy.
    insertingNew = callingExtras != null && callingExtras.getBoolean(PAR_NEW);
    if (!insertingNew) {
      copyAndPlanning = callingExtras != null && callingExtras.getBoolean(PAR_COPY_AND_MOVE);
      if (!copyAndPlanning) {
        rePlanning = callingExtras != null && callingExtras.getBoolean(PAR_MOVE);
      }
    }

    // With extras present but no date key these become new Date(0), not null; only a launch with
    // no extras at all leaves them null.
    insertingStartDate = callingExtras == null ? null : new Date(callingExtras.getLong(PAR_START_DATE));
    insertingEndDate = callingExtras == null ? null : new Date(callingExtras.getLong(PAR_END_DATE));
    mTracingNumber = callingExtras == null ? null : callingExtras.getString("id");

    // Slot-based modes need both bounds; plannedDate takes the slot start so later date checks
    // compare against the new slot rather than the stored visit.
    if (rePlanning || insertingNew || copyAndPlanning) {
      if (insertingStartDate == null || insertingEndDate == null) {
        throw new IllegalArgumentException("azione non corretta in base ai parametri passati");
      }
      plannedDate = insertingStartDate;
    }
    mPlanOtherTxt = (TextView) findViewById(R.id.plan_for_others_txt);
    if (insertingNew) {
      // getInt falls back to -1, which means planning for oneself; any other id switches the save
      // to planning on behalf of that technician and shows the banner with the passed name.
      otherTechId = callingExtras == null ? null : callingExtras.getInt(PAR_OTHER_TECH_ID, -1);
      if (otherTechId != null && otherTechId != -1) {
        nomeTecnico = callingExtras == null ? null : callingExtras.getString(PAR_OTHER_TECH_NAME, "");
        plannedForOthers = true;
        mPlanOtherTxt.setText("Stai pianificando per il tecnico : " + nomeTecnico);
      }
      // The extra holds an AttivitaTipo enum name; valueOf throws IllegalArgumentException for an
      // unknown name, and a missing extra leaves newOpType null.
      String s = callingExtras == null ? null : callingExtras.getString("TypeConst");
      if (s != null) {
        newOpType = Attivita.AttivitaTipo.valueOf(s);
      }

    } else {
      mPlanOtherTxt.setVisibility(View.GONE);
    }

    // An existing visit needs a tracing number; a new one has none until the backend creates it,
    // so only non-new launches without one are closed.
    if (null == mTracingNumber && !insertingNew) {
      Toast.makeText(this, "Invalid tracingNumber", Toast.LENGTH_SHORT).show();
      finish();
    } else {
      mAttivitaEseguiteWidget = (AttivitaEseguiteWidget) findViewById(R.id.attivita_eseguite_list);

      // Loading first lets updateActivities seed the widget with the stored rows; a failure closes
      // the screen and returns before any view is bound. A new visit skips this and keeps a null
      // list.
      if (mTracingNumber != null) {
        try {
          mAttivitaEseguiteList = AttivitaEseguite.getAttivitaEseguiteFromTN(ctx, mTracingNumber);
          updateActivities();
        } catch (Exception e) {
          e.printStackTrace();
          finish();
          return;
        }
      }

      // Labels and barcode come first; updateUI may append the scrapping and card items later, so
      // their order in the dialog follows this sequence.
      options.add(itemEtichetta);
      options.add(itemBarcode);

      bindUI();

      updateUI();
    }

  }

    
    /**
     * Looks up every view into its field and attaches listeners that do not depend on the loaded
     * activity; it must run before updateUI, which fills these views. Hierarchy spinner listeners
     * are attached separately by bindGerarchiaProdotto.
     */
    private void bindUI() {

        mIconStatus = (ImageView) findViewById(R.id.iconStatus);
        mIconType = (ImageView) findViewById(R.id.iconType);

        mBtnSearchCustomer = (ImageView) findViewById(R.id.imgBtn_search_customer);
        // Customer search is offered only when creating a new visit; an existing visit keeps the
        // customer it was loaded with.
        if(!insertingNew) {
            mBtnSearchCustomer.setVisibility(View.GONE);
        }
        mBtnSearchInstallatore = (ImageView) findViewById(R.id.imgBtn_search_installatore);
        mBtnSearchDelInstallatore = (ImageView) findViewById(R.id.imgBtn_searchdel_installatore);
        // customer
        mCustCodiceText = (TextView) findViewById(R.id.txt_cust_codice);
        mCustRagioneSocTxt = (EditText) findViewById(R.id.txt_cust_nome);
        mCustIndirizzoTxt = (EditText) findViewById(R.id.txt_cust_indirizzo);
        mCustCivicoTxt = (EditText) findViewById(R.id.txt_cust_numerocivico);
        mCustLocalitaTxt = (EditText) findViewById(R.id.txt_cust_localita);
        mCustTelefonoTxt = (EditText) findViewById(R.id.txt_cust_telefono);
        mCustCellulareTxt = (EditText) findViewById(R.id.txt_cust_telefono1);
        mCustEmailTxt = (EditText) findViewById(R.id.txt_cust_email);
        mCustNoteTxt = (EditText) findViewById(R.id.txtNoteCliente);
        mCustComuneCapAutoTxt = (AutoCompleteTextView) findViewById(R.id.txt_cust_comunecap);
        // installer
        mInstRagioneSocTxt = (EditText) findViewById(R.id.txt_inst_nome);
        mInstIndirizzoTxt = (EditText) findViewById(R.id.txt_inst_indirizzo);
        mInstCivicoTxt = (EditText) findViewById(R.id.txt_inst_numerocivico);
        mInstTelefonoTxt = (EditText) findViewById(R.id.txt_inst_telefono);
        mInstCellulareTxt = (EditText) findViewById(R.id.txt_inst_telefono1);
        mInstEmailTxt = (EditText) findViewById(R.id.txt_inst_email);
        mInstComuneCapAutoTxt = (AutoCompleteTextView) findViewById(R.id.txt_inst_comunecap);
        // products
        mProdMatricolaTxt = (EditText) findViewById(R.id.txt_prod_matricola);
        mProMatricolaHistoryImg = (ImageView) findViewById(R.id.imgBtn_serialnumber_history);
        mProdDataFineGaranziaTxt = (TextView) findViewById(R.id.txt_prod_garanzia);
        mProdCombustibileTxt = (TextView) findViewById(R.id.txt_prod_combustibile);
        mProdAcquaSanitariaTxt = (TextView) findViewById(R.id.txt_prod_acquasanitaria);
        mProdPtnFocolareTxt = (TextView) findViewById(R.id.txt_prod_ptnfocolare);
        mProdPtnUtileTxt = (TextView) findViewById(R.id.txt_prod_ptnutile);
        mProdFuoriNormaTxt = (CheckBox) findViewById(R.id.txt_prod_fuorinorma);
        mProdTiraggioTxt = (TextView) findViewById(R.id.txt_prod_tiraggio);
        mProdVersioneTxt = (Spinner) findViewById(R.id.txt_prod_versione);
        mProdTipologiaTxt = (Spinner) findViewById(R.id.txt_prod_tipologia);
        mProdRiscaldamentoTxt = (TextView) findViewById(R.id.txt_prod_riscaldamento);
        mProdDataAcquistoTextView = (TextView) findViewById(R.id.txt_prod_dataacquisto);
        mProdDataAccensioneTextView = (TextView) findViewById(R.id.txt_prod_dataprimaaccensione);
        mProdDataPrimaInstallTextView = (TextView) findViewById(R.id.txt_prod_datainstallazione);
        mBuSpinner = (Spinner) findViewById(R.id.txt_prod_businessunit);
        mMarchioSpinner = (Spinner) findViewById(R.id.txt_prod_marchio);
        mFamigliaSpinner = (Spinner) findViewById(R.id.txt_prod_famiglia);
        mProdottoAutoTxt = (AutoCompleteTextView) findViewById(R.id.txt_prod_modello);
        // services
        mAttTracingNumberTxt = (TextView) findViewById(R.id.txtId);
        mAttRichiamoEffettuatoChk = (CheckBox) findViewById(R.id.chk_richiamo_effettuato);
        mAttDifettoLamentatoTxt = (EditText) findViewById(R.id.txtDifettoLamentato);
        mAttNoteAggiuntiveTxt = (EditText) findViewById(R.id.txtNoteAggiuntive);
        mAttNoteAperturaTxt = (EditText) findViewById(R.id.txtNoteApertura);
        // abbonamento
        mAbbProssimoRichiamoTxt = (TextView) findViewById(R.id.txt_att_prossimorichiamo);
        mAbbScadenzaTxt = (TextView) findViewById(R.id.txt_att_scadenza);
        mAbbTipoTxt = (TextView) findViewById(R.id.txt_att_tipoabbonamento);
        // history
        mStoUltimaAnalisiFumiTxt = (TextView) findViewById(R.id.txt_hist_ultimaanalisifumi);
        mStoUltimaManutenzioneTxt = (TextView) findViewById(R.id.txt_hist_ultimamanutenzione);
        mStoUltimoInterventoTxt = (TextView) findViewById(R.id.txt_hist_ultimointervento);
        //tecnico
        mAddAttivitaNonCodBtn = (TextView) findViewById(R.id.attivita_nc_add);
        mAttivitaNonCodListView = (NestedListView) findViewById(R.id.attivita_eseguite_nc_list);
        // preventivi
        mPrevAddBtn = (TextView) findViewById(R.id.prefattura_add);
        mPrevListView = (NestedListView) findViewById(R.id.prefattura_listvoci);

        // auto reload models
        mReloadMatricolaBtn = (ImageView) findViewById(R.id.imgBtn_modello_from_matricola);
        // Re-derives the product from the serial: it clears the whole hierarchy and the product
        // filter, then types the extracted text into the product autocomplete so the user picks
        // the match from the drop-down, whose click handler then fills business unit, brand and
        // family because all three are null.
        mReloadMatricolaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txtmodello = getValidMatricola();
                if(txtmodello != null) {
                    // check prodotto really exist
                    if(checkProdottoReallyExist(txtmodello)){
                        // reset all currently selected options
                        prodottoId = null;
                        buId = null;
                        marchioId = null;
                        famigliaId = null;
                        // reset also filters on prodotto
                        mProdottoCursorAdapter.updateFilterMarchioAndFamglia(null, null);
                        // update my auto compilation on txt product
                        updateProdottoHierarchy(txtmodello);
                    }
                }
            }
        });
        // add preventivo voce
        mPrevAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation also copies the row views into their Preventivo objects, so a
                // half-filled row blocks adding another; a size above 9 means ten rows already
                // exist.
                if(validatePrefattureRows()) {
                    if(mPrevList.size() > 9) {
                        alert("Sono consentite al massimo 10 voci nel preventivo");
                    }
                    else {
                        Preventivo newPref = new Preventivo();
                        newPref.Attivita_ID = mTracingNumber;
                        mPrevList.add(newPref);
                        mPrevAdapter.notifyDataSetChanged(mPrevList);
                    }
                }
            }
        });
        // search for customer
        mBtnSearchCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SearchActivity answers with the search type echoed under "searchActivity", which
                // onActivityResult uses to choose between fillCustomerData and
                // fillInstallatoreData.
                Intent i=new Intent(Detail.this, SearchActivity.class);
                i.putExtra("searchActivity", SearchActivity.SEARCH_TYPE_CLIENTE);
                startActivityForResult(i, SearchActivity.SEARCH_ACTIVITY_RESULT);
            }
        });
		
        // search for installer
        mBtnSearchInstallatore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(Detail.this, SearchActivity.class);
                i.putExtra("searchActivity", SearchActivity.SEARCH_TYPE_INSTALLATORE);
                startActivityForResult(i, SearchActivity.SEARCH_ACTIVITY_RESULT);
            }
        });
        // delete installer selection
        mBtnSearchDelInstallatore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDataInstaller();
            }
        });

        // The three date labels open pickers; when editing, each picker rejects a day after
        // plannedDate and leaves the label and field as they were.
        mProdDataAcquistoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDataAcquisto(null);
            }
        });

        mProdDataPrimaInstallTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDataInstallazione(null);
            }
        });
        mProdDataAccensioneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDataPrimaAccensione(null);
            }
        });
		
        mProMatricolaHistoryImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSerialNumberHistory();
            }
        });
        // autocomplete comune and cap
        mCustComuneCapAutoTxt.setAdapter(new ComuniCapAdapter(this, R.layout.detail_autocomplete_comunicap, null,
                new String[] { "description" }, new int[] { R.id.description }, 0));
        // The adapter item is a cursor positioned on the picked row; its "_id" becomes
        // mCustComuneCapId, the value validation and saving use, while "description" only fills
        // the visible text.
        mCustComuneCapAutoTxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int i, long l) {
                Object o = mCustComuneCapAutoTxt.getAdapter().getItem(i);
                if(o instanceof Cursor) {
                    Cursor c = (Cursor)o;

                    // get desc cursor to put in txt
                    String desc = c.getString(c.getColumnIndex("description"));
                    String id = c.getString(c.getColumnIndex("_id"));
                    mCustComuneCapId = id;
                    // set value in textview
                    mCustComuneCapAutoTxt.setText(desc);
                }
            }
        });
        //autocomplete installer comune and cap
        mInstComuneCapAutoTxt.setAdapter(new ComuniCapAdapter(this, R.layout.detail_autocomplete_comunicap, null,
                new String[] { "description" }, new int[] { R.id.description }, 0));
        mInstComuneCapAutoTxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int i, long l) {
                Object o = mInstComuneCapAutoTxt.getAdapter().getItem(i);
                if(o instanceof Cursor) {
                    Cursor c = (Cursor)o;

                    // get desc cursor to put in txt
                    String desc = c.getString(c.getColumnIndex("description"));
                    String id = c.getString(c.getColumnIndex("_id"));
                    mInstComuneCapId = id;
                    // set value in textview
                    mInstComuneCapAutoTxt.setText(desc);
                }
            }
        });
        // needed to reset installer comune and cap id
        mInstComuneCapAutoTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Only a blank or whitespace-only field clears the id; editing the text to another
                // town keeps the previous id until a new row is picked from the list.
                if(text.trim().length() == 0) {
                    mInstComuneCapId = null;
                }
            }
        });
        // needed to reset installer id
        mInstRagioneSocTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Blanking the installer name unlinks the installer by dropping mInstId, while the
                // other typed installer fields stay and are saved as free text.
                if(text.trim().length() == 0) {
                    mInstId = null;
                }
            }
        });
    }
    
    /**
     * Runs after each serial-number change that passes the whitespace check; only while no product
     * is chosen does it try to infer one from the serial and open the product drop-down.
     */
    private void checkMatricolaModello() {
        if(prodottoId == null) {
            String txtmodello = getValidMatricola();
            if(checkProdottoReallyExist(txtmodello)) {
                updateProdottoHierarchy(txtmodello);
            }
        }
    }

    /**
     * Extracts product lookup text from a serial of exactly 28 or 20 characters: indices 6 to 15
     * for 28, indices 4 to 9 for 20, then every '<' removed; any other length yields null. For
     * example the 20-character "ABCD12<345XXXXXXXXXX" yields "12345".
     */
    private String getValidMatricola() {
        String txtmodello = null;
        // complete 28 chars string
        if(mProdMatricolaTxt.getText().length() == 28) {
            txtmodello = mProdMatricolaTxt.getText().toString().substring(6, 16).replaceAll("<", "");
        }
        // complete 20 chars string
        else if(mProdMatricolaTxt.getText().length() == 20) {
            txtmodello = mProdMatricolaTxt.getText().toString().substring(4, 10).replaceAll("<", "");
        }
        return txtmodello;
    }

    /**
     * Any non-zero count from Prodotto.validateProdottoDesc counts as an existing product; a null
     * text returns false without a database lookup.
     */
    private boolean checkProdottoReallyExist(String txtmodello) {
        boolean res = false;
        if(txtmodello != null) {
            // find out the product is present in the data loaded
            int validProd  = Prodotto.validateProdottoDesc(ctx, txtmodello);
            if(validProd != 0) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Setting the text runs the product TextWatcher and the autocomplete filter; showDropDown then
     * lists the matches, and only picking one of them sets prodottoId and the related ids.
     */
    private void updateProdottoHierarchy(String txtmodello) {
        if(txtmodello != null) {
            // try auto compiling with modello string
            mProdottoAutoTxt.setText(txtmodello);
            mProdottoAutoTxt.showDropDown();
        }
    }
    /**
     * Caches the technician's order permission as reported by DatiTecnico.
     */
    private void checkAbilitatoOrdini(Context ctx) {
        abilitatoOrdini = DatiTecnico.isAbilitatoOrdini(ctx);
    }
	
	/**
	 * Opens the orders page in WebActivity. With an account of the app's type, a company code
	 * above 0 and a stored password, the URL gets companyId, the URL-encoded username and the
	 * URL-encoded upper-case MD5 of the password; otherwise the bare address is loaded. Only the
	 * first account found is used.
	 */
	public void onWebviewOrders(View v) {
        AccountManager mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccountsByType("com.ixrebex.vaillantagenda.account");
        String username = null, password = null;
        int companyCode = 0;
        if(accounts.length > 0) {
            // read company code for the url shortcut
            companyCode = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                            getString("prefs_companycode", null));
            username = accounts[0].name;
            password = mAccountManager.getPassword(accounts[0]);
        }
		
		// C.getWebOrdersAddress may throw IOException; url then stays null and nothing is opened.
		String url = null;
        try {
            url = C.getWebOrdersAddress();
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
		if(url != null) {
			Intent intent = new Intent(this, WebActivity.class);
			
			// add credentials to the query string only if all are available
			if(username != null && password != null && companyCode > 0) {
				try {
					// encode password with md5 algo
					password = AppUtils.md5(password).toUpperCase();

					// encode query vars
					String encuser = URLEncoder.encode(username, "UTF-8");
					String encpass = URLEncoder.encode(password, "UTF-8");

					// For company code 12 and username "tech 1" this appends
					// ?companyId=12&username=tech+1&password= followed by the encoded digest,
					// since URLEncoder turns a space into '+'.
					intent.putExtra("url_to_load", url +"?companyId="+companyCode+"&username="+encuser+"&password="+encpass);
				} catch (UnsupportedEncodingException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
			}
			else {
				intent.putExtra("url_to_load", url);
			}
			startActivity(intent);
		}
	}
	
	/**
	 * Same flow as onWebviewOrders with the spare-parts address from C.getWebSparesAddress; any
	 * change to how credentials are added must be made in both methods.
	 */
	public void onWebviewSpare(View v) {
        AccountManager mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccountsByType("com.ixrebex.vaillantagenda.account");
        String username = null, password = null;
        int companyCode = 0;
        if(accounts.length > 0) {
            // read company code for the url shortcut
            companyCode = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                            getString("prefs_companycode", null));
            username = accounts[0].name;
            password = mAccountManager.getPassword(accounts[0]);
        }
		
		String url = null;
        try {
            // An IOException here leaves url null, and the method then opens nothing.
            url = C.getWebSparesAddress();
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
		if(url != null) {
			Intent intent = new Intent(this, WebActivity.class);
			
			// add credentials to the query string only if all are available
			if(username != null && password != null && companyCode > 0) {
				try {
					// encode password with md5 algo
					password = AppUtils.md5(password).toUpperCase();

					// encode query vars
					String encuser = URLEncoder.encode(username, "UTF-8");
					String encpass = URLEncoder.encode(password, "UTF-8");

					intent.putExtra("url_to_load", url +"?companyId="+companyCode+"&username="+encuser+"&password="+encpass);
				} catch (UnsupportedEncodingException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
			}
			else {
				intent.putExtra("url_to_load", url);
			}
			startActivity(intent);
		}
	}

    /**
     * Copies the stored activity into the labels and the view-less customer fields; null dates and
     * numbers show as empty text. It leaves the hierarchy ids and the date fields alone, and
     * updateUI later parses the dates back out of these labels.
     */
    private void populateStaticLabels(Attivita att) {
        SimpleDateFormat sdfDMY = DateUtils.getSdf(DateUtils.Format.DMY);

        //gestisco il tracing number
        mAttTracingNumberTxt.setText(mTracingNumber);

        //Coupon
        mAttDifettoLamentatoTxt.setText(att.Attivita_DifettoLamentato);

        //Abbonamento
        mAbbTipoTxt.setText(att.Attivita_TipoAbbonamentoCorrente);
        // Dates are shown as day/month/year through the shared DMY formatter; a null date sets
        // null, which a TextView shows as empty.
        mAbbScadenzaTxt.setText(
                att.Attivita_ScadenzaAbbonamentoCorrente != null ?
                        sdfDMY.format(att.Attivita_ScadenzaAbbonamentoCorrente)
                        :
                        null);
        mAbbProssimoRichiamoTxt.setText(
                att.Attivita_DataProssimoRichiamo != null ?
                        sdfDMY.format(att.Attivita_DataProssimoRichiamo)
                        :
                        null);

        mAttNoteAperturaTxt.setText(att.Attivita_Note_Apertura);
        mAttNoteAggiuntiveTxt.setText(att.Attivita_Note_Aggiuntive);

        //Cliente
        mCustCodiceText.setText(att.Cliente_Codice);
        mCustRagioneSocTxt.setText(att.Cliente_Nome_Cognome);
        mCustIndirizzoTxt.setText(att.Cliente_Indirizzo);

        mCustCivicoTxt.setText(att.Cliente_NumeroCivico);
        mCustLocalitaTxt.setText(att.Cliente_Localita);

        mCustTelefonoTxt.setText(att.Cliente_Telefono);
        mCustCellulareTxt.setText(att.Cliente_Cellulare);
        mCustEmailTxt.setText(att.Cliente_Email);
        mCustNoteTxt.setText(att.Cliente_Note);

        //gestisco custom
        mCustCodiceFiscale = att.Cliente_CodiceFiscale;
        // These have no input views, so their only source on an existing visit is this copy from
        // the stored activity.
        mCustInQualitaDi = att.Cliente_InQualitaDi;
        mCustInterno = att.Cliente_Interno;
        mCustPiano = att.Cliente_Piano;
        mCustScala = att.Cliente_Scala;
        mCustZona = att.Cliente_Zona;
        mCustPalazzo = att.Cliente_Palazzo;
        mCustZonaColore = att.Cliente_ZonaColore;
        mCustPiva = att.Cliente_PIVA;

        //Installatore
        mInstRagioneSocTxt.setText(att.Installatore_Nome_Cognome);
        mInstIndirizzoTxt.setText(att.Installatore_Indirizzo);
        mInstCivicoTxt.setText(att.Installatore_NumeroCivico);
        mInstTelefonoTxt.setText(att.Installatore_Telefono);
        mInstCellulareTxt.setText(att.Installatore_Cellulare);
        mInstEmailTxt.setText(att.Installatore_Email);

        //handle product value

        //dataFinGaranzia
        mProdDataFineGaranziaTxt.setText(
                att.Prodotto_GaranziaFine != null ?
                        sdfDMY.format(att.Prodotto_GaranziaFine)
                        :
                        null);
        mProdCombustibileTxt.setText(att.Prodotto_Combustibile);
        // boolToString gives "Si", "No" or "" for a null value.
        mProdAcquaSanitariaTxt.setText(boolToString(att.Prodotto_AcquaSanitaria));
        // Float.toString writes the nominal power as plain decimal text, for example 24.0f as
        // "24.0".
        mProdPtnFocolareTxt.setText(
                att.Prodotto_PotenzaTermicaNominale_Focolare != null ?
                        Float.toString(att.Prodotto_PotenzaTermicaNominale_Focolare)
                        :
                        null);

        //dataAcquisto
        mProdDataAcquistoTextView.setText(
                att.Prodotto_DataAcquisto != null ?
                        sdfDMY.format(att.Prodotto_DataAcquisto)
                        :
                        null);

        //dataInstallazione
        mProdDataPrimaInstallTextView.setText(
                att.Prodotto_Installazione != null ?
                        sdfDMY.format(att.Prodotto_Installazione)
                        :
                        null);
        //dataPrimaAccensione
        mProdDataAccensioneTextView.setText(
                att.Prodotto_DataPrimaAccensione != null ?
                        sdfDMY.format(att.Prodotto_DataPrimaAccensione)
                        :
                        null);
        mProdPtnUtileTxt.setText(
                att.Prodotto_PotenzaTermicaNominale_Utile != null ?
                        Float.toString(att.Prodotto_PotenzaTermicaNominale_Utile)
                        :
                        null);

        // Setting the serial text here fires no matricola watcher yet, because updateUI attaches
        // it after this method returns.
        mProdMatricolaTxt.setText(att.Prodotto_Matricola);
        // A null flag leaves the checkbox at its layout default rather than unchecking it.
        if (att.Prodotto_FuoriNorma != null) {
            mProdFuoriNormaTxt.setChecked(att.Prodotto_FuoriNorma);
        }

        mProdTiraggioTxt.setText(att.Prodotto_Tiraggio);


        mProdRiscaldamentoTxt.setText(boolToString(att.Prodotto_Riscaldamento));

        //storico
        mStoUltimaManutenzioneTxt.setText(
                att.Storico_DataUltimaManutenzione != null ?
                        sdfDMY.format(att.Storico_DataUltimaManutenzione)
                        :
                        null);
        mStoUltimoInterventoTxt.setText(
                att.Storico_DataUltimoIntervento != null ?
                        sdfDMY.format(att.Storico_DataUltimoIntervento)
                        :
                        null);
        mStoUltimaAnalisiFumiTxt.setText(
                att.Storico_DataUltimaAnalisiFumi != null ?
                        sdfDMY.format(att.Storico_DataUltimaAnalisiFumi)
                        :
                        null);
    }


    /*		GESTIONE SPINNERS e INIZIALIZZAZIONE		*/


    private void bindGerarchiaProdotto(Attivita att) {
        /*	setto attributi preesistenti        */
        //handle product value
        if (att.Prodotto_BusinessUnit != null && att.Prodotto_BusinessUnit.length() > 0 &&
                att.Prodotto_Marchio != null && att.Prodotto_Marchio.length() > 0
                &&
                att.Prodotto_Famiglia != null && att.Prodotto_Famiglia.length() > 0
                ) {
            //handle Business Unit e Marchio
            this.buId = att.Prodotto_BusinessUnit;
            // Stored ids are adopted only when the business unit, brand and family codes are all
            // non-empty; otherwise every level starts unselected.
            this.marchioId = att.Prodotto_Marchio;
            // The stored family is a code, so it is mapped through brand and business unit to the
            // family row's _id; with no match famigliaId keeps its earlier value.
            Famiglia fa = Famiglia.getFamigliaFromBuMarchioCodFamiglia(ctx, marchioId, buId, att.Prodotto_Famiglia);
            if (fa != null) {
                this.famigliaId = fa._id;
            }
            //prodotto
            if (att.Prodotto_Modello != null && att.Prodotto_Modello.length() > 0) {
                // The product row is found by product code, family code and brand; its _id drives
                // selection and its codProdotto drives the version query.
                Prodotto prod = Prodotto.getProdottoFromCodProdottoMarchioFamiglia(ctx, att.Prodotto_Modello, att.Prodotto_Famiglia, att.Prodotto_Marchio);
                if (prod != null) {
                    this.prodottoId = prod._id;         //valore campo _id db
                    this.prodottoCodice = prod.codProdotto;     //codice per le query
                }
            }
        }

        //popolo lo spinner BuSpinner
        List<BusinessUnit> buList = BusinessUnit.getBuForSpinner(ctx);
        // Rebuilds every adapter from scratch: business unit and brand lists are complete, while
        // the family list is real only when both business unit and brand are known, otherwise a
        // placeholder list with the family spinner made unclickable. Called for a new visit, for
        // an existing one, and again when a search result supplies a product.
        mBusinessUnitSpinnerAdapter = new BusinessUnitSpinnerAdapter(ctx, R.layout.spinner_row, buList, mBuSpinner);

        //popolo lo spinner MarchioSpinner
        List<Marchio> marchiList = Marchio.getMarchiForSpinner(ctx);
        mMarchioSpinnerAdapter = new MarchioSpinnerAdapter(ctx, R.layout.spinner_row, marchiList, mMarchioSpinner);

        //popolo lo spinner FamigliaSpinner
        List<Famiglia> famiList;
        // Families depend on both business unit and brand, so either missing means the placeholder
        // list.
        if (marchioId != null && buId != null) {
            //ho dei parametri quindi popolo lo spinner con le famiglie relative
            famiList = Famiglia.getFamiglieForBUandMarchio(ctx, marchioId, buId);
        } else {
            famiList = Famiglia.getDummyFamiglia();
            disableFamigliaSpinner();
        }
        mFamigliaSpinnerAdapter = new FamigliaSpinnerAdapter(ctx, R.layout.spinner_row, famiList, mFamigliaSpinner);

        //popolo l'autcompletetext
        int[] mapTo = new int[]{R.id.description};
        // The product autocomplete starts filtered by the brand and family ids found above; with
        // null ids it starts unfiltered.
        mProdottoCursorAdapter = new ProdottoCursorAdapter(ctx, R.layout.detail_autocomplete_comunicap,
                null,
                new String[]{"description"},
                mapTo,
                0, marchioId, famigliaId);

        mBuSpinner.setAdapter(mBusinessUnitSpinnerAdapter);
        mMarchioSpinner.setAdapter(mMarchioSpinnerAdapter);
        mFamigliaSpinner.setAdapter(mFamigliaSpinnerAdapter);
        mProdottoAutoTxt.setAdapter(mProdottoCursorAdapter);
        // Suggestions appear from the second typed character.
        mProdottoAutoTxt.setThreshold(2);
        //setto gli helper text
        updateGerarchiaFields();

        //mBuSpinner
        mBuSpinner.post(new Runnable() {
            @Override
            public void run() {
                // The listener is attached inside post(), which runs after the current setup pass,
                // including the updateGerarchiaFields call that placed the initial selections.
                mBuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A "-1" id marks the placeholder row, which stands for no business unit.
                        buId = mBusinessUnitSpinnerAdapter.getItem(position)._id;
                        if (buId == "-1") {
                            buId = null;
                        }
                        // A user change of business unit invalidates the family, so it is cleared
                        // and all levels refreshed; a programmatic change, flagged beforehand,
                        // only syncs the spinner text and the widget.
                        if (!mSetBuManual) {
                            famigliaId = null;
                            updateGerarchiaFields();
                        } else {
                            updateBuText();
                        }
                        // The manual flag covers exactly one selection event, so it is reset here
                        // whichever branch ran.
                        mSetBuManual = false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });


        //mMarchioSpinner
        mMarchioSpinner.post(new Runnable() {
            @Override
            public void run() {
                mMarchioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Same rule as the business unit: a "-1" id stands for no brand.
                        marchioId = mMarchioSpinnerAdapter.getItem(position)._id;
                        if (marchioId == "-1") {
                            marchioId = null;
                        }
                        // A user change of brand clears the family and refreshes all levels; a
                        // programmatic change only updates this level.
                        if (!mSetMarchioManual) {
                            famigliaId = null;
                            updateGerarchiaFields();
                        } else {
                            updateMarchioText();
                        }
                        //setto a false sua il flag solo dopo aver fatto l'update
                        mSetMarchioManual = false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        // mFamigliaSpinner
        mFamigliaSpinner.post(new Runnable() {
            @Override
            public void run() {

                mFamigliaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The family narrows the product autocomplete to this brand and family;
                        // unless the change is programmatic, the current product is dropped
                        // because it was chosen under another family.
                        famigliaId = mFamigliaSpinnerAdapter.getItem(position)._id;
                        //aggiorno il filtro query nel cursor adapter
                        mProdottoCursorAdapter.updateFilterMarchioAndFamglia(marchioId, famigliaId);
                        // Clearing the product here also clears its code, so loadVersioniProdotto
                        // sees no product on the next rebuild.
                        if (!mSetFamigliaManual) {
                            prodottoId = null;
                            prodottoCodice = null;

                            updateFamigliaAndProdottoText();
                        } else {
                            //aggiorno solo il testo della famiglia
                            updateFamigliaText();
                        }
                        mSetFamigliaManual = false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

            }
        });


        //mProdVersioneTxt
        mProdVersioneTxt.post(new Runnable() {
            @Override
            public void run() {
                mProdVersioneTxt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the versions spinner placeholder, stored as no version.
                        if (position > 0) {
                            prodottoVersioneTxt = mVersioniSpinnerAdapter.getItem(position).versione;
                        } else {
                            prodottoVersioneTxt = null;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        //mProdTipologiaTxt
        mProdTipologiaTxt.post(new Runnable() {
            @Override
            public void run() {
                mProdTipologiaTxt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the type spinner placeholder; any other row's _id is the
                        // type code saved with the product.
                        if (position > 0) {
                            prodottoTiplogiaCodice = mTipologieSpinnerAdapter.getItem(position)._id;
                        } else {
                            prodottoTiplogiaCodice = null;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });


        // Picking a product stores its _id and code; if no hierarchy level is set yet, the
        // product's own brand, business unit and family fill them, with the manual flags raised so
        // the resulting spinner events keep these values.
        mProdottoAutoTxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int i, long l) {
                Object o = mProdottoAutoTxt.getAdapter().getItem(i);
                // The adapter item is a cursor on the picked row holding description, ids and
                // hierarchy codes.
                if (o instanceof Cursor) {
                    Cursor c = (Cursor) o;
                    try {
                        String desc = c.getString(c.getColumnIndex("description"));

                        // prodottoId is the row _id used for lookups and selection; prodottoCodice
                        // is the code used by the version query.
                        prodottoId = c.getString(c.getColumnIndex("_id"));
                        prodottoCodice = c.getString(c.getColumnIndex("codProdotto"));

                        mProdottoAutoTxt.setText(desc);
                        // The product's hierarchy is copied only when all three levels are null; a
                        // partly chosen hierarchy is kept as it is.
                        if (marchioId == null && buId == null && famigliaId == null) {
                            marchioId = c.getString(c.getColumnIndex("codMarchio"));
                            buId = c.getString(c.getColumnIndex("codBusinessUnit"));
                            String codFamiglia = c.getString(c.getColumnIndex("codFamiglia"));
                            Famiglia famiglia = Famiglia.getFamigliaFromBuMarchioCodFamiglia(ctx, marchioId, buId, codFamiglia);
                            famigliaId = famiglia != null ? famiglia._id : null;
                            //aggiorno i testi di bu,marchio e famiglia
                            mSetBuManual = true;
                            // Each flag is consumed by exactly one onItemSelected of its spinner,
                            // triggered by the update calls just below.
                            mSetFamigliaManual = true;
                            mSetMarchioManual = true;
                            updateBuText();
                            updateMarchioText();
                            updateFamigliaText();

                            //assegna id prodotto all'attivita eseguite
                            mAttivitaEseguiteWidget.setIdProdotto(prodottoId);
                        }
                        //reset versione e tipo
                        prodottoVersioneTxt = null;
                        // A new product invalidates the old version and type, and both spinners
                        // are rebuilt for it.
                        prodottoTiplogiaCodice = null;
                        //carico le informazioni inerenti le versioni
                        loadVersioniProdotto();
                        // Rebuilding the versions spinner may auto-select its only real version.
                        loadTipologieProdotto();

                    } finally {
                        c.close();
                    }
                }
            }
        });

        // Clearing the text, or typing text that no product description matches, drops the
        // product, its version and type, and empties both spinners; text that matches keeps the
        // current ids, so a product is set only by picking it from the list.
        mProdottoAutoTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                //controllo se il campo è vuoto
                if (text.trim().length() == 0) {
                    // Clearing also resets the widget's product, so performed activities lose
                    // their product link.
                    prodottoId = null;
                    prodottoCodice = null;
                    prodottoVersioneTxt = null;
                    prodottoTiplogiaCodice = null;
                    mAttivitaEseguiteWidget.resetProdotto();
                    loadVersioniProdotto();
                    loadTipologieProdotto();
                } else {
                    //controllo se cen un prodotto valido nel db
                    int validProd = Prodotto.validateProdottoDesc(ctx, text);
                    if (validProd == 0) {
                        prodottoId = null;
                        prodottoCodice = null;
                        prodottoVersioneTxt = null;
                        prodottoTiplogiaCodice = null;
                        mAttivitaEseguiteWidget.resetProdotto();
                        loadVersioniProdotto();
                        loadTipologieProdotto();
                    }
                }
            }
        });


        // Initial dependent spinners: real lists when a stored product was found above, empty
        // lists otherwise.
        loadTipologieProdotto();
        loadVersioniProdotto();
    }


    /*	imposta i valori della gerarchia a partire dagli id impostati attualmente	*/
    private void updateGerarchiaFields() {
        // Business unit and brand are placed first because the family step reads buId and
        // marchioId to build its list.
        updateBuText();
        updateMarchioText();
        updateFamigliaAndProdottoText();
    }

    /**
     * Only the click handling changes; the spinner keeps its current adapter and selection.
     */
    public void disableFamigliaSpinner() {
        mFamigliaSpinner.setClickable(false);
    }

    public void enableFamigliaSpinner() {
        mFamigliaSpinner.setClickable(true);
    }


    /**
     * Shows the description of prodottoId or clears the text; either setText passes through the
     * product TextWatcher, which resets the ids again if the text matches no product.
     */
    private void updateProdottoAutoTxt() {
        if (prodottoId != null) {
            // getProdottoFromId is dereferenced directly, so prodottoId is expected to name an
            // existing product row here.
            Prodotto prodotto = Prodotto.getProdottoFromId(ctx, prodottoId);
            mProdottoAutoTxt.setText(prodotto.description);
            //assegna id prodotto all'attivita eseguite
            mAttivitaEseguiteWidget.setIdProdotto(prodottoId);
        } else {
            mProdottoAutoTxt.setText("");
            mAttivitaEseguiteWidget.resetProdotto();
        }
    }

    /**
     * Selects the row for buId with animation and tells the widget; with null it selects the
     * placeholder at position 0 and resets the widget's business unit.
     */
    private void updateBuText() {
        if(buId != null) {
            // The adapter finds the position of the business unit row loaded by id.
            mBuSpinner.setSelection(mBusinessUnitSpinnerAdapter.getPositionForItem(BusinessUnit.getBuFromId(ctx, buId)), true);
            mAttivitaEseguiteWidget.setBusinessUnit(buId);
        } else {
            // Position 0 is the placeholder row of the business unit list.
            mBuSpinner.setSelection(0);
            mAttivitaEseguiteWidget.resetBu();
        }
    }


    /**
     * Same pattern for the brand spinner: the row for marchioId, or the placeholder at position 0.
     */
    private void updateMarchioText() {
        if(marchioId != null) {
            mMarchioSpinner.setSelection(mMarchioSpinnerAdapter.getPositionForItem(Marchio.getMarchioFromId(ctx, marchioId)), true);
            mAttivitaEseguiteWidget.setCodiceMarchio(marchioId);
        } else {
            mMarchioSpinner.setSelection(0);
            mAttivitaEseguiteWidget.resetMarchio();
        }
    }

    /**
     * With business unit and brand known, an existing family id is selected and its product shown;
     * without one, the real list is loaded and its first family taken (or the placeholder list if
     * empty) and the product cleared. Without both, the family spinner gets the placeholder list,
     * is disabled, and family, product and product filter are cleared.
     */
    private void updateFamigliaAndProdottoText() {
        if(buId != null && marchioId != null) {
            // The list is always fetched in this branch, but it is only pushed into the adapter
            // when no family is selected yet.
            List<Famiglia> familist = Famiglia.getFamiglieForBUandMarchio(ctx, marchioId, buId);
            if(famigliaId != null) {
                mFamigliaSpinner.setSelection(mFamigliaSpinnerAdapter.getPositionForItem(Famiglia.getFamigliaFromId(ctx, famigliaId)), true);
                mAttivitaEseguiteWidget.setIdFamiglia(famigliaId);

                // The family is known, so the product text can be shown for the current
                // prodottoId.
                updateProdottoAutoTxt();
            } else {
                // A business unit and brand pair without families leaves famigliaId null, which
                // validate reports as a missing family.
                if (familist.isEmpty()) {
                    // nessuna famiglia: usiamo la lista fittizia
                    familist = Famiglia.getDummyFamiglia();
                    mFamigliaSpinnerAdapter.notifyDataSetChanged(familist);
                    mFamigliaSpinner.setSelection(0);
                } else {
                    // prendiamo il primo elemento della lista e impostiamo in automatico l'id della famiglia
                    mFamigliaSpinnerAdapter.notifyDataSetChanged(familist);
                    mFamigliaSpinner.setSelection(0);
                    // Taking the first family sets famigliaId and narrows the product filter so
                    // autocomplete results match what the spinner shows.
                    famigliaId = mFamigliaSpinnerAdapter.faList.get(0)._id;
                    mProdottoCursorAdapter.updateFilterMarchioAndFamglia(marchioId, famigliaId);
                    // The family spinner becomes clickable only in this branch, where a real list
                    // is shown.
                    enableFamigliaSpinner();
                }

                // The widget loses its family and the product is cleared, since a new family has
                // just been chosen.
                mAttivitaEseguiteWidget.resetFamiglia();
                resetProdottoTxt();
            }

        } else {
            // reset prodotto anyway

            mProdottoCursorAdapter.updateFilterMarchioAndFamglia(null, null);
            // Without both upper levels no family list exists, so the placeholder list is shown.
            List<Famiglia> fakeList = Famiglia.getDummyFamiglia();
            mFamigliaSpinnerAdapter.notifyDataSetChanged(fakeList);
            mFamigliaSpinner.setSelection(0);
            // The family is cleared here as well as visually, so validation fails until business
            // unit and brand are chosen.
            famigliaId = null;

            resetProdottoTxt();
            // Disabling prevents opening the placeholder list.
            disableFamigliaSpinner();
        }
    }

    /**
     * Clears the product id in the field and the widget, then blanks the product text through
     * updateProdottoAutoTxt; prodottoCodice and the version and type values are left untouched
     * here.
     */
    private void resetProdottoTxt() {
        prodottoId = null;
        mAttivitaEseguiteWidget.resetProdotto();
        updateProdottoAutoTxt();
    }

    /**
     * Used after programmatic family changes: reloads the family list for the current business
     * unit and brand and selects famigliaId without touching the product; it does nothing if
     * either upper level is missing.
     */
    private void updateFamigliaText() {
        if(buId != null && marchioId != null) {
            List<Famiglia> familist = Famiglia.getFamiglieForBUandMarchio(ctx, marchioId, buId);

            if(famigliaId != null) {
                mFamigliaSpinnerAdapter.notifyDataSetChanged(familist);
                mFamigliaSpinner.setSelection(mFamigliaSpinnerAdapter.getPositionForItem(Famiglia.getFamigliaFromId(ctx, famigliaId)), true);
                mAttivitaEseguiteWidget.setIdFamiglia(famigliaId);
            } else {
                mAttivitaEseguiteWidget.resetFamiglia();
            }
        }
    }

    /**
     * Maps status and type to drawables; values without a case keep the previous background.
     */
    private void updateIcons(Attivita.AttivitaStato status, Attivita.AttivitaTipo type) {
        switch(status) {
            case PIANIFICATO:
                mIconStatus.setBackgroundResource(R.drawable.opstatus_planned_big);
            break;
            case APERTO:
                mIconStatus.setBackgroundResource(R.drawable.opstatus_open_big);
                break;
            case CONCLUSO:
                mIconStatus.setBackgroundResource(R.drawable.opstatus_ok_big);
                break;
            // The invoiced status reuses the open-status icon.
            case FATTURATO:
                mIconStatus.setBackgroundResource(R.drawable.opstatus_open_big);
                break;
        }

        //type
        switch(type) {
            // Only ACCENSIONE and INTERVENTO have type icons.
            case ACCENSIONE:
                mIconType.setBackgroundResource(R.drawable.optype_a_big);
                break;
            case INTERVENTO:
                mIconType.setBackgroundResource(R.drawable.optype_i_big);
                break;
        }

    };

    /**
     * Checks an existing visit before saving, showing the first problem in a dialog and returning
     * false. Non-ignition visits need at least one performed activity with a code, quantities
     * where the operation type needs them, complete spare parts with a positive quantity, and
     * valid quote rows. Every visit then needs a purchase date, a customer town that resolves, an
     * installer town when an installer is linked, the full hierarchy, and a real version when the
     * product has any.
     */
    private boolean validate() {
        boolean valid = true;
        Cursor cCustComuneCap;
        Cursor cInstComuneCap;

        // Activity list is checked only when the type is not ACCENSIONE
        if(!Attivita.AttivitaTipo.ACCENSIONE.equals(mType)) {
            // The widget's live list is checked, so edits not yet saved are validated too.
            mAttivitaEseguiteList = mAttivitaEseguiteWidget.attivitaEseguiteList;

            // An empty list fails, so a non-ignition visit cannot be saved without performed
            // activities.
            if(mAttivitaEseguiteList.size() == 0 ) {
                alert(R.string.detail_required_attivita);
                return false;
            }

            for(AttivitaEseguite attivita : mAttivitaEseguiteList) {
                // An activity without a code was added but never completed in the widget.
                if(attivita.CodiceAttivita == null) {
                    alert(R.string.detail_incomplete_activity_field, attivita.DescrizioneAttivita);
                    return false;
                }

                // The operation type is looked up by code and price list only when a price list is
                // set.
                if(attivita.TipoListino != null) {
                    // A null lookup result skips the quantity rule.
                    OperationTypes operationType = OperationTypes.getOperationTypeForCodiceAndPriceList(ctx, attivita.CodiceAttivita, attivita.TipoListino);
                    //if the operation type isn't of type 2, the quantity can be null
                    if (operationType != null && operationType.TypologyId.equals("2")) {
                        if (attivita.Quantita == null) {
                            alert(R.string.detail_qty_not_inserted, attivita.DescrizioneAttivita);
                            return false;
                        }
                    }
                }

                // Each spare part needs a code, a replacement reason id with non-empty text, and a
                // quantity of at least 1.
                for(AttivitaRicambi ricambio : attivita.ricambiList) {
                    if(ricambio.CodiceRicambio == null) {
                        alert(R.string.detail_incomplete_spare_part, attivita.DescrizioneAttivita);
                        return false;
                    }
                    // Both the reason id and its text must be set, meaning the reason was picked
                    // from its autocomplete.
                    if(ricambio.IdMotivoSostituzione == null) {
                        alert(R.string.detail_invalid_autocomplete_field, ricambio.DescrizioneRicambio, attivita.DescrizioneAttivita);
                        return false;
                    }
                    if(ricambio.MotivoSostituzione == null || ricambio.MotivoSostituzione.length() == 0) {
                        alert(R.string.detail_invalid_autocomplete_field, ricambio.DescrizioneRicambio, attivita.DescrizioneAttivita);
                        return false;
                    }
                    // Missing, zero and negative quantities fail; for example 0 fails and 1
                    // passes.
                    if(ricambio.Quantita == null || ricambio.Quantita.intValue() <= 0) {
                        alert(R.string.detail_invalid_qty_field, ricambio.DescrizioneRicambio, attivita.DescrizioneAttivita );
                        return false;
                    }
                }
            }

            // As a side effect, this also copies the quote row views into mPrevList, which onSave
            // later persists.
            if (validatePrefattureRows() == false) {
                return false;
            }

        }

        // The purchase date is required for every type, including ignition.
        if(mDataAcquisto == null) {
            alert(R.string.conform_need_dataacquisto);
            return false;
        } else if (mCustComuneCapAutoTxt.getText().toString().trim().length()==0) {
            alert(R.string.conform_need_validcap_utente);
            return false;
        } else if (mInstId!=null && mInstComuneCapAutoTxt.getText().toString().trim().length()==0) {
            // An installer is linked only through mInstId, so a typed installer without an id
            // needs no town.
            alert(R.string.conform_need_validcap_installatore);
            return false;
        }
        //check also that a cap was selected, then it's  a valid cap
        cCustComuneCap = getContentResolver().query(ComuniCap.ComuniCapContract.uriById(mCustComuneCapId), new String[]{"_id"}, null, null, null);
        // Text in the field is not enough: the stored id must match a row, otherwise it is cleared
        // and the user has to pick a town again.
        try
        {
            // moveToNext is false when the id matches no town row.
            if( !cCustComuneCap.moveToNext())
            {
                alert(R.string.conform_need_validcap_utente);
                // Clearing the id forces the next save attempt to need a fresh town pick.
                mCustComuneCapId = null;
                return false;
            }

        } finally {
            cCustComuneCap.close();
        }

        // An installer town is checked only when an id is held; a typed town without an id passes.
        if (mInstComuneCapId != null) {
            cInstComuneCap = getContentResolver().query(ComuniCap.ComuniCapContract.uriById(mInstComuneCapId), new String[]{"_id"}, null, null, null);
            try
            {
                if( !cInstComuneCap.moveToNext())
                {
                    alert(R.string.conform_need_validcap_installatore);
                    mInstComuneCapId = null;
                    return false;
                }
            } finally {
                cInstComuneCap.close();
            }
        }

        // From here only the last branch can return true; each missing level shows its alert and
        // falls through to the false return at the end.
        if (buId == null || buId.equals("-1")) {
            alert(R.string.conform_need_bu_selected);
        } else if(marchioId == null || marchioId.equals("-1")) {
            alert(R.string.conform_need_marchio_selected);
        } else if(famigliaId == null || famigliaId.equals("-1")) {
            alert(R.string.conform_need_famiglia_selected);
        } else if(prodottoId == null) {
            alert(R.string.conform_need_prodotto_selected);
        } else {
            // with more than one version, the "-1" dummy entry must not be the selected one
            boolean imperfettions = true;

            // The versions list includes a placeholder entry with _id "-1", as
            // loadVersioniProdotto also expects.
            List<VersioneProdotto> versioniList = VersioneProdotto.getVersioniFromIdForSpinner(ctx, prodottoCodice);
            // A size of 1 means only the placeholder exists, so no version is required; with a
            // placeholder plus one version loadVersioniProdotto already selected it.
            if(versioniList.size() > 1) {
                // The placeholder still being selected means the user skipped a required version.
                if(((VersioneProdotto)mProdVersioneTxt.getSelectedItem())._id == "-1") {
                    alert(R.string.conform_need_versione_prodotto);
                    imperfettions = false;
                }
            }

            // The misspelled flag is true unless the version check failed, and becomes the result.
            return imperfettions;
        }
        // Reached only after one of the hierarchy alerts above.
        valid = false;
        return valid;
    }

    /**
     * Minimal check for a new visit: customer name, address and a picked town id; the product
     * hierarchy is optional at this stage.
     */
    private boolean validateNew() {
        boolean valid = false;

        // Only empty text fails; text of spaces passes as a name.
        if (mCustRagioneSocTxt.getText().length()==0) {
            alert(R.string.detail_required_cust_nome);
        } else if (mCustIndirizzoTxt.getText().length()==0) {
            alert(R.string.conform_need_indirizzo_cliente);
        } else if ((mCustComuneCapId == null) || (mCustComuneCapId.isEmpty())) {
            // A town typed but never picked from the list has no id and is rejected.
            alert(R.string.conform_need_validcap_utente);
        } else {
            valid = true;
        }

        return valid;
    }


    /**
     * Formats the resource with params when any are given and shows it with one OK button; showing
     * is non-blocking, so callers return straight after calling it.
     */
    public void alert(int msgId, Object... params) {
        String msg;

        // Without params getString is called plainly, so messages that contain format markers are
        // left as written.
        if (params!=null && params.length>0) {
            msg = getResources().getString(msgId, params);
        } else {
            msg = getResources().getString(msgId);
        }

        // The dialog only dismisses on OK; it triggers nothing else.
        new AlertDialog.Builder(this).setMessage(msg).setNeutralButton(R.string.OK, new AlertDialog.OnClickListener(){
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        }).show();
    }

    /**
     * Same dialog for text that is already built.
     */
    public void alert(String msg) {
        new AlertDialog.Builder(this).setMessage(msg).setNeutralButton(R.string.OK, new AlertDialog.OnClickListener(){
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        }).show();
    }


    /**
     * Dispatches on request code: barcode scan, slot selection for copy, move and new, the quote
     * and card signature flows, and customer or installer search.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case(IntentIntegrator.REQUEST_CODE): {
                // The scan result is parsed from the returned intent by the integration helper.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                // A scan without contents leaves the serial unchanged and explains it in a toast.
                if (scanResult.getContents() != null) {
                    mProdMatricolaTxt.setText(scanResult.getContents());
                } else {
                    Toast.makeText(ctx, "Nessun barcode trovato, la matricola non è stata cambiata", Toast.LENGTH_LONG).show();
                }

                break;
            }

            // Copy slot chosen: requires RESULT_OK and extras.
            case(REQ_SELECT_SLOT): {
                if(resultCode==RESULT_OK) {
                    Bundle extra = data.getExtras();
                    if(extra != null) {
                        // Copy restarts this screen for the chosen slot with the same tracing
                        // number and the requested type, and closes the current instance.
                        Intent intent = new Intent(this, Detail.class);

                        // The slot picker answers with "firstDate" and "lastDate"; they are passed
                        // on as the start and end extras read in onCreate.
                        intent.putExtra("startDate", extra.getLong("firstDate"));
                        intent.putExtra("endDate", extra.getLong("lastDate"));
                        intent.putExtra("copy", true);
                        intent.putExtra("id", mTracingNumber);
                        intent.putExtra("TypeConst", extra.getString("TypeConst"));

                        startActivity(intent);
                        finish();
                    }
                }
                break;
            }

            case(MOVE_TO_SELECT_SLOT): {
                if(resultCode==RESULT_OK) {
                    Bundle extra = data.getExtras();
                    if(extra != null) {
                        // A move needs a reason first, so the slot is handed to spostaAttivita
                        // rather than sent straight away.
                        spostaAttivita(extra);
                    }
                }
                break;
            }

            // New-visit slot: the replacement instance starts in insert mode with the slot bounds
            // and type, without a tracing number.
            case NEW_SELECT_SLOT: {
                if(resultCode==RESULT_OK) {
                    Bundle extra = data.getExtras();
                    if(extra != null) {
                        Intent intent = new Intent(this, Detail.class);

                        intent.putExtra("startDate", extra.getLong("firstDate"));
                        intent.putExtra("endDate", extra.getLong("lastDate"));
                        // "new" true makes onCreate skip reading the copy and move flags.
                        intent.putExtra("new", true);
                        intent.putExtra("TypeConst", extra.getString("TypeConst"));

                        startActivity(intent);
                        finish();
                    }
                }
                break;
            }

            // Quote signature result.
            case(PRE_FATTURA_SIGNATURE): {
                if(resultCode==RESULT_OK) {
                    // sign informativa
                    File pdfFileStamped = new File(Environment.getExternalStorageDirectory()+ "/vaillantagenda/pdfs/P_" +mTracingNumber+ "_no_signed.pdf");
                    // The unsigned stamped quote written by stampPreFattura becomes P_ followed by
                    // the tracing number and ".pdf", the name queued as file type P.
                    File pdfFinal = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/P_"+ mTracingNumber + ".pdf");
                    // Without a stamped file nothing is renamed or queued, but the informativa
                    // below is still saved.
                    if(pdfFileStamped.exists()){
                        pdfFileStamped.renameTo(pdfFinal);
                        AppUtils.addToUploadQueue(this, mTracingNumber, UploadQueue.FileType.P, pdfFinal,null);
                    }
                    // The informativa from the result data is saved and queued in every RESULT_OK
                    // case.
                    AppUtils.saveInformativaAndAddToUploadQueue(this,mTracingNumber,data, DocumentFrom.P);
                }
                break;
            }

            // Card signature result: the downloaded card file is renamed to the signed name and
            // queued as file type C.
            case(REQ_CARTOLINA_SIGNATURE): {
                if(resultCode==RESULT_OK) {
                    //sign cartolina
                    File pdfFileStamped = getTempCartolinaFileWithTN();
                    File pdfFinal = getSignedCartolinaFileWithTN();
                    if(pdfFileStamped.exists()){
                        pdfFileStamped.renameTo(pdfFinal);
                        AppUtils.addToUploadQueue(this, mTracingNumber, UploadQueue.FileType.C, pdfFinal,null);
                    }
                    // As for the quote, the informativa is saved even when no card file was found.
                    AppUtils.saveInformativaAndAddToUploadQueue(this,mTracingNumber,data, DocumentFrom.C);
                }
                break;
            }

            case(SearchActivity.SEARCH_ACTIVITY_RESULT): {
                // A cancelled search or one without data changes nothing.
                if(resultCode==RESULT_OK && data != null) {
                    // The echoed search type picks the filler; an error type matches neither case.
                    int searchType = data.getIntExtra("searchActivity", SearchActivity.SEARCH_TYPE_ERROR);
                    String jsonObject = data.getStringExtra("resultSearchActivity");
                    switch (searchType){
                        case SearchActivity.SEARCH_TYPE_INSTALLATORE:
                            fillInstallatoreData(jsonObject);
                            break;
                        case SearchActivity.SEARCH_TYPE_CLIENTE:
                            // Index of the product entry chosen inside the customer's activity
                            // list, or -1 when only the customer was chosen.
                            int prodPosition = data.getIntExtra("searchActivityChildPosition", -1);
                            fillCustomerData(jsonObject, prodPosition);
                            break;
                    }

                }
                break;
            }

        }
    }

    /**
     * Asks for a rescheduling reason in a list dialog; tapping one sends a move (TipoOperazione.M)
     * for the new slot with that reason's _id, while Cancel sends nothing.
     */
    private void spostaAttivita(Bundle extra) {
        final List<MotiviRipianificazione> motiviRipianificazioneList = MotiviRipianificazione.getMotiviRipianificazioneList(this);

        AlertDialog.Builder db = new AlertDialog.Builder(ctx);
        ListView listView =  new ListView(ctx);

        MotiviRipianificazioneAdapter motiviRipianificazioneAdapter = new MotiviRipianificazioneAdapter(ctx, R.layout.list_item_with_hidden_item, motiviRipianificazioneList);
        listView.setAdapter(motiviRipianificazioneAdapter);

        db.setTitle(ctx.getString(R.string.detail_title_motivi_ripianificazione));
        db.setView(listView);

        // Cancel only dismisses, leaving the activity where it was.
        db.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is created before the click listener so the listener can dismiss it.
        final Dialog dialog = db.create();

        // The list position indexes motiviRipianificazioneList directly, because the adapter was
        // built on that same list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                EditAttivita ea = new EditAttivita();
                ea.tnAttivita = mTracingNumber;
                // The slot bounds arrive as epoch milliseconds under "firstDate" and "lastDate".
                ea.OrarioFine = new Date(extra.getLong("lastDate"));
                ea.OrarioInizio = new Date(extra.getLong("firstDate"));
                ea.TipoAzione = TipoOperazione.M;
                // The reason is sent as the row _id, not its label.
                ea.Motivo = motiviRipianificazioneList.get(position)._id;

                sendRipianificazione(ea);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sends the edit through RestTask's EditAttivitaTask; the D, M and S outcomes are handled in
     * updateStatusAttivita.
     */
    private void sendRipianificazione(EditAttivita ea) {
        RestTask rt = new RestTask();
        RestTask.EditAttivitaTask eaTask = rt.new EditAttivitaTask(ctx);
        eaTask.execute(ea);
    }

    /**
     * Parses the installer search result; a JSON failure or a missing town id leaves the form
     * unchanged. Fields are filled only when the town id resolves to a database row, otherwise an
     * alert reports incomplete data.
     */
    private void fillInstallatoreData(String jsonObject) {
        SearchUsersInterface.SearchDataInstallatoreResult searchDataInstallatore = null;

        try {
            // A parse exception is printed and leaves the result null, which skips everything
            // below.
            searchDataInstallatore = JsonUtils.jsonToObject(jsonObject, SearchUsersInterface.SearchDataInstallatoreResult.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (searchDataInstallatore != null) {
            /** Controlla id del comune */
            if (searchDataInstallatore.idComune == null) {
                // The installer town is required, so a result without one fills nothing.
                return;
            }

            /** Ottiene il dettaglio del comune dal db */
            Cursor c = ctx.getContentResolver().query(ComuniCap.ComuniCapContract.uriById(searchDataInstallatore.idComune),
                    new String[]{"description"},
                    null, null, null); // nb in teoria c e' getComuneById(ctx, id)
            // The town description is needed for the autocomplete text, hence the lookup before
            // filling.
            try {
                if (c.moveToNext()) {
                    String comuneCapDesc = c.getString(c.getColumnIndex("description"));

                    /** Popola campi del form */
                    mInstId = searchDataInstallatore.idInstallatore;
                    // The id is set together with the text so validation accepts the town without
                    // a new pick.
                    mInstComuneCapId = searchDataInstallatore.idComune;
                    mInstComuneCapAutoTxt.setText(comuneCapDesc);
                    mInstRagioneSocTxt.setText(searchDataInstallatore.ragioneSociale);
                    mInstIndirizzoTxt.setText(searchDataInstallatore.indirizzo);
                    mInstCivicoTxt.setText(searchDataInstallatore.numeroCivico);
                    mInstTelefonoTxt.setText(searchDataInstallatore.telefono);
                    mInstCellulareTxt.setText(searchDataInstallatore.cellulare);
                    mInstEmailTxt.setText(searchDataInstallatore.email);
                } else {
                    // Reached when the town id no longer exists locally.
                    alert("Dati incompleti, non sono riuscito ad inserirli");
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Fills the customer from a search result under the same town rule as the installer, then, if
     * a product entry was chosen, its installer, out-of-norm flag, hierarchy, type, version,
     * serial and dates. The hierarchy is rebuilt through bindGerarchiaProdotto, with the manual
     * flags raised when all four codes are present.
     */
    private void fillCustomerData(String jsonObject, int prodPosition) {
        SearchUsersInterface.SearchDataCustomerWithProd searchDataCustomer = null;

        try {
            // Parse errors are printed and leave the result null, ending the method without
            // changes.
            searchDataCustomer = JsonUtils.jsonToObject(jsonObject, SearchUsersInterface.SearchDataCustomerWithProd.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (searchDataCustomer != null) {
            /** Controlla id del comune */
            if (searchDataCustomer.idComune == null) {
                // Without a town id nothing is filled, not even the customer's name.
                return;
            }

            /** Ottiene il dettaglio del comune dal db */
            Cursor c = ctx.getContentResolver().query(ComuniCap.ComuniCapContract.uriById(searchDataCustomer.idComune),
                    new String[]{"description"},
                    null, null, null); // nb in teoria c e' getComuneById(ctx, id)
            try {
                if (c.moveToNext()) {
                    // Formatter for the product dates filled at the end.
                    SimpleDateFormat sdfDMY = DateUtils.getSdf(DateUtils.Format.DMY);

                    String comuneCapDesc = c.getString(c.getColumnIndex("description"));

                    /** Popola campi del form */
                    mCustId = searchDataCustomer.idCliente;
                    // Id and description are set together, so validation accepts the town as
                    // picked.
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
                    // Hidden customer fields are replaced as well, so a later save writes the
                    // searched customer's data.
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
                    // The child position indexes the customer's activity list; an index outside it
                    // throws here.
                    AttivitaCliente ac = searchDataCustomer.attClienteList.get(prodPosition);
                    // A null entry skips all product and installer filling.
                    if (ac != null) {

                        /** Se c'e' un installatore */
                        if (ac.Installatore_IdComuneCap != null) {
                            // The installer part is filled only when the entry has an installer
                            // town id that resolves.
                            Cursor c2 = ctx.getContentResolver().query(ComuniCap.ComuniCapContract.uriById(ac.Installatore_IdComuneCap),
                                    new String[]{"description"},
                                    null, null, null); // nb in teoria c e' getComuneById(ctx, id)

                            /** Popola */
                            if (c2.moveToNext()) {
                                // Installer fields are set only when the town row exists, matching
                                // fillInstallatoreData.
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
                            // The second cursor is closed here; the outer cursor is closed in the
                            // finally block.
                            c2.close();
                        }

                        /** Popola altri campi del form */
                        if (ac.Prodotto_FuoriNorma) {
                            // Only a true flag changes the checkbox; false leaves it as it was.
                            mProdFuoriNormaTxt.setChecked(true);
                        }

                        /* Gerarchia Marchio -> Business Unit -> Famiglia -> Tipo Prodotto / Tipologia / Versione */
                        Attivita att = new Attivita();
                        // A temporary Attivita carries the four hierarchy codes into
                        // bindGerarchiaProdotto, the same path used when loading a stored visit.
                        att.Prodotto_Modello = ac.Prodotto_Modello;
                        att.Prodotto_BusinessUnit = ac.Prodotto_BusinessUnit;
                        att.Prodotto_Marchio = ac.Prodotto_Marchio;
                        att.Prodotto_Famiglia = ac.Prodotto_Famiglia;

                        /** Se c'e' la gerarchia di prodotti */
                        if ((null != att.Prodotto_Modello) && !att.Prodotto_Modello.isEmpty() &&
                                (null != att.Prodotto_BusinessUnit) && !att.Prodotto_BusinessUnit.isEmpty() &&
                                (null != att.Prodotto_Marchio) && !att.Prodotto_Marchio.isEmpty() &&
                                (null != att.Prodotto_Famiglia) && !att.Prodotto_Famiglia.isEmpty()) {

                            // With all four codes present, bindGerarchiaProdotto will select real
                            // rows, so the next spinner events must only refresh texts instead of
                            // clearing family and product.
                            mSetBuManual = true;
                            mSetFamigliaManual = true;
                            mSetMarchioManual = true;
                        }

                        // Rebuilds every hierarchy adapter, replacing what was chosen before the
                        // search.
                        bindGerarchiaProdotto(att);

                        // Type and version are restored only for an entry that carries a product
                        // code.
                        if ((null != att.Prodotto_Modello )) {
                            // A type code is mapped to its row and selected in the type spinner
                            // built just above.
                            if ((ac.Prodotto_Tipologia != null) && (ac.Prodotto_Tipologia.length() > 0)) {
                                TipologiaProdotto tp = TipologiaProdotto.getTipologiaById(ctx, ac.Prodotto_Tipologia);
                                updateTipologieText(tp);
                            }

                            if ((ac.Prodotto_Versione != null) && (ac.Prodotto_Versione.length() > 0)) {
                                updateVersioniText(ac.Prodotto_Versione);
                            }
                        }

                        // Setting the serial fires the matricola watcher if updateUI has attached
                        // one.
                        mProdMatricolaTxt.setText(ac.Prodotto_Matricola);

                        // Each date is applied only if formatting succeeds; a null date makes
                        // format throw, the exception is swallowed, and the previous label and
                        // field stay as they were.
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
     * Looks up the TextView by id and sets the resource text formatted with values.
     */
    private void updateLabelResource(int id, int res, Object... values) {
        ((TextView) findViewById(id)).setText(getString(res, values));
    }

    /**
     * Starts the barcode scanner; the result returns in onActivityResult under
     * IntentIntegrator.REQUEST_CODE and replaces the serial.
     */
    public void onScanBarcode(View v) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }


    /**
     * When the external app is installed, saves first and, if that succeeds, launches it with
     * extras describing company, technician, customer, product and subscription, read back from
     * the saved activity. Nothing is launched without a company code, without a saved activity,
     * with a company CAP that is not an integer, or when the customer town id does not resolve.
     */
    public void onLibrettoImpiantoCall(View v) {
        // The && order means the save runs only when the app is installed, and a failed save stops
        // the launch.
        if (AppUtils.isAppInstalled("com.metisoft.app.librettoimpianti.vaillant", ctx) && onSave(v)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.metisoft.app.librettoimpianti.vaillant");

            // Clear-task and clear-top flags start the target app in a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The company code must exist before anything is read or sent.
            String companyCodeStr = prefs.getString("prefs_companycode", null);

            if (companyCodeStr == null) {
                Toast.makeText(ctx, "Non ci sono account registrati, inseriscine uno prima di proseguire", Toast.LENGTH_LONG).show();
            } else {
                // Parsed again from the same preference, which was just checked to be non-null.
                int companyCode = Integer.parseInt(prefs.getString("prefs_companycode", null));

                // Data is read back from the database after the save, not from the form.
                Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);
                if (att != null) {
                    // The returned formatter is not kept; dates below are sent as milliseconds.
                    DateUtils.getSdf(DateUtils.Format.DMY);

                    // 1. prendo i dati prodotto dall'attivita
                    String matricola = att.Prodotto_Matricola;
                    // Local copies of the saved activity's fields, added to the intent further
                    // down.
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
                    // The family row is found by brand, business unit and family code; without a
                    // match the family description is sent as null.
                    Famiglia fam = Famiglia.getFamigliaFromBuMarchioCodFamiglia(ctx, att.Prodotto_Marchio,
                            att.Prodotto_BusinessUnit, att.Prodotto_Famiglia);
                    String famiglia = fam != null ? fam.description : null;
                    // getMarchioFromId is dereferenced directly, so the saved brand id is expected
                    // to exist locally, as is the saved product used for the model description
                    // above.
                    String marchio = Marchio.getMarchioFromId(ctx, att.Prodotto_Marchio).description;

                    // Sent as 1 for INTERVENTO and 0 for every other type.
                    int tipoIntervento = 0;
                    if (att.Attivita_Tipo == Attivita.AttivitaTipo.INTERVENTO) {
                        tipoIntervento = 1;
                    }

                    // 2. prendo i dati cat

                    AttributiCAT attrCat = AttributiCAT.getAttributiCat(ctx);
                    // Company data is optional: without AttributiCAT the cat_ extras are simply
                    // absent.
                    if (attrCat != null) {
                        String cat_nome = attrCat.denominazione;
                        String cat_indirizzo = attrCat.indirizzo;
                        String cat_comune = attrCat.comune;
                        String cat_cap = attrCat.cap;
                        String cat_piva = attrCat.partita_iva;
                        String cat_cciaa = attrCat.CCIAA;
                        String cat_telefono = attrCat.telefono;


                        // A company CAP that is not an integer shows the installer CAP alert and
                        // stops before launching.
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

                    // The caller flag and the company code are added in every launch.
                    intent.putExtra("AgendaVaillantCallLibretto", true);
                    intent.putExtra("idCat", companyCode);
                    intent.putExtra("tipo_intervento", tipoIntervento);
                    intent.putExtra("motivo_chiamata", motivoRichiamo);
                    intent.putExtra("abb_tipo", tipoAbbonamento);
                    intent.putExtra("id_backend_libretto", idLibretto);

                    // The customer role becomes a number: PROPRIETARIO 0, OCCUPANTE 1, TERZO
                    // RESPONSABILE 3; any other text stores a null value under the key, and a null
                    // role adds no key.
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
                    // Technician name and id are added only when DatiTecnico has a row.
                    if (dt != null) {
                        intent.putExtra("tecnico_denominazione", dt.denominazione);
                        intent.putExtra("idTecnico", dt._id);
                    }


                    // Customer values come from the saved activity, including the hidden fields
                    // loaded from it.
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

                    // Data of the owner or responsible person, added as stored, possibly null.
                    intent.putExtra("prop_resp_nome", propRespNome);
                    intent.putExtra("prop_resp_cognome", propRespCognome);
                    intent.putExtra("prop_resp_codicefiscale", propRespCF);

                    // Prendo la descrizione del comune da cappario
                    ComuniCap ccAtt = ComuniCap.getComuneById(ctx, att.Cliente_IdComuneCap);
                    // Everything below, including startActivity, needs the customer town id to
                    // resolve; otherwise the method ends without launching.
                    if (ccAtt != null) {
                        intent.putExtra("cust_cap", ccAtt.zipcode);
                        intent.putExtra("cust_comune_cap", ccAtt.description);
                        intent.putExtra("cust_comune", ccAtt.name);

                        // Date passate come long time
                        intent.putExtra("prod_dataFineGaranzia", fineGaranzia != null ? Long.valueOf(fineGaranzia.getTime()) : null);
                        // Each date is put as Long milliseconds, or as a null extra when the date
                        // is missing.
                        intent.putExtra("abb_dataScadenza", dataScadenzaAbbonamento != null ? Long.valueOf(dataScadenzaAbbonamento.getTime()) : null);
                        intent.putExtra("abb_dataUltimaManutenzione", dataUltimaManutAbb != null ? Long.valueOf(dataUltimaManutAbb.getTime()) : null);
                        intent.putExtra("abb_dataUltimoIntervento", dataUltimoInterAbb != null ? Long.valueOf(dataUltimoInterAbb.getTime()) : null);
                        intent.putExtra("prod_dataAcquisto", dataAcquisto != null ? Long.valueOf(dataAcquisto.getTime()) : null);
                        intent.putExtra("prod_dataInstallazione", dataInstallazione != null ? Long.valueOf(dataInstallazione.getTime()) : null);
                        intent.putExtra("prod_dataAccensione", dataAccensione != null ? Long.valueOf(dataAccensione.getTime()) : null);

                        // The visit date is the saved programmed date, not the slot of a copy or
                        // move.
                        intent.putExtra("data_intervento", plannedDate != null ? Long.valueOf(plannedDate.getTime()) : null);

                        /* Gerarchia Marchio -> Business Unit -> Famiglia -> Tipo Prodotto / Tipologia / Versione */
                        intent.putExtra("prod_marchio", marchio);
                        intent.putExtra("prod_famiglia", famiglia);
                        intent.putExtra("prod_modello", modello);
                        intent.putExtra("prod_modello_codice", att.Prodotto_Modello);

                        intent.putExtra("prod_versione", versione);
                        intent.putExtra("prod_matricola", matricola);

                        // Booleans become 1 only for TRUE; null and FALSE both become 0.
                        intent.putExtra("prod_acquaSanitaria", Boolean.TRUE.equals(acqua_sanitaria) ? 1 : 0);
                        intent.putExtra("prod_ptnFocolare", ptnFocolare != null ? String.valueOf(ptnFocolare) : null);
                        intent.putExtra("prod_ptnUtile", ptnUtile != null ? String.valueOf(ptnUtile) : null);
                        intent.putExtra("prod_combustibile", combustibile);

                        intent.putExtra("prod_tiraggio", tiraggio);
                        intent.putExtra("prod_fuoriNorma", Boolean.TRUE.equals(fuoriNorma) ? 1 : 0);
                        intent.putExtra("prod_riscaldamento", Boolean.TRUE.equals(riscaldamento) ? 1 : 0);

                        // Launches the external app; this activity stays open behind it.
                        startActivity(intent);
                    }
                }
            }
        }
    }


	// gestione onSave
	public boolean onSave(View view){

		// Validates and, on success, writes every form field into the stored activity and saves
		// it, then saves each performed and uncoded activity, deletes removed uncoded rows and
		// saves quote rows. Returns true on success; a missing activity shows a toast and closes
		// the screen. Other actions call it with a null view, which skips the toast.
		if(validate()){
		// Clearing focus lets pending focus-change listeners run before the field values are read.
		View v = getCurrentFocus();
		if (v != null)
			v.clearFocus();
		}else
			return false;

		// The activity is re-read from the database; the form values overwrite its fields before
		// saving.
		Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);

        //Check if attivita still exists!!
        if (att != null){
            // salvataggio di tutti i campi
            att.Attivita_EseguitoRichiamo = mAttRichiamoEffettuatoChk.isChecked();
            // Only fields shown or held here are overwritten; other stored columns keep their
            // database values.
            att.Attivita_Note_Aggiuntive = mAttNoteAggiuntiveTxt.getText().toString();
            att.Prodotto_DataAcquisto = mDataAcquisto;
            att.Prodotto_Installazione = mDataInstallazione;
            att.Prodotto_DataPrimaAccensione = mDataPrimaAccensione;
            // The serial is saved as typed, after the watcher has stripped whitespace.
            att.Prodotto_Matricola = mProdMatricolaTxt.getText().toString();
            att.Prodotto_BusinessUnit = buId;
            att.Prodotto_Marchio = marchioId;
            // validate has just confirmed famigliaId and prodottoId are set, and these lookups
            // convert them back to codes for storage.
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
            // A null mCustId is saved for a customer typed by hand without search.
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
            // The cellphone is assigned twice in this block with the same value.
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


            // The activity row is saved before its children, so a child save failing below leaves
            // the parent already updated.
            att.saveToDB(ctx);

            // The toast appears only for the save and send buttons; null or other views skip it.
            if(view != null && (view.getId() == R.id.btn_salva || view.getId() == R.id.btn_invia))
                Toast.makeText(this, R.string.detail_saveok, Toast.LENGTH_SHORT).show();


            // salvataggio di tutte le attivita' eseguite presenti
            mAttivitaEseguiteList = mAttivitaEseguiteWidget.attivitaEseguiteList;

            // The first failed save returns false; remaining rows, pending deletions and quote
            // rows are then not saved.
            for(AttivitaEseguite attivita : mAttivitaEseguiteList) {
                Result operResult = attivita.saveToDB(ctx);
                if (! operResult.isOk())
                    return false;
            }

            // salvataggio di tutte le attivita' non codificate presenti
            mAttivitaNonCodList = mAttivitaNonCodificateListAdapter.getUpdatedList();

            // The adapter's updated list includes rows added with the add button.
            for(AttivitaNonCodificate attNonCod : mAttivitaNonCodList) {
                Result operResult = attNonCod.saveToDB(ctx);
                if (! operResult.isOk())
                    return false;
            }



        }else{
            // The activity vanished locally, so the screen is closed instead of saving orphan
            // rows.
            Toast.makeText(this, "Attività cancellata da backend", Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        // salva per le attivita' da cancellare quelle da rimuovere
        AttivitaNonCodificate.deleteRowsFromIdList(ctx, mAttivitaNonCodificateListAdapter.getAttivitaNcToDeleteList());
        // The pending-delete list is emptied after deletion so a later save does not delete the
        // same rows again.
        mAttivitaNonCodificateListAdapter.resetAttivitaNcToDelete(); // reset of Deleted attivita_nc from view

        // invia le prefatture su backend
        savePreFatture(false);

		// Reached after the quote rows have been saved without a toast.
		return true;
	}
	//fine onSave

	public void onSaveAndSend(View view){

		// prima di chiudere l'op effettua un salvataggio

        if (onSave(null)) {

            // dopo il salvataggio setta il campo tosend di attivita' a true
            Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);
            // A visit already closed is queued straight away; an open one needs confirmation,
            // which also sets Closed.
            if (att.Closed) {
                ContentValues cv = new ContentValues();
                cv.put("ToSend", true);
                cv.put("Synced", false);
                // ToSend true with Synced false marks the activity for the next sync.
                Attivita.updateAttivitaFromTN(ctx, mTracingNumber, cv);

                // setta l'attivita' come tosend (e quindi da sincronizzare)
                UploadQueue.setFileToSendFromTN(ctx, mTracingNumber);

                // lancia la sincronizzazione dati
                finish();

                // The screen is finished before the sync is forced, so no result returns to it.
                AppUtils.forceOperationSync(ctx);
            } else {
                // The "Si" answer sits on the negative button and "No" on the positive one, so
                // listeners are attached by role, not by label.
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
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // chiude l'attivita' e setta il campo tosend a true
                                        ContentValues cv = new ContentValues();
                                        cv.put("ToSend", true);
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

	/**
	 * Shortens the visit: shows old and new start and end, lets the user pick new times, and on
	 * confirm sends an S edit when the new start is not before calInizio and the new end is not
	 * after calFine; the end sent is the picked end minus 30 minutes.
	 */
	protected void riduciAttivita() {
		
		// HH:mm formatting for the old and new times.
		final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		
        // Working copies of the current bounds, changed only by the pickers.
        final Calendar calendarDalle = Calendar.getInstance();
		calendarDalle.setTime(calInizio.getTime());
		
        final Calendar calendarAlle = Calendar.getInstance();
		calendarAlle.setTime(calFine.getTime());
		
		// Confirm is where the comparison and the send happen; cancel discards the picked times.
		AlertDialog alertDialog = new AlertDialog.Builder(ctx)
        .setTitle("Riduci Orario")
        .setNegativeButton("Annulla",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                	  dialog.dismiss();
                  }
                  })
        .setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
			// Unchanged bounds still take part in the comparison below.
			public void onClick(DialogInterface dialog, int which) {
				// Both flags start as changed and are cleared when a copy still equals its
				// original.
				boolean newDalleChanged = true;
				boolean newAlleChanged  = true;
				// Calendar.equals compares the instant and calendar settings, so an untouched copy
				// equals its original.
				if(calendarDalle.equals(calInizio)){
					calendarDalle.setTime(calInizio.getTime()); // remove changes
					newDalleChanged = false;
				}
				if(calendarAlle.equals(calFine)){
					calendarAlle.setTime(calFine.getTime()); // remove changes
					newAlleChanged = false;
				}
					
				// Nothing is sent when neither bound moved.
				if(!newAlleChanged && !newDalleChanged)
					Toast.makeText(ctx, "Nessuna modificata applicata", Toast.LENGTH_SHORT).show();
				else{


					// Zero or positive means the new start is not earlier than the current start.
					int comparisonDalle = calendarDalle.getTime().compareTo(calInizio.getTime());
					// Starts at -1 so the end check passes when the start check fails; the start
					// failure is caught by comparisonDalle below.
					int comparisonAlle = -1;
					if(comparisonDalle >= 0){
					   comparisonAlle = calendarAlle.getTime().compareTo(calFine.getTime());
						// The end may only move earlier or stay the same.
						if(comparisonAlle <= 0) {
                            // The shown end is 30 minutes after the stored end, since updateUI
                            // adds them, so the picked end is shifted back: stored 09:00–10:00
                            // shows 10:30, and picking 10:00 sends 09:30.
                            calendarAlle.add(Calendar.MINUTE, -30);
                        }
					}
                    // A start earlier than before or an end later than before is rejected with a
                    // toast.
                    if(comparisonDalle < 0 || comparisonAlle > 0)
                        Toast.makeText(ctx, "Inserito un orario non corretto", Toast.LENGTH_SHORT).show();
					else {

						// inserimento corretto verso il servizio
						
						EditAttivitaInterface.EditAttivita ea = new EditAttivitaInterface.EditAttivita();
						ea.tnAttivita = Detail.this.mTracingNumber;
						// set the new time

						ea.OrarioInizio = new Date(calendarDalle.getTimeInMillis());
						// The bounds go as Date instants built from the working calendars.
						ea.OrarioFine = new Date(calendarAlle.getTimeInMillis());
						
						// set the action
						ea.TipoAzione = TipoOperazione.S;
						
				         // request the batch of attivita
				        RestTask.EditAttivitaTask editTask = new RestTask().new EditAttivitaTask(ctx);
	                    // The edit is sent as a one-element array; the outcome for S is handled in
	                    // updateStatusAttivita.
	                    editTask.execute(new EditAttivitaInterface.EditAttivita[]{ea});
					}
				}
				
				
			}
		}).create();
		
        // The custom layout supplies the time views looked up below.
        LayoutInflater inflater = alertDialog.getLayoutInflater();
		View customAlert = inflater.inflate(R.layout.riduci_orario, null);
		alertDialog.setView(customAlert);
		
		// The dialog is shown before the lookups because AlertDialog.findViewById needs its
		// content created.
		alertDialog.show();
			
		final TimePickerDialog.OnTimeSetListener listenerDalle, listenerAlle;

        // The new-time labels are updated by the picker listeners.
        final TextView newAlle = (TextView) alertDialog.findViewById(R.id.riduci_orario_dialog_new_minute);
        final TextView newDalle = (TextView) alertDialog.findViewById(R.id.riduci_orario_dialog_new_hour);
        final ImageView newDalleIcon = (ImageView) alertDialog.findViewById(R.id.riduci_orario_dialog_new_dalle_button);
        final ImageView newAlleIcon = (ImageView) alertDialog.findViewById(R.id.riduci_orario_dialog_new_alle_button);
        
        TextView oldDalle = (TextView ) alertDialog.findViewById(R.id.riduci_orario_dialog_old_dalle);
        TextView oldAlle = (TextView ) alertDialog.findViewById(R.id.riduci_orario_dialog_old_alle);
        
        // The old labels show the bounds as they were when the dialog opened.
        oldDalle.setText(formatter.format(calendarDalle.getTime()));
        oldAlle.setText(formatter.format(calendarAlle.getTime()));
        
        newDalle.setText(formatter.format(calendarDalle.getTime()));
        newAlle.setText(formatter.format(calendarAlle.getTime()));
        
        // Each picker writes only hour and minute into its working calendar, keeping the visit
        // day.
        listenerDalle = new TimePickerDialog.OnTimeSetListener() {
        	public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
            	// Changes are applied only while the picker view is shown.
            	if(view.isShown()){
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
        
        // Pickers open at the current start and displayed end, in 24-hour mode.
        final CustomTimePickerDialog ctpdDalle = new CustomTimePickerDialog(ctx, listenerDalle, calInizio.get(Calendar.HOUR_OF_DAY), calInizio.get(Calendar.MINUTE), true);       
        final CustomTimePickerDialog ctpdAlle = new CustomTimePickerDialog(ctx, listenerAlle, calFine.get(Calendar.HOUR_OF_DAY), calFine.get(Calendar.MINUTE), true);
        
        // The icons open the pickers; confirmation remains on the dialog button.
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
        
        // Called a second time on the already visible dialog.
        alertDialog.show();
	}


	/**
	 * Lists the planning actions the technician may use; a closed, synced or queued visit uses the
	 * copy permission map instead. The tapped index is mapped back through the map's insertion
	 * order, which LinkedHashMap preserves.
	 */
	public void onPianificazione(View v){

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Opzioni");

		// Keys are actions, values are label resource ids.
		LinkedHashMap<DatiTecnico.Permissions, Integer> mapPermissionTecnico = DatiTecnico.getPermissionsMap(ctx);
		
		// Any one of these flags switches to the reduced copy map.
		if(mToSend  || mSynced || mClosed)
			mapPermissionTecnico = DatiTecnico.getPermissionsCopyMap(ctx);

		final LinkedHashMap<DatiTecnico.Permissions, Integer> mapTecnico = mapPermissionTecnico;
		String labelPerms[];

		List<String> labelList = new ArrayList<String>();

		// Labels are built in the map's iteration order, the same order used to decode the tap.
		for (Map.Entry<DatiTecnico.Permissions, Integer> permission : mapTecnico.entrySet()){
			labelList.add(getString(permission.getValue()));
		}
		
		labelPerms = labelList.toArray(new String[labelList.size()]);

		// The tapped index selects the entry at the same position in entrySet().toArray().
		ad.setItems(labelPerms, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// which contains the item selected from the list
				@SuppressWarnings("unchecked")
				Map.Entry<DatiTecnico.Permissions, Integer> l = (Map.Entry<DatiTecnico.Permissions, Integer>) mapTecnico.entrySet().toArray()[which];

				// The intent is prepared for the copy and move cases; other cases do not use it.
				Intent intent = new Intent(Detail.this.ctx, SelectSlot.class);

                // Delete and reduce work here; copy and move go through SelectSlot first.
                switch(l.getKey()){	
				// Cancella l'attivita' clicked
			case CANCELLA_ATTIVITA:
				// Calls the confirming delete of the whole activity, not the performed-row
				// overload.
				deleteAttivita();
				break;
				// Copia l'attivita' clicked
			case COPIA_ATTIVITA:
				// The slot picker gets the tracing number; its reply arrives under
				// REQ_SELECT_SLOT.
				intent.putExtra("id", Detail.this.mTracingNumber);
				startActivityForResult(intent, REQ_SELECT_SLOT);
				break;
				// Sposta l'attivita' clicked
			case SPOSTA_ATTIVITA:
                // The reply arrives under MOVE_TO_SELECT_SLOT and leads to the reason dialog.
                intent.putExtra("id", Detail.this.mTracingNumber);
                startActivityForResult(intent, MOVE_TO_SELECT_SLOT);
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

	/**
	 * Builds a new Attivita from the form, with no _id, codes looked up only for chosen levels and
	 * the slot times as HH:mm, and posts it through TaskSendNew. The type comes from the slot
	 * picker, narrowed to ACCENSIONE or INTERVENTO, or from mType when none was passed.
	 */
	public void onNewSave(View v)
	{
		// validateNew shows its own alert on failure, so nothing else happens here.
		if (validateNew())
		{
			try
			{
				// The new activity travels inside a MainDataSync wrapper.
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
				// Family and product are sent as codes, and only when chosen, since new visits may
				// omit the hierarchy.
				attivita.Prodotto_Famiglia =
					(famigliaId != null) ? Famiglia.getFamigliaFromId(ctx, famigliaId).codFamiglia : null;
				attivita.Prodotto_Modello =
					(prodottoId != null) ? Prodotto.getProdottoFromId(ctx, prodottoId).codProdotto : null;
				// Both branches give the same value, so the field is copied as it is.
				attivita.Prodotto_DataAcquisto = mDataAcquisto == null ? null : mDataAcquisto;
				attivita.Prodotto_Installazione = mDataInstallazione == null ? null : mDataInstallazione;
				attivita.Prodotto_DataPrimaAccensione =
					(mDataPrimaAccensione != null) ? mDataPrimaAccensione : null;
				attivita.Prodotto_FuoriNorma = mProdFuoriNormaTxt.isChecked();
				attivita.Prodotto_Matricola = mProdMatricolaTxt.getText().toString();
				attivita.Prodotto_Tipologia = prodottoTiplogiaCodice;
				attivita.Prodotto_Versione = prodottoVersioneTxt;
				SimpleDateFormat sdfHHMM = DateUtils.getSdf(DateUtils.Format.HHMM);
				// The day comes from plannedDate, which onCreate set to the slot start.
				attivita.Attivita_Data_ProgrammazioneVisita = plannedDate;
				// Only the time of day of the slot bounds is kept here.
				attivita.Attivita_Ora_ProgrammazioneVisitaInizio = sdfHHMM.format(insertingStartDate);
				attivita.Attivita_Ora_ProgrammazioneVisitaFine = sdfHHMM.format(insertingEndDate);
				attivita.Attivita_Note_Aggiuntive = mAttNoteAggiuntiveTxt.getText().toString();
				attivita.Attivita_DifettoLamentato = mAttDifettoLamentatoTxt.getText().toString();
				// A type from the slot picker wins; only ACCENSIONE stays ACCENSIONE and any other
				// value becomes INTERVENTO.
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
					// Without a requested type, mType is used, which for a new visit is set only
					// if newOpType was.
					attivita.Attivita_Tipo = mType;
				}
				// No _id marks the activity as new for the backend.
				attivita._id = null;
				newDataSync.attivita = attivita;
				// The post and its reply handling happen in TaskSendNew.
				new TaskSendNew().execute(newDataSync);
			}
			catch (Exception ex)
			{
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Leaves the new-visit form without saving.
	 */
	public void onNewClose(View v)
	{
		finish();
	}

	/**
	 * After a successful save, opens Contract when the saved serial and brand description are
	 * present; otherwise a dialog names the missing item. The brand id, not its description, is
	 * passed on.
	 */
	public void onContratto(View v)
	{

		// The save also validates, so an incomplete form never reaches the contract screen.
		if (onSave(null))
		{
			Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);
			String matricola = att.Prodotto_Matricola;
			String attivitaTipo = att.Attivita_Tipo.name();
			// The brand description is read from the saved brand id, which validate required.
			String marchio = Marchio.getMarchioFromId(ctx, att.Prodotto_Marchio).description;
			Boolean closed = att.Closed;
			// An empty serial blocks the contract screen.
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
				// Contract receives the current brand id from the form state.
				intent.putExtra("marchio", marchioId);
				intent.putExtra("attTipo", attivitaTipo);
				intent.putExtra("attClosed", closed);
				startActivity(intent);
			}
		}
	}

	/**
	 * Needs a successful save and network access; collects code and reason of every spare part
	 * flagged for a label, each cut at its first '-' and trimmed, and opens Etichette with the two
	 * lists as parallel arrays.
	 */
	public void onEtichette(View v)
	{
		if (onSave(null))
		{
			// No network shows a dialog and nothing else.
			if (!AppUtils.isNetworkAvailable(this))
			{
				new AlertDialog.Builder(this).setMessage(R.string.no_network_message)
					.setNegativeButton(R.string.OK, null).create().show();
			}
			else
			{
				// The serial is read from the view, which onSave has just stored.
				String matricola = mProdMatricolaTxt.getText().toString();

				List<String> ricambi = new ArrayList<>();
				List<String> motivi = new ArrayList<>();
				boolean atLeastOneToPrint = false;
				// Iterates mAttivitaEseguiteList, which onSave has just refreshed from the widget.
				for (AttivitaEseguite attivita : mAttivitaEseguiteList)
				{
					for (AttivitaRicambi ricambio : attivita.ricambiList)
					{
						// Only spare parts with the label flag are printed.
						if (ricambio.Etichetta)
						{
							atLeastOneToPrint = true;
							// Text from the first '-' on is removed and the rest trimmed: "ABC123
							// - Valve" becomes "ABC123". Entries at the same index in both lists
							// belong to the same spare part.
							ricambi.add(ricambio.CodiceRicambio.replaceAll("-.*", "").trim());
							motivi.add(ricambio.MotivoSostituzione.replaceAll("-.*", "").trim());
						}
					}
				}

				// No flagged spare part means nothing to print.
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
					// Passed as String arrays in matching order.
					intent.putExtra("ricambi", ricambi.toArray(new String[0]));
					intent.putExtra("motivi", motivi.toArray(new String[0]));
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Opens a date picker at the current purchase date, or today when unset; the picked day at
	 * midnight becomes mDataAcquisto and the label, except when editing and the day is after
	 * plannedDate.
	 */
	public void changeDataAcquisto(View v)
	{
		// A one-element array is a flag the cancel listener can change from its anonymous class.
		final boolean[] dateSet =
			new boolean[] { true };
		Calendar calendar = Calendar.getInstance();
		// The picker opens on today when no purchase date is set.
		calendar.setTime(mDataAcquisto == null ? new Date() : mDataAcquisto);
		DatePickerDialog datePickerDialog =
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet(DatePicker dp, int y, int m, int d)
				{
					// After cancel the flag is false, so a date callback that arrives then is
					// ignored.
					if (dateSet[0])
					{
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, y);
						cal.set(Calendar.MONTH, m);
						cal.set(Calendar.DAY_OF_MONTH, d);
						// Time fields are zeroed, so the picked day counts from midnight: with
						// plannedDate at 14:00, the same day passes and the next day is rejected.
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						// When editing, a day after the planned visit date raises an alert and
						// leaves the label and the field unchanged. New insertions skip the check,
						// since plannedDate may not be set.
						if (!insertingNew && cal.getTime().after(plannedDate))
						{
							alert(R.string.detail_after_planned);
						}
						else
						{
							// Only here does the chosen date change; validate then requires it for
							// saving.
							mDataAcquisto = cal.getTime();
							// The label uses dd/MM/yyyy, the pattern updateUI parses when loading.
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
							((TextView) findViewById(R.id.txt_prod_dataacquisto)).setText(sdf
								.format(mDataAcquisto));
						}
					}
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
				.get(Calendar.DAY_OF_MONTH));

		// Cancel only clears the flag; the dialog dismisses itself.
		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.Cancel),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface di, int i)
				{
					// Only the negative button clears the flag.
					if (i == DialogInterface.BUTTON_NEGATIVE)
					{
						dateSet[0] = false;
					}
				}
			});
		datePickerDialog.show();
	}

	/**
	 * Same picker flow as changeDataAcquisto, for the installation date and its label.
	 */
	public void changeDataInstallazione(View v)
	{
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
						// Same planned-date check as the purchase date.
						if (!insertingNew && cal.getTime().after(plannedDate))
						{
							alert(R.string.detail_after_planned);
						}
						else
						{
							mDataInstallazione = cal.getTime();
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

	/**
	 * Same picker flow as changeDataAcquisto, for the first ignition date and its label.
	 */
	public void changeDataPrimaAccensione(View v)
	{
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
						// Same planned-date check as the other product dates.
						if (!insertingNew && cal.getTime().after(plannedDate))
						{
							alert(R.string.detail_after_planned);
						}
						else
						{
							mDataPrimaAccensione = cal.getTime();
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

	/**
	 * Reads the company attributes through a provider client and copies name, address and phone
	 * into the installer fields; cursor and client are closed and released in finally.
	 */
	public void populateDatiInstallatore()
	{
		try
		{
			ContentResolver cr = getContentResolver();
			// A client is acquired for the company attributes URI and must be released after the
			// query.
			ContentProviderClient cpc =
				cr.acquireContentProviderClient(AttributiCAT.AttributiCATContract.CONTENT_URI);
			// Many columns are requested, but only denominazione, indirizzo and telefono are read.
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
				// Only the first row is used; an empty result leaves the fields unchanged.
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
				// Cursor first, then client, because the cursor belongs to the client.
				c.close();
				cpc.release();
			}
		}
		catch (RemoteException ex)
		{
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the text of a TextView, including an EditText, which extends TextView; any other
	 * view returns null and logs.
	 */
	private String getTextFromView(View view)
	{
		String textFromForm = null;
		// This branch also covers EditText, so the next branch is never reached.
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

	/**
	 * Second setup pass after bindUI: enables the editable fields and wires accordions, shows the
	 * new or edit panel, then either prepares an empty hierarchy and slot label for a new visit,
	 * or loads the stored visit with its times, type-specific sections, labels, hierarchy, quote
	 * rows, uncoded activities, recall table, towns, dates and spinners. Errors in that load are
	 * printed and leave the screen partly filled.
	 */
	private void updateUI() {

		final SimpleDateFormat sdfDMY = DateUtils.getSdf(DateUtils.Format.DMY);
		SimpleDateFormat sdfHHMM = DateUtils.getSdf(DateUtils.Format.HHMM);
		SimpleDateFormat sdfYMD = DateUtils.getSdf(DateUtils.Format.YMD);
		// Enabled in every mode before the mode-specific panels are chosen.
		for (int id : DYN_EDITABLE_IDS) {
			View v = findViewById(id);
			v.setEnabled(true);
		}

		// Pairs are walked up to the shorter array, skipping any id missing from the layout.
		for (int i = 0; i < acc.length && i < acc_ctx.length; i++) {
			final View vacc = findViewById(acc[i]);
			final View vacc_ctx = findViewById(acc_ctx[i]);
			if (vacc != null && vacc_ctx != null) {
				// Each header toggles its own panel and switches between the open and closed
				// backgrounds.
				vacc.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Visible content means the header closes it; the left padding is
						// re-applied because setBackgroundResource can replace it.
						if (vacc_ctx.getVisibility() == View.VISIBLE) {
							vacc_ctx.setVisibility(View.GONE);
							view.setBackgroundResource(R.drawable.gform_acc_closed_bkg);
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
		// Copy and move also show the new panel and hide the sections listed in
		// hideNewActivityPanels.
		if (!insertingNew && !copyAndPlanning && !rePlanning) {
			findViewById(R.id.panel_new).setVisibility(View.GONE);
			findViewById(R.id.panel_edit).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.panel_new).setVisibility(View.VISIBLE);
			findViewById(R.id.panel_edit).setVisibility(View.GONE);
			hideNewActivityPanels();
		}

		if (insertingNew) {
			// An Attivita with every product code null gives bindGerarchiaProdotto nothing to
			// select.
			Attivita att = new Attivita();
			att.Prodotto_BusinessUnit = null;
			att.Prodotto_Famiglia = null;
			att.Prodotto_Marchio = null;
			att.Prodotto_Modello = null;
			// Builds placeholder family and empty version and type lists.
			bindGerarchiaProdotto(att);

			// la fine mostrata è la data di fine più 30 minuti
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(insertingEndDate);
			// For example a slot ending 10:00 is labelled 10:30.
			calendar.add(Calendar.MINUTE, 30);
			Date endDateToView = calendar.getTime();

			// The date label is built from the slot start and the adjusted end.
			updateLabelResource(R.id.txtDate, R.string.detail_date, sdfDMY.format(insertingStartDate), sdfHHMM.format(insertingStartDate),
					sdfHHMM.format(endDateToView));
			// A new visit is shown as open, with the requested type's icon.
			updateIcons(Attivita.AttivitaStato.APERTO, newOpType);
			if (Attivita.AttivitaTipo.INTERVENTO.equals(newOpType)) {
				((TextView) findViewById(R.id.txtDifettoLamentato)).setEnabled(true);
			}
			// The recall checkbox and its label are hidden for new visits.
			mAttRichiamoEffettuatoChk.setVisibility(View.GONE);
			findViewById(R.id.chk_richiamo_effettuato_lbl).setVisibility(View.GONE);

			// Same serial watcher as for existing visits; the text stays free of whitespace.
			mProdMatricolaTxt.addTextChangedListener(new TextWatcher() {

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					// la matricola non ammette spazi
					String currentStr = s.toString().replaceAll("\\s", "");
					// Rewriting the text runs this watcher once more with the cleaned value, which
					// then takes the else branch; for example "AB 12" becomes "AB12" before the
					// model check.
					if (!s.toString().equals(currentStr)) {
						mProdMatricolaTxt.setText(currentStr);
						mProdMatricolaTxt.setSelection(currentStr.length());
					} else {
						// The model check runs only on text that is already free of whitespace.
						checkMatricolaModello(); // controllo matricola e modello
					}
				}
			});

		} else {
			try {

				// Copy and move modes load the stored visit too, and only its time data is
				// replaced below.
				Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);
				if (att == null) {
					if (!insertingNew || !rePlanning) {
						Toast.makeText(this, "Invalid ID", Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {

					// Slot modes take day and times from the new slot; otherwise from the stored
					// visit, which also sets plannedDate.
					if (insertingNew || rePlanning || copyAndPlanning) {
						oraInizio = sdfHHMM.format(insertingStartDate);
						oraFine = sdfHHMM.format(insertingEndDate);
						giornoAttivita = sdfYMD.format((plannedDate));
					} else {
						// plannedDate now comes from the stored visit, so product dates are
						// checked against it.
						plannedDate = att.Attivita_Data_ProgrammazioneVisita;
						oraInizio = att.Attivita_Ora_ProgrammazioneVisitaInizio;
						oraFine = att.Attivita_Ora_ProgrammazioneVisitaFine;
						// questo è il giorno TARGET
						giornoAttivita = sdfYMD.format(att.Attivita_Data_ProgrammazioneVisita);
					}

					// For a new visit mType follows the requested type; otherwise it is the stored
					// type.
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

					// These flags decide later which planning actions and card options are
					// offered.
					alreadyProcessed = att.Attivita_Processata;
					mToSend = att.ToSend;
					mSynced = att.Synced;
					mClosed = att.Closed;

					// Ignition visits hide the subscription, history and several accordion
					// sections and the quote button, and gain the scrapping and card menu items.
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

						// Added after the two items from onCreate, so the dialog lists labels,
						// barcode, scrapping, card.
						options.add(itemRottamazione);
						options.add(itemCartolina);
					} else {
						((TextView) findViewById(R.id.txtDifettoLamentato)).setEnabled(true);
					}

					// The HH:mm strings are merged with the visit day into calendars, and the end
					// gets 30 minutes added: a stored 09:00–10:00 gives calInizio 09:00 and
					// calFine 10:30 on the visit day.
					try {
						// imposto dei calendar per ora inizio e fine sommando
						// all'ora il giorno dell'attività
						Calendar calGiorno = Calendar.getInstance();
						// The day string is parsed back to take year, month and day.
						calGiorno.setTime(sdfYMD.parse(giornoAttivita));

						// Parsing HH:mm alone gives a date on the epoch day, hence copying year,
						// month and day below.
						Date date = sdfHHMM.parse(oraInizio);
						calInizio = Calendar.getInstance();
						calInizio.setTime(date);
						calInizio.set(Calendar.YEAR, calGiorno.get(Calendar.YEAR));
						calInizio.set(Calendar.MONTH, calGiorno.get(Calendar.MONTH));
						calInizio.set(Calendar.DAY_OF_MONTH, calGiorno.get(Calendar.DAY_OF_MONTH));
						// The start text is rewritten from the calendar, keeping HH:mm.
						oraInizio = sdfHHMM.format(calInizio.getTime());

						date = sdfHHMM.parse(oraFine);
						calFine = Calendar.getInstance();
						calFine.setTime(date);
						calFine.set(Calendar.YEAR, calGiorno.get(Calendar.YEAR));
						calFine.set(Calendar.MONTH, calGiorno.get(Calendar.MONTH));
						calFine.set(Calendar.DAY_OF_MONTH, calGiorno.get(Calendar.DAY_OF_MONTH));
						// This 30-minute shift is what riduciAttivita reverses before sending.
						calFine.add(Calendar.MINUTE, 30);
						oraFine = sdfHHMM.format(calFine.getTime());
					} catch (ParseException ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}

					// The header label shows the visit day and the adjusted start and end.
					updateLabelResource(R.id.txtDate, R.string.detail_date, sdfDMY.format(plannedDate), oraInizio, oraFine);
					updateIcons(att.Attivita_Stato, att.Attivita_Tipo);

					// The checkbox follows the stored recall flag and is saved back by onSave.
					mAttRichiamoEffettuatoChk.setChecked(att.Attivita_EseguitoRichiamo);

					mCustId = att.Cliente_ID;
					mInstId = att.Installatore_ID;

					mCustComuneCapId = att.Cliente_IdComuneCap;
					mInstComuneCapId = att.Installatore_IdComuneCap;

					// Stored version and type are loaded before the spinners, which are selected
					// further down.
					prodottoVersioneTxt = att.Prodotto_Versione;
					prodottoTiplogiaCodice = att.Prodotto_Tipologia;

					// Labels first, because the product dates are parsed back from them below.
					populateStaticLabels(att);
					// The stored hierarchy is selected here, which also builds the version and
					// type adapters.
					bindGerarchiaProdotto(att);

					// Quote rows come from the database; the adapter keeps the list that
					// validatePrefattureRows reads back.
					mPrevList = Preventivo.getPrefatturaRigheForTN(ctx, mTracingNumber);
					mPrevAdapter = new PreventivoAdapter(ctx, R.layout.prefattura_row, mPrevList);
					mPrevListView.setAdapter(mPrevAdapter);

					// Uncoded activities and their add button are set up for this tracing number.
					setAttivitaNonCodificate();

					// Recall activities are split into two columns of one table.
					List<String> ricorrenti = new ArrayList<String>();
					List<String> nonricorrenti = new ArrayList<String>();

					// Rows of type "N", in any case, go into the left column; all others,
					// including a null type, go into the right one.
					Cursor c = this.getContentResolver().query(AttivitaRichiamo.AttivitaRichiamoContract.CONTENT_ID_URI_BASE,
							new String[] { "DescrizioneAttivita", "TipoAttivita" }, "Attivita_ID = ?", new String[] { mTracingNumber },
							null);
					try {
						while (c.moveToNext()) {
							String type = c.getString(c.getColumnIndex("TipoAttivita"));
							String desc = c.getString(c.getColumnIndex("DescrizioneAttivita"));
							// The "N" test ignores case and treats null as the other group.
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
					int maxcount;
					// The table has as many rows as the longer list.
					if (ricorrenti.size() > nonricorrenti.size()) {
						maxcount = ricorrenti.size();
					} else {
						maxcount = nonricorrenti.size();
					}
					// With 3 right-column items and 1 left-column item, 3 rows are added and the
					// last two have an empty left cell.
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

						// Each cell fills its share of the row width.
						row.addView(txt_nonric, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
						row.addView(txt_ric, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
						tblRicorrenti.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

					}

					// comune - cap
					if (mCustComuneCapId != null) {
						// The stored town id is shown by its description.
						c = this.getContentResolver().query(ComuniCap.ComuniCapContract.uriById(mCustComuneCapId),
								new String[] { "description", "zipcode", "name" }, null, null, null);
						try {
							if (c.moveToNext()) {
								String desc = c.getString(c.getColumnIndex("description"));
								mCustComuneCapAutoTxt.setText(desc);
							} else {
								// An id without a row blanks the customer town, which validate
								// then rejects.
								mCustComuneCapAutoTxt.setText("");
							}
						} finally {
							c.close();
						}
					}

					// The installer town text is set only when a row matches; otherwise the layout
					// text stays.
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
						// Dates are recovered from the labels just filled; an empty label fails to
						// parse and leaves the field null.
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

					// Serial watcher, attached after the serial was filled so loading does not run
					// the model check.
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

					// Type and version are selected after bindGerarchiaProdotto has built their
					// adapters.
					if (att.Prodotto_Tipologia != null && att.Prodotto_Tipologia.length() > 0) {
						updateTipologieText(TipologiaProdotto.getTipologiaById(ctx, att.Prodotto_Tipologia));
					}

					if (att.Prodotto_Versione != null && att.Prodotto_Versione.length() > 0) {
						updateVersioniText(att.Prodotto_Versione);
					}

				}

			} catch (Exception e) {
				// Any exception in the load is printed and the screen stays partly filled.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the versions spinner for prodottoCodice, or with an empty list when no product is
	 * set; when the list holds the placeholder plus exactly one version, that version is selected.
	 */
	private void loadVersioniProdotto() {
		// estrazione delle versioni per la popolazione dello spinner
		if (prodottoId != null) {
			// Versions are looked up by product code, not by row id.
			List<VersioneProdotto> versioniList = VersioneProdotto.getVersioniFromIdForSpinner(ctx, prodottoCodice);
			mVersioniSpinnerAdapter = new VersioniSpinnerAdapter(ctx, R.layout.spinner_row, versioniList, mProdVersioneTxt);
		} else {
			List<VersioneProdotto> versioniList = new ArrayList<VersioneProdotto>();
			mVersioniSpinnerAdapter = new VersioniSpinnerAdapter(ctx, R.layout.spinner_row, versioniList, mProdVersioneTxt);
		}
		// Setting the adapter replaces the previous version list and selection.
		mProdVersioneTxt.setAdapter(mVersioniSpinnerAdapter);

		// Se oltre a (Seleziona ...) esiste una sola versione, seleziono quella
		VersioneProdotto verProd = (VersioneProdotto) mProdVersioneTxt.getSelectedItem();
		// For example a list of placeholder and one version selects index 1; with two real
		// versions the placeholder stays selected and validate asks for one.
		if (mVersioniSpinnerAdapter.versioniList.size() == 2 && "-1".equals(verProd._id)) {
			mProdVersioneTxt.setSelection(1);
		}
	}

	/*
	 * seleziona nello spinner delle versioni la versione indicata
	 */
	private void updateVersioniText(String versioneText) {
		// A probe item with the product code as _id and the given version text; the position
		// lookup is done by the adapter's getPositionForItem.
		if (versioneText != null) {
			// The probe is built here only for the position lookup.
			VersioneProdotto versioni = new VersioneProdotto();
			versioni._id = prodottoCodice;
			versioni.versione = versioneText;
			// With animation, which also triggers the versions listener that records the text.
			mProdVersioneTxt.setSelection(mVersioniSpinnerAdapter.getPositionForItem(versioni), true);
		} else {
			mProdVersioneTxt.setSelection(0);
		}
	}

	/**
	 * The type list is complete rather than per product, and is offered only once a product is
	 * chosen.
	 */
	private void loadTipologieProdotto() {
		// estrazione delle tipologie per la popolazione dello spinner
		if (prodottoId != null) {
			// Fetched for the spinner whenever a product exists.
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
		// A type row is located by the adapter; null selects the placeholder at position 0.
		if (tipologie != null) {
			mProdTipologiaTxt.setSelection(mTipologieSpinnerAdapter.getPositionForItem(tipologie), true);
		} else {
			mProdTipologiaTxt.setSelection(0);
		}

	}

	/**
	 * After a confirmation, sends a delete (TipoOperazione.D) of the whole activity for this
	 * tracing number; updateStatusAttivita handles the outcome. The overload taking a View removes
	 * only a performed-activity row.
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
				// No tracing number, as for a new visit, means nothing to delete.
				if (mTracingNumber != null) {
					EditAttivitaInterface.EditAttivita editAtt = new EditAttivitaInterface.EditAttivita();
					editAtt.tnAttivita = mTracingNumber;
					// D is the delete operation; only the tracing number is needed.
					editAtt.TipoAzione = EditAttivitaInterface.TipoOperazione.D;
					RestTask.EditAttivitaTask editTask = (new RestTask()).new EditAttivitaTask(ctx);
					editTask.execute(editAtt);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

    /**
     * Pushes the list and the current hierarchy ids into the widget and re-initialises it; needed
     * after any change to the list.
     */
    private void updateActivities() {
        mAttivitaEseguiteWidget.setAttivitaEseguite(mAttivitaEseguiteList);
        // update gerarchia prodotto
        mAttivitaEseguiteWidget.setBusinessUnit(buId);
        mAttivitaEseguiteWidget.setCodiceMarchio(marchioId);
        mAttivitaEseguiteWidget.setIdFamiglia(famigliaId);
        mAttivitaEseguiteWidget.setIdProdotto(prodottoId);
        // init runs after the ids are set so the widget builds with the current hierarchy.
        mAttivitaEseguiteWidget.init();
    }

    /**
     * Adds an empty performed activity only with a complete hierarchy and a price list the widget
     * can find; an incomplete hierarchy shows a toast, while a missing price list adds nothing
     * silently.
     */
    public void addAttivita(View v) {
        if(buId!=null && marchioId!=null && prodottoId!=null && famigliaId!=null
            && !"-1".equals(buId) && !"-1".equals(marchioId) && !"-1".equals(famigliaId)) {
            // The widget looks up a valid price list for the current hierarchy; null blocks the
            // add.
            String priceList = mAttivitaEseguiteWidget.findValidPriceList(ctx);
            if(priceList!=null) {
                AttivitaEseguite attivitaEseguita = new AttivitaEseguite();
                attivitaEseguita.Attivita_ID = mTracingNumber;
                mAttivitaEseguiteList.add(attivitaEseguita);
                updateActivities();
            }
        }
        else {
            Toast.makeText(ctx, "Completare prima la gerarchia prodotto", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the selected performed row and refreshes the widget; an empty list or a negative
     * index does nothing.
     */
    public void deleteAttivita(View v) {
        if(mAttivitaEseguiteList.size()==0 || attivitaEseguitaSelezionata<0)
            return;
        // Removes by index, so the selection must be within the list.
        mAttivitaEseguiteList.remove(attivitaEseguitaSelezionata);
        if(mAttivitaEseguiteList.size()==0)
            attivitaEseguitaSelezionata = -1;
        updateActivities();
    }

    /**
     * Null gives "", true "Si", false "No".
     */
    private String boolToString(Boolean param) {
        return param != null ? (param ? "Si" : "No") : "";
    }

    /**
     * Loads uncoded activities for the tracing number; the add button appends an empty row tied to
     * it, which onSave saves through the adapter's updated list.
     */
    private void setAttivitaNonCodificate() {

        mAttivitaNonCodList = AttivitaNonCodificate.getAttivitaNonCodFromTN(ctx, mTracingNumber);

        mAttivitaNonCodificateListAdapter = new AttivitaNonCodificateListAdapter(ctx, R.layout.attivita_noncodificata_row, mAttivitaNonCodList, mTracingNumber);
        mAttivitaNonCodListView.setAdapter(mAttivitaNonCodificateListAdapter);

        mAddAttivitaNonCodBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New rows have no id or values, only the tracing number.
                mAttivitaNonCodList.add(new AttivitaNonCodificate(null, null, mTracingNumber));
                mAttivitaNonCodificateListAdapter.updateList(mAttivitaNonCodList);
            }
        });
    }

    /**
     * Sections 5, 7, 8 and 9 are hidden in new, copy and move modes.
     */
    private void hideNewActivityPanels() {
        findViewById(R.id.acc_8).setVisibility(View.GONE);
        findViewById(R.id.acc_8_ctx).setVisibility(View.GONE);
        findViewById(R.id.acc_5).setVisibility(View.GONE);
        findViewById(R.id.acc_5_ctx).setVisibility(View.GONE);
        findViewById(R.id.acc_7).setVisibility(View.GONE);
        findViewById(R.id.acc_7_ctx).setVisibility(View.GONE);
        findViewById(R.id.acc_9).setVisibility(View.GONE);
        findViewById(R.id.acc_9_ctx).setVisibility(View.GONE);
    }

	/**
	 * Unlinks the installer and empties all its fields, including the town id.
	 */
	private void deleteDataInstaller() {
		this.mInstId = null;
		this.mInstComuneCapId = null;
		this.mInstComuneCapAutoTxt.setText("");
		this.mInstRagioneSocTxt.setText("");
		this.mInstIndirizzoTxt.setText("");
		this.mInstCivicoTxt.setText("");
		this.mInstTelefonoTxt.setText("");
		this.mInstCellulareTxt.setText("");
		this.mInstEmailTxt.setText("");
    }


    /**
     * Writes the raw template from resources to tmpPreFattura.pdf, stamps the saved quote rows
     * into P_ plus tracing number plus _no_signed.pdf, and deletes the template; returns null when
     * no rows are saved. Runs on worker threads from prefatturaPreview and CreatePreFatturaPdf.
     */
    public File stampPreFattura() {
        List<Preventivo> preFattList = Preventivo.getPrefatturaRigheForTN(ctx, mTracingNumber);
        File preFatturaPdfStamped;
        // Only rows saved in the database count; rows shown but unsaved are ignored.
        if(preFattList.size()==0) {
            preFatturaPdfStamped = null;
        }
        else {
            // Fixed temporary name, so each call overwrites the previous template copy.
            File preFatturaPdfRaw = new File(Environment.getExternalStorageDirectory() + "/vaillantagenda/pdfs/" + "tmpPreFattura" + ".pdf");
            preFatturaPdfStamped = new File(Environment.getExternalStorageDirectory() + "/vaillantagenda/pdfs/" + "P_" + mTracingNumber + "_no_signed" + ".pdf");
            try {
                // A failed copy is printed and stamping still runs on whatever file exists.
                AppUtils.rawToFile(ctx, R.raw.pre_fattura, preFatturaPdfRaw);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The stamped file is the one the signature result later renames.
            PDFStamper.stampPreFattura(ctx, mTracingNumber, preFatturaPdfRaw, preFatturaPdfStamped);
            // The template copy is removed after stamping.
            preFatturaPdfRaw.delete();
        }
        return preFatturaPdfStamped;
    }

    /**
     * Option indices follow R.array.pre_fattura_options: 0 save, 1 preview, 2 sign, 3 print, 4
     * open the signed quote. Sign and print need rows already saved in the database.
     */
    public void onPrefattura(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Opzioni preventivo");
        builder.setCancelable(true);
        builder.setNeutralButton("Annulla", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Each option dismisses the dialog before acting.
        builder.setItems(R.array.pre_fattura_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0: // salva preventivo
                        // Validation copies the row views into mPrevList before saving them with a
                        // toast.
                        if(validatePrefattureRows()) {
                            savePreFatture(true);
                        }
                        break;
                    case 1: // vedi anteprima
                        prefatturaPreview();
                        break;
                    case 2: // esegui firma
                        // Signing and printing stamp from saved rows, so an empty database stops
                        // them.
                        if(Preventivo.getPrefatturaRigheForTN(ctx, mTracingNumber).size()>0) {
                            CreatePreFatturaPdf preFatt = new CreatePreFatturaPdf(PreFatturaOperations.SIGN);
                            preFatt.execute();
                        }
                        else {
                            alert("Devi prima salvare delle voci di costo");
                        }
                        break;
                    case 3: // stampa prefattura
                    	if(Preventivo.getPrefatturaRigheForTN(ctx, mTracingNumber).size()>0) {
                        	CreatePreFatturaPdf preFatt = new CreatePreFatturaPdf(PreFatturaOperations.PRINT);
                        	preFatt.execute();
                    	}
                    	else {
                        	alert("Devi prima salvare delle voci di costo");
                    	}
                    	break;
                    case 4: // apri preventivo
                        prefatturaApri();
                        break;

                    default:
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * What CreatePreFatturaPdf does with the stamped file once it exists.
     */
    public enum PreFatturaOperations {
        PRINT, SIGN
    }

    /**
     * Switches on each item's type (0 labels, 1 barcode, 2 scrapping, 3 card) rather than its
     * position, so the list may hold any subset in any order.
     */
    public void onOtherOptions(View v) {
        ListView list = new ListView(this);
        ListItemWithIconAdapter adapter = new ListItemWithIconAdapter(this, R.layout.list_item_with_icon, options);
        list.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Seleziona opzione");
        builder.setCancelable(true);
        builder.setNeutralButton("Annulla", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(list);
        final Dialog dialog = builder.create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // The type number chosen when the item was created selects the action.
                int type = ((ListItemWithIconAdapter)parent.getAdapter()).getItem(position).type;
                switch(type) {
                    //Etichette
                    case 0:
                        onEtichette(null);
                        break;
                    //Scan barcode
                    case 1:
                        onScanBarcode(null);
                        break;
                    //Rottamazione prodotto
                    case 2:
                        openRottamazioneActivity();
                        break;
                    case 3:
                        // The card needs the visit both closed and synced; either flag false shows
                        // the alert.
                        if(!mClosed || !mSynced) {
                            alert("L'accensione deve prima essere conclusa e sincronizzata");
                            break;
                        }
                        openCartolinaAccensioneDialog();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Parameter bundle for TaskAskPdf: endpoint, serial and a Runnable run on the UI thread when
     * the task ends.
     */
    class TaskPdf {

        public TaskPdf(Context context, String uriFile, String serialNumber, Runnable onFinish) {
            this.context = context;
            this.uriFile = uriFile;
            this.serialNumber = serialNumber;
            this.onFinish = onFinish;
        }

        public Context context;
        public String uriFile;
        public String serialNumber;
        public Runnable onFinish;
    }


    /**
     * Requests the serial's history PDF; the callback opens it in a PDF viewer, shows the server
     * text when no file came back, or a not-available alert when the call failed. An empty serial
     * only shows an alert.
     */
    private void showSerialNumberHistory() {
        final TaskAskPdf taskAskPdf = new TaskAskPdf();
        String serialNumber = mProdMatricolaTxt.getText().toString();
        // getText never returns null, so the null check is redundant with the length check.
        if(serialNumber!=null && serialNumber.length()>0) {
            taskAskPdf.execute(new TaskPdf(this, "api/SerialNumberHistory/SendSerialNumberHistory", serialNumber, new Runnable() {
                @Override
                public void run() {
                    // isResult is null after a failed call, because doInBackground set the field
                    // to null.
                    StreamRequired streamRequired = taskAskPdf.isResult();
                    if (streamRequired != null) {
                        // No file but a response text means the server answered with a message
                        // instead of a PDF.
                        if (streamRequired.fileRequired==null) {
                            if (streamRequired.response != null) {
                                alert(streamRequired.response);
                            }
                        } else {
                            File pdfFileToShow = streamRequired.fileRequired;
                            Uri path = Uri.fromFile(pdfFileToShow);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(path, "application/pdf");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } else {
                        // A failed call ends up here.
                        alert(R.string.detail_notavailable_serialnumberhistory);
                    }
                }
            }));
        }
        else {
            alert(R.string.detail_incomplete_serialnumber);
        }

    }

    /**
     * Stamps the quote on a worker thread and opens the result in a PDF viewer; the progress
     * dialog is dismissed in finally whether or not stamping worked.
     */
    private void prefatturaPreview() {
        if(Preventivo.getPrefatturaRigheForTN(ctx, mTracingNumber).size()>0) {
            final ProgressDialog dialog = new ProgressDialog(ctx);
            dialog.setMessage("Operazione in corso, attendere...");
            dialog.show();
            // Stamping writes files, so it runs off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File preFattura = stampPreFattura();
                        if(preFattura != null && preFattura.exists()) {
                            // The viewer is started from the worker thread.
                            openPdfViewer(preFattura);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        // Dismissed even when stamping throws.
                        dialog.dismiss();
                    }
                }
            }).start();
        }
        else {
            alert("Non ci sono voci salvate nel preventivo");
        }
    }


    /**
     * Hands the stamped file to the signing flow with PRE_FATTURA_SIGNATURE; onActivityResult
     * finalises it.
     */
    private void prefatturaFirma(File preFatturaPdf) {
        if(preFatturaPdf!=null && preFatturaPdf.exists()) {
            AppUtils.showInformatiBeforeSign(preFatturaPdf, this, mTracingNumber, PRE_FATTURA_SIGNATURE);
        }
        else {
            alert("Errore sconosciuto, non \u00e8 stato possibile generare il preventivo");
        }
    }

	/**
	 * Renders the PDF into printing.png and passes its path to PrintFileService; conversion errors
	 * are logged and nothing is printed, and a null or missing file is ignored.
	 */
	private void printFile(File fileToPrint) {
		if(fileToPrint != null && fileToPrint.exists()) {
			// One fixed PNG path, overwritten by each print.
			File pngFileTo = getDefaultTempPrintFile();
			try {
				AppUtils.pdfToPNG(this, fileToPrint, pngFileTo);
				Intent printIntent = new Intent(this, PrintFileService.class);
            	printIntent.putExtra("file", pngFileTo.getAbsolutePath());
            	startService(printIntent);
			}
			catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
	}

    /**
     * Opens the signed quote from the upload queue after re-rendering it page by page into
     * preventivo_ plus tracing number plus .pdf on a worker thread; without a signed file an alert
     * asks to sign first.
     */
    private void prefatturaApri() {
        final File preFatturaSigned = UploadQueue.getFileForTypeAndTN(this, mTracingNumber, UploadQueue.FileType.P);
        if(preFatturaSigned != null && preFatturaSigned.exists()) {
            final ProgressDialog dialog = new ProgressDialog(ctx);
            dialog.setMessage("Operazione in corso, attendere...");
            dialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Output name of the re-rendered copy; the signed file is left untouched.
                    File flattedPdf = new File(Environment.getExternalStorageDirectory() + "/vaillantagenda/pdfs/" + "preventivo_" + mTracingNumber + ".pdf");
                    try {
                        AppUtils.pdfToPngInPdf(Detail.this, preFatturaSigned, flattedPdf);
                        startActivity(AppUtils.openPdfViewer(flattedPdf));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dialog.dismiss();
                    }
                }
            }).start();
        }
        else {
            alert("non c'\u00e8 nessun preventivo firmato da mostrare, firmarlo prima");
        }
    }

    /**
     * Reads each quote row from the list view's children, so child i must be row i, and copies
     * code, id, description, price, VAT, minimum and quantity into mPrevList; commas are accepted
     * as decimal separators. The first empty quantity, price or VAT, or a quantity not a multiple
     * of the minimum, stops with an alert and false, leaving earlier rows already updated.
     */
    private boolean validatePrefattureRows() {
        boolean result = false;
        // Starts from the adapter's list so newly added rows are included.
        mPrevList = mPrevAdapter.prefList;
        for(int i=0; i<mPrevList.size(); i++) {
            // Rows are read from the views, so edits not yet pushed into the objects are picked
            // up.
            View row = mPrevListView.getChildAt(i);
            String qtaMin = ((TextView)row.findViewById(R.id.prefattura_unita_minima)).getText().toString();
            String qta = ((EditText)row.findViewById(R.id.prefattura_quantita)).getText().toString();
            String codice = ((TextView)row.findViewById(R.id.prefattura_codice)).getText().toString();
            String desc = ((EditText)row.findViewById(R.id.prefattura_desc)).getText().toString();
            String prezzoUnitario = ((EditText)row.findViewById(R.id.prefattura_prezzo)).getText().toString();
            String iva = ((EditText)row.findViewById(R.id.prefattura_iva)).getText().toString();
            String id = ((TextView)row.findViewById(R.id.prefattura_id)).getText().toString();

            if(qta.isEmpty()) {
                alert("la quantit\u00e0 del preventivo non pu\u00f2 essere lasciata vuota");
                return result;
            }
            if(prezzoUnitario.isEmpty()) {
                alert("il prezzo del preventivo non pu\u00f2 essere lasciato vuoto");
                return result;
            }
            if(iva.isEmpty()) {
                alert("l'iva del preventivo non pu\u00f2 essere lasciata vuota");
                return result;
            }
            // For a minimum of 5, 10 passes and 12 fails, since 12 % 5 is 2.
            if(Integer.valueOf(qta) % Integer.valueOf(qtaMin) != 0) {
                alert("qta del preventivo deve essere multiplo di qtaMin");
                return result;
            }
            Preventivo prev = mPrevList.get(i);
            // An empty code is stored as "", not null.
            if(codice.isEmpty()) {
                prev.Codice = "";
            }
            else {
                prev.Codice = codice;
            }
            // An empty id marks a row not yet saved, stored as null.
            if(id.isEmpty()) {
                prev._id = null;
            }
            else {
                prev._id = id;
            }
            prev.Descrizione = desc;
            // "22,5" becomes 22.5f after the comma is swapped for a point.
            prev.Iva = Float.valueOf(iva.replace(",", "."));
            prev.PrezzoUnitario = Float.valueOf(prezzoUnitario.replace(",", "."));
            prev.QuantitaMin = Integer.valueOf(qtaMin);
            prev.Quantita = Integer.valueOf(qta);
        }
        // The adapter is refreshed with the updated objects.
        mPrevAdapter.notifyDataSetChanged(mPrevList);
        result = true;
        return result;
    }

    /**
     * With showToast, an empty list only alerts; otherwise every row is saved and the adapter
     * refreshed, and an empty list saves nothing.
     */
    private void savePreFatture(boolean showToast) {
        if(showToast && mPrevList.size()==0) {
            alert("Non ci sono voci del preventivo da salvare");
        }
        else {
            for (Preventivo prev : mPrevList) {
                prev.saveToDB(ctx);
            }
            mPrevAdapter.notifyDataSetChanged(mPrevList);
            if (showToast)
                Toast.makeText(ctx, "Voci preventivo salvate", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null or missing files are ignored.
     */
    public void openPdfViewer(File pdfToOpen) {
        if(pdfToOpen != null && pdfToOpen.exists()) {
            startActivity(AppUtils.openPdfViewer(pdfToOpen));
        }
    }


    /**
     * Outcome of TaskAskPdf: fileRequired when a PDF came back, response when the server sent text
     * without a stream.
     */
    private class StreamRequired {
        public File fileRequired;
        public String response;
        public RESTResponse.StatusCode code;
    }

    /**
     * On success, for delete, move and reduce alike, a reply other than "false" confirms, deletes
     * the activity's local files, forces a sync and closes; "false" shows a not-modifiable dialog
     * whose OK closes the screen. A failed call is only logged.
     */
    @Override
    public void updateStatusAttivita(RESTResponse response, TipoOperazione tipoOp) {
        // A failed call leaves the screen open.
        if(!response.isOk()) {
            response.printCallData();
        }
        else {
            switch(tipoOp) {
                case D:
                    // The reply body is the text "false" when the backend refuses the change.
                    if (!response.response.equals("false")) {
                        Alert.show(ctx, "attivit\u00e0 cancellata");
                        AppUtils.deleteOperationFiles(ctx, mTracingNumber);
                        AppUtils.forceOperationSync(ctx);
                        finish();
                    } else
                        new AlertDialog.Builder(this)
                                .setMessage("attivit\u00e0 non modificabile")
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                        Detail.this.finish();
                                    }
                                }).show();
                    break;
                // Move handling mirrors delete: files removed, sync forced, screen closed.
                case M:
                    if (!response.response.equals("false")) {
                        Alert.show(ctx, "attivit\u00e0 modificata");
                        AppUtils.deleteOperationFiles(ctx, mTracingNumber);
                        AppUtils.forceOperationSync(ctx);
                        finish();
                    } else
                        new AlertDialog.Builder(this)
                                .setMessage("attivit\u00e0 non modificabile")
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                        Detail.this.finish();
                                    }
                                }).show();
                    break;
                // Reduce handling is identical apart from the message.
                case S:
                    if (!response.response.equals("false")) {
                        Alert.show(ctx, "attivit\u00e0 ridotta correttamente");
                        AppUtils.deleteOperationFiles(ctx, mTracingNumber);
                        AppUtils.forceOperationSync(ctx);
                        finish();
                    } else
                        new AlertDialog.Builder(this)
                                .setMessage("attivit\u00e0 non modificabile")
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                        Detail.this.finish();
                                    }
                                }).show();
                    break;
            }
        }
    }


    /**
     * Result of isRottamazioneToEnable; toString gives the message shown to the user, empty for
     * AVAILABLE.
     */
    private enum RottamazioneState {
        UNAVAILABLE("L'opzione rottamazione è abilitata solo per le prime accensioni"),
        TEMPORARY_UNAVAILABLE("L'attività non è stata ancora conclusa e/o sincronizzata, effettuare una sincronizzazione prima di procedere"),
        NEED_SERIAL_NUMBER("Il campo matricola è obbligatorio per continuare"),
        NEED_CONTRACT("Non è presente un abbonamento"),
        NEED_VOUCHER_IN_CONTRACT("Il contratto deve avere associato un voucher e il tutto deve essere sincronizzato prima di poter proseguire"),
        /**
         * No message because nothing is shown when scrapping is allowed.
         */
        AVAILABLE("");

        private String message;

        RottamazioneState(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    /**
     * Checks in order: ignition type, serial present, subscription present, voucher linked, and
     * the visit closed, synced and not pending send; the first failing check decides the state.
     */
    private RottamazioneState isRottamazioneToEnable() {
        if (Attivita.AttivitaTipo.ACCENSIONE.equals(mType)) {
            Attivita currentAtt = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);
            if (TextUtils.isEmpty(currentAtt.Prodotto_Matricola)) {
                return RottamazioneState.NEED_SERIAL_NUMBER;
            } else {
                Abbonamento abb = Abbonamento.getAbbonamentoFromTN(ctx, mTracingNumber);
                if (abb != null) {
                    if (abb.Voucher_ID == null) {
                        return RottamazioneState.NEED_VOUCHER_IN_CONTRACT;
                    } else {
                        // Any local change not yet synced makes scrapping temporarily unavailable.
                        if (!currentAtt.Closed || !currentAtt.Synced || currentAtt.ToSend) {
                            return RottamazioneState.TEMPORARY_UNAVAILABLE;
                        } else {
                            return RottamazioneState.AVAILABLE;
                        }
                    }
                } else {
                    return RottamazioneState.NEED_CONTRACT;
                }
            }
        } else {
            return RottamazioneState.UNAVAILABLE;
        }
    }


    /**
     * Call index passed to GenericPOSTCall and matched in getDataFromRestCall.
     */
    private static final int REST_SEND_OPERATION_FOR_CHECK = 1;
    /**
     * Saves, checks availability, then sends the visit to the backend again; RottamazioneActivity
     * opens only after that call succeeds.
     */
    private void openRottamazioneActivity() {
        // A failed save stops here without any message beyond validate's own.
        if (!onSave(null))
            return;

        RottamazioneState rottamazioneState = isRottamazioneToEnable();

        if (!rottamazioneState.equals(RottamazioneState.AVAILABLE)) {
            alert(rottamazioneState.toString());
        } else {
            try {
                // The POST result returns through getDataFromRestCall with this call index.
                RestTask.GenericPOSTCall<MainDataSync> postCall = new RestTask.GenericPOSTCall<>(
                        "api/SyncActivities/SendActivities",
                        ctx,
                        Detail.this, REST_SEND_OPERATION_FOR_CHECK);
                postCall.execute(MainDataSync.buildActivityToSend(ctx, mTracingNumber));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any unknown call index throws, so each new GenericPOSTCall made with this activity needs a
     * case here.
     */
    @Override
    public void getDataFromRestCall(RESTResponse resp, int callIndex) {
        switch (callIndex) {
            case REST_SEND_OPERATION_FOR_CHECK: {
                if (!resp.isOk()) {
                    alert("Errore di sincronizzazione, controllare che la connessione sia attiva e riprovare");
                    resp.printCallData();
                } else {
                    Intent intent = new Intent(this, RottamazioneActivity.class);
                    intent.putExtra("id", mTracingNumber);
                    startActivity(intent);
                }
                break;
            }
            // Unmapped indexes throw IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Indice di chiamata non mappato");
        }
    }

    /**
     * Positions 0 sign, 1 open, 2 preview, 3 print. Sign downloads the card into cartolina_ plus
     * tracing number and starts signing; open re-renders the signed C file; preview downloads and
     * re-renders into a temp file; print uses the signed file when present, else a new download.
     */
    private void openCartolinaAccensioneDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.cartolina_dialog_layout, null);
        dialogBuilder.setView(view);
        dialogBuilder.setTitle(R.string.cartolina_dialog_title);
        // The close button has no listener and only dismisses.
        dialogBuilder.setPositiveButton(R.string.close, null);

        final Dialog dialog = dialogBuilder.create();

        ListView listView = (ListView) view.findViewById(R.id.cartolina_dialog_list);
        // The switch below relies on this order.
        String[] options = {"Firma", "Apri", "Anteprima", "Stampa"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.dialog_bigger_text_row, options);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                dialog.dismiss();
                // Shown for every option; each branch hides it on its own completion path.
                showProgressDialog();

                // One request object serves every download option.
                final PdfFileRequest pdfRequest = new PdfFileRequest(PdfFileRequest.DocType.CARTOLINA, mTracingNumber, null);
                final File signedCartolina = getSignedCartolinaFileWithTN();

                // The branch follows the tapped position.
                switch (position) {
                    case 0: {
                        // The download overwrites any earlier unsigned card file.
                        File tempCartolinaFile = getTempCartolinaFileWithTN();
                        GetPdfAsyncTask<PdfFileRequest> task = new GetPdfAsyncTask<>(ctx, "api/PdfPrinter/GetPdfDocumentByType", tempCartolinaFile, new FileResponseListener() {
                            @Override
                            public void onFileReceived(File downloadedFile) {
                                hideProgressDialog();
                                if (downloadedFile != null && downloadedFile.exists()) {
                                    // Signing needs the external signing app; its package is
                                    // checked before handing over the file.
                                    if(AppUtils.isAppInstalled("com.dalnedor.appfirmagrafocerta.vaillant", Detail.this)) {
                                        AppUtils.showInformatiBeforeSign(downloadedFile, Detail.this, mTracingNumber, REQ_CARTOLINA_SIGNATURE);
                                    }
                                    else
                                        alert(R.string.sign_app_not_found);
                                }
                                else {
                                    alert(R.string.connection_error_unknown);
                                }
                            }
                        });
                        task.execute(pdfRequest);
                        break;
                    }
                    case 1:
                        // Opening needs the signed file on the device.
                        if (signedCartolina.exists()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The temp path is reused as the re-rendered output,
                                        // overwriting any earlier download.
                                        final File tempPrintFile = getTempCartolinaFileWithTN();
                                        AppUtils.pdfToPngInPdf(ctx, signedCartolina, tempPrintFile);
                                        // UI changes go back to the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                openPdfViewer(tempPrintFile);
                                            }
                                        });
                                    } catch (Exception e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                            }
                                        });
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } else {
                            hideProgressDialog();
                            alert(R.string.sign_doc_not_found);
                        }
                        break;
                    case 2: {
                        // Hidden at once because the download task shows its own dialog.
                        hideProgressDialog();
                        File downloadedCartolinaFile = getTempCartolinaFileWithTN();
                        GetPdfAsyncTask<PdfFileRequest> task = new GetPdfAsyncTask<>(ctx, "api/PdfPrinter/GetPdfDocumentByType", downloadedCartolinaFile, new FileResponseListener() {
                            @Override
                            public void onFileReceived(final File pdfFile) {
                                if (pdfFile != null && pdfFile.exists()) {
                                    // The shared dialog reappears for the re-rendering step.
                                    showProgressDialog();
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A fresh temp file keeps the preview separate from
                                                // the downloaded and signed card files.
                                                final File tempPreviewFile = FileUtils.newPdfTempFile();
                                                AppUtils.pdfToPngInPdf(ctx, pdfFile, tempPreviewFile);
                                                Detail.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgressDialog();
                                                        openPdfViewer(tempPreviewFile);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                Detail.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgressDialog();
                                                    }
                                                });

                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    thread.start();
                                } else {
                                    alert(R.string.connection_error_unknown);
                                }
                            }
                        });
                        task.execute(pdfRequest);
                        break;
                    }
                    case 3: {
                        // The signed copy is printed when it exists; otherwise a new one is
                        // downloaded.
                        if (signedCartolina.exists()) { //se esiste su cellulare stampo quello, altrimenti ne scarico uno nuovo
                            hideProgressDialog();
                            printFile(signedCartolina);
                        } else {
                            File downloadedCartolinaFile = getTempCartolinaFileWithTN();
                            GetPdfAsyncTask<PdfFileRequest> task = new GetPdfAsyncTask<>(ctx, "api/PdfPrinter/GetPdfDocumentByType", downloadedCartolinaFile, new FileResponseListener() {
                                @Override
                                public void onFileReceived(File pdfFile) {
                                    hideProgressDialog();
                                    if (pdfFile != null && pdfFile.exists())
                                        printFile(pdfFile);
                                    else
                                        alert(R.string.connection_error_unknown);
                                }
                            });
                            task.execute(pdfRequest);

                        }
                        break;
                    }
                }

            }
        });
        dialog.show();
    }

    /**
     * Hides the shared dialog before pausing.
     */
    @Override
    protected void onPause() {
        hideProgressDialog();
        super.onPause();
    }

    /**
     * Unsigned or downloaded card file, also used as the re-rendered output by the open option.
     */
    private File getTempCartolinaFileWithTN() {
        File file = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/cartolina_" + mTracingNumber + ".pdf");
        return file;
    }

    /**
     * Signed card path, produced by renaming the temp file in onActivityResult.
     */
    private File getSignedCartolinaFileWithTN() {
        File file = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/C" + mTracingNumber + ".pdf");
        return file;
    }

    /**
     * Single PNG used by every print.
     */
    private File getDefaultTempPrintFile() {
        return new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/printing.png");
    }

    /**
     * POSTs the request with RestServices.httpPOSTreadFile and writes the stream into outputFile;
     * after its own progress dialog is dismissed, the listener gets the file, or null when the
     * call failed.
     */
    private static class GetPdfAsyncTask<T extends AuthData> extends AsyncTask<T, Void, File> {
        private String restUri;
        private Context context;
        private ProgressDialog dialog;
        private FileResponseListener fileListener;
        private File outputFile;

        public GetPdfAsyncTask(Context context, String restUri, File outputFile, FileResponseListener fileListener) {
            this.context = context;
            this.dialog = new DefaultProgressDialog(context);
            this.fileListener = fileListener;
            this.restUri = restUri;
            this.outputFile = outputFile;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.show();
        }

        /**
         * Only the first parameter is posted.
         */
        @Override
        protected File doInBackground(T... params) {
            File downloadedFile = null;
            RESTResponse response = RestServices.httpPOSTreadFile(context, restUri, params[0]);
            if (!response.isOk()) {
                response.printCallData();
            } else {
                // The stream is copied into the chosen output file.
                downloadedFile = AppUtils.createFileFromInputStream(response.is, outputFile);
            }
            return downloadedFile;
        }

        /**
         * Runs on the UI thread, so the listener may update views.
         */
        @Override
        protected void onPostExecute(File file) {
            if(this.dialog != null && this.dialog.isShowing())
                this.dialog.dismiss();

            if(fileListener != null)
                fileListener.onFileReceived(file);
        }

    }

    /**
     * The dialog is created once and reused.
     */
    @Override
    public void showProgressDialog() {
        if(progressDialog == null)
            progressDialog = new DefaultProgressDialog(ctx);
        progressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
    /**
     * Fetches the serial-history PDF and runs the TaskPdf callback on completion; the callback
     * reads the outcome through isResult.
     */
    class TaskAskPdf extends AsyncTask<TaskPdf, Void, StreamRequired>{

        private TaskPdf mTaskPdf;
        /**
         * Starts as an empty outcome; a failed call replaces it with null.
         */
        StreamRequired result = new StreamRequired();

        @Override
        protected StreamRequired doInBackground(TaskPdf... params) {

            // Without parameters there is no callback to run, and onPostExecute then needs
            // mTaskPdf.
            if (params.length <= 0)
                return null;

            mTaskPdf = params[0];

            SerialNumberForHistory sNumForHistory = new SerialNumberForHistory();
            sNumForHistory.serialNumber = mTaskPdf.serialNumber;

            RESTResponse resp = RestServices.httpPOSTreadFile(ctx, mTaskPdf.uriFile, sNumForHistory);

            if (!resp.isOk()) {
                resp.printCallData();
                // The field itself becomes null, which isResult reports as a failed call.
                result = null;
            } else {
                // il file è stato correttamente letto
                if(resp.is == null){
                    // A reply without a stream carries a message for the user.
                    result.response = resp.response;
                    return result;
                }
                // Fixed name in C.PDF_FOLDER, overwritten by each request.
                result.fileRequired = AppUtils.createFileFromInputStream(resp.is, new File(C.PDF_FOLDER + "tmpSerialNumberHistory.pdf"));

            }

            return result;
        }


        /**
         * Read by the completion callback after onPostExecute.
         */
        public StreamRequired isResult() {
            return result;
        }

        public void setResult(StreamRequired result) {
            this.result = result;
        }

        /**
         * Runs on the UI thread after doInBackground.
         */
        @Override
        protected void onPostExecute(StreamRequired result) {

            // A null result does not overwrite the field, which doInBackground already set.
            if (result != null) {
                setResult(result);
            }
            // The callback is posted to the UI thread.
            if (mTaskPdf.onFinish != null)
                Detail.this.runOnUiThread(mTaskPdf.onFinish);
        }
    }


    /**
     * Posts the new visit and reacts to the part of the reply before the first ':'. "01" means
     * success: planning for others shows a confirmation and closes, otherwise a sync is forced and
     * the screen closes. "00", "02", "03" and "09" show the whole reply; other codes, failed calls
     * and empty replies leave the screen open without a message.
     */
    class TaskSendNew extends AsyncTask<MainDataSync, Void, RESTResponse>{

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected RESTResponse doInBackground(MainDataSync... params) {

            String webMethod;
            // Planning for others adds the technician id as a query parameter.
            if (plannedForOthers) {
                webMethod = "api/SyncActivities/SendActivitiesForOthers?otherTechId=" + String.valueOf(otherTechId);
            } else {
                webMethod = "api/SyncActivities/SendActivities";
            }

            return !plannedForOthers ?
                    RestServices.httpPOST(ctx, webMethod, params[0]) :
                    RestServices.httpPOST(ctx, webMethod, params[0]);
        }

        /**
         * Runs on the UI thread and hides the shared dialog first.
         */
        @Override
        protected void onPostExecute(RESTResponse resp) {
            hideProgressDialog();
            // A reply body is needed to read a code.
            if (resp.response != null) {
                resp.printCallData();
                if(resp.isOk()){
                    // parse result
                    final String[] respBody = resp.response.split(":");
                    // For a reply "01:..." the success branch runs and the text after ':' is
                    // ignored.
                    switch (respBody[0]) {
                        // Planning for others closes after the confirmation; planning for oneself
                        // forces a sync.
                        case "01":
                            if (plannedForOthers) {
                                String message = getString(R.string.detail_technician_planning, nomeTecnico);
                                new AlertDialog.Builder(Detail.this)
                                        .setMessage(message)
                                        .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                finish();
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                finish();
                                            }
                                        })
                                        .create()
                                        .show();
                            } else {
                                AppUtils.forceOperationSync(ctx);
                                finish();
                            }
                            break;
                        // These codes show the full reply text and leave the form open.
                        case "02":
                        case "03":
                        case "09":
                        case "00":
                            new AlertDialog.Builder(Detail.this)
                                    .setMessage(resp.response)
                                    .setNegativeButton(R.string.OK, null)
                                    .create()
                                    .show();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stamps the quote off the UI thread, then prints it or starts signing on the UI thread; a
     * null or missing file shows an alert instead.
     */
    public class CreatePreFatturaPdf extends AsyncTask<Void, Void, File> {

        ProgressDialog progress = null;
        PreFatturaOperations opToPerform;


        /**
         * The progress dialog is built in the constructor, which therefore must run on the UI
         * thread.
         */
        public CreatePreFatturaPdf(PreFatturaOperations op) {
            this.opToPerform = op;
            progress = new ProgressDialog(ctx);
            progress.setMessage("Operazione in corso");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        /**
         * Stamping reads the saved quote rows and writes the PDF files.
         */
        @Override
        protected File doInBackground(Void... params) {
            return stampPreFattura();
        }

        /**
         * Dismisses the progress dialog before acting on the result.
         */
        @Override
        protected void onPostExecute(File result) {
            if (progress != null && progress.isShowing())
                progress.dismiss();
            // A null result means no rows were saved or stamping produced no file.
            if (result == null || !result.exists())
                alert("Errore durante la creazione del pdf preventivo");
            else
                switch (opToPerform) {
                    case PRINT:
                        printFile(result);
                        break;
                    case SIGN:
                        prefatturaFirma(result);
                        break;
                }
        }
    }
}
