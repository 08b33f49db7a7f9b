package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.AttivitaNonCodificateListAdapter;
import com.ixrebex.vaillantagenda.adapters.BusinessUnitSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.FamigliaSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.MarchioSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.PreventivoAdapter;
import com.ixrebex.vaillantagenda.adapters.ProdottoCursorAdapter;
import com.ixrebex.vaillantagenda.adapters.TipologieSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.VersioniSpinnerAdapter;
import com.ixrebex.vaillantagenda.interfaces.ProgressDialogHandler;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaNonCodificate;
import com.ixrebex.vaillantagenda.models.ListItemWithIcon;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.widget.AttivitaEseguiteWidget;
import com.ixrebex.vaillantagenda.widget.NestedListView;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Detail screen for one activity, keyed by its tracing number. It opens to view an existing
 * activity, to insert a new one, or to copy or move one into a new slot.
 */
public class Detail extends Activity implements EditAttivitaInterface, ResponseInterface, ProgressDialogHandler {
  private static final String TAG = AppUtils.tag(Detail.class);
  private ProgressDialog progressDialog = null;
  // ----------- Intent constants
  public static final String PAR_TRACING = "id";
  public static final String PAR_NEW = "new";
  public static final String PAR_COPY_AND_MOVE = "copy";
  public static final String PAR_MOVE = "move";
  public static final String PAR_OTHER_TECH_NAME = "techname";
  public static final String PAR_OTHER_TECH_ID = "techId";
  public static final String PAR_START_DATE = "startDate";
  public static final String PAR_END_DATE = "endDate";

  /** results */
  public static final int PRE_FATTURA_SIGNATURE = 4;
  public static final int REQ_CARTOLINA_SIGNATURE = 5;
  public static final int UPDATE_MAIN_ENTITIES_OK = 1;
  public static final int UPDATE_MAIN_ENTITIES_NO_SLOT_AVAILABLE = 2;
  public static final int FORCED_SYNC_FOR_SCRAPPING = 1;

  /** requests */
  public static final int REQ_SELECT_SLOT = 1;
  @SuppressWarnings("unused")
  public static final int MOVE_TO_SELECT_SLOT = 2;
  @SuppressWarnings("unused")
  public static final int NEW_SELECT_SLOT = 3;

  // //// FATTURA
  // /cliente
  private static final String CUSTOMER_ID = "idCliente";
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
  private static final String UNIQUE_ALLOWED_CALLER = "AgendaVaillantCallLibretto";
  private static final String PROD_DATA_ACCENSIONE = "prod_dataAccensione";
  /**
   * Set only for a new insertion that arrives with a technician id other than -1. nomeTecnico then
   * holds that technician's name for the banner.
   */
  private boolean plannedForOthers = false;
  private Integer otherTechId = null;
  private String nomeTecnico = "";

  private boolean insertingNew = false;
  private boolean rePlanning = false;
  private boolean copyAndPlanning = false;
  private Date insertingStartDate = null;
  private Date insertingEndDate = null;
  private Date plannedDate = null;
  private Context ctx;
  DecimalFormat df;
  private String mTracingNumber;
  private boolean mClosed;
  private boolean mSynced;
  private boolean mToSend;

  private static final String ABB_DATA_ULTIMO_INTERVENTO = "abb_dataUltimoIntervento";
  private static final String ABB_DATA_ULTIMA_MANUTENZIONE = "abb_dataUltimaManutenzione";
  private static final int[] DYN_EDITABLE_IDS = { R.id_detail.txt_cust_nome, R.id_detail.txt_cust_indirizzo, R.id_detail.txt_cust_numerocivico,
      R.id_detail.txt_cust_localita, R.id_detail.txt_cust_telefono, R.id_detail.txt_cust_telefono1, R.id_detail.txt_cust_comunecap, R.id_detail.txt_cust_email,
      R.id_detail.txt_inst_nome };
  // TextView
  private Attivita.AttivitaTipo newOpType;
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
  private String mCustComuneCapId;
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
  private AttivitaEseguiteWidget mAttivitaEseguiteWidget;
  private TipologieSpinnerAdapter mTipologieSpinnerAdapter;
  private Integer mCustId;
  private Integer mInstId;

  /**
   * Both arrays list nine view ids in matching order, acc_N beside acc_N_ctx. Keep their length
   * and order aligned when adding an entry.
   */
  private static final int[] acc = { R.id_detail.acc_1, R.id_detail.acc_2, R.id_detail.acc_3, R.id_detail.acc_4, R.id_detail.acc_5, R.id_detail.acc_6,
      R.id_detail.acc_7, R.id_detail.acc_8, R.id_detail.acc_9 };
  private static final int[] acc_ctx = { R.id_detail.acc_1_ctx, R.id_detail.acc_2_ctx, R.id_detail.acc_3_ctx, R.id_detail.acc_4_ctx, R.id_detail.acc_5_ctx,
      R.id_detail.acc_6_ctx, R.id_detail.acc_7_ctx, R.id_detail.acc_8_ctx, R.id_detail.acc_9_ctx };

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
   * -1 means no executed activity is selected.
   */
  private int attivitaEseguitaSelezionata = -1;

  // product selection state
  private String buId = null;
  private String marchioId = null;
  private String famigliaId = null;
  private String prodottoId = null;
  private String prodottoCodice = null;
  private String prodottoVersioneTxt = null;
  private String prodottoTiplogiaCodice = null;
  private boolean mSetBuManual = false;
  private boolean mSetMarchioManual = false;
  private boolean mSetFamigliaManual = false;

  // menu options
  List<ListItemWithIcon> options = new ArrayList<>();
  ListItemWithIcon itemEtichetta = new ListItemWithIcon("Etichette", R.drawable.icon_etichette_ricambi_on, 0);
  ListItemWithIcon itemBarcode = new ListItemWithIcon("Barcode", R.drawable.icon_barcode_on, 1);
  ListItemWithIcon itemRottamazione = new ListItemWithIcon("Rottamazione", R.drawable.accoda_on, 2);
  ListItemWithIcon itemCartolina = new ListItemWithIcon("Cartolina di prima accensione", R.drawable.icon_cartolina_on, 3);

  // clears a zero quantity while editing and restores "0" when the field is left empty
  View.OnFocusChangeListener mOnQtyFocus = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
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

  /**
   * The highlight colour is opaque. The "transparent" colour has alpha 0, so its RGB part is never
   * visible.
   */
  private static final int COLOR_EVIDENCE = Color.argb(255, 123, 180, 217);
  private static final int COLOR_TRANSPARENT = Color.argb(0, 255, 255, 255);

  /**
   * The opening mode is read from the intent before any view is bound. bindUI and updateUI run
   * only after the tracing number and the executed activities are confirmed.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.detail);

    ctx = this;

    // The decimal separator is fixed to '.' whatever the device locale is. "#.##" keeps at most
    // two decimals and drops trailing zeros, so 7.0 prints as "7" and 2.50 as "2.5".
    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
    otherSymbols.setDecimalSeparator('.');
    df = new DecimalFormat("#.##");
    df.setDecimalFormatSymbols(otherSymbols);

    Intent callingIntent = getIntent();
    Bundle callingExtras = callingIntent == null ? null : callingIntent.getExtras();
    // The three modes exclude each other. PAR_NEW wins over PAR_COPY_AND_MOVE, which wins over
    // PAR_MOVE, so a later flag is read only when the earlier ones are false.
    insertingNew = callingExtras != null && callingExtras.getBoolean(PAR_NEW);
    if (!insertingNew) {
      copyAndPlanning = callingExtras != null && callingExtras.getBoolean(PAR_COPY_AND_MOVE);
      if (!copyAndPlanning) {
        rePlanning = callingExtras != null && callingExtras.getBoolean(PAR_MOVE);
      }
    }

    // A missing start or end key makes getLong return 0, which gives new Date(0) rather than null,
    // so the null check further down only fires when the intent carries no extras at all.
    insertingStartDate = callingExtras == null ? null : new Date(callingExtras.getLong(PAR_START_DATE));
    insertingEndDate = callingExtras == null ? null : new Date(callingExtras.getLong(PAR_END_DATE));
    // The literal "id" has the same value as PAR_TRACING, so callers should pass the tracing
    // number under that constant.
    mTracingNumber = callingExtras == null ? null : callingExtras.getString("id");

    // Every planning mode needs both dates, and the planned date is taken from the start. A plain
    // view of an existing activity needs neither.
    if (rePlanning || insertingNew || copyAndPlanning) {
      if (insertingStartDate == null || insertingEndDate == null) {
        throw new IllegalArgumentException("azione non corretta in base ai parametri passati");
      }
      // Every planning mode starts from the requested start date. It stays null when an existing
      // activity is only being viewed.
      plannedDate = insertingStartDate;
    }
    mPlanOtherTxt = (TextView) findViewById(R.id_detail.plan_for_others_txt);
    if (insertingNew) {
      // -1 is the default for an absent PAR_OTHER_TECH_ID and means the activity is planned for
      // the current technician. insertingNew can only be true when extras exist, so the null
      // branch here never yields null.
      otherTechId = callingExtras == null ? null : callingExtras.getInt(PAR_OTHER_TECH_ID, -1);
      if (otherTechId != null && otherTechId != -1) {
        nomeTecnico = callingExtras == null ? null : callingExtras.getString(PAR_OTHER_TECH_NAME, "");
        plannedForOthers = true;
        mPlanOtherTxt.setText("Stai pianificando per il tecnico : " + nomeTecnico);
      }
      String s = callingExtras == null ? null : callingExtras.getString("TypeConst");
      if (s != null) {
        // valueOf throws IllegalArgumentException for a name that matches no AttivitaTipo
        // constant. Without the "TypeConst" extra, newOpType stays null.
        newOpType = Attivita.AttivitaTipo.valueOf(s);
      }

    } else {
      // The "planning for technician" banner only makes sense while inserting, so it is hidden in
      // every other mode.
      mPlanOtherTxt.setVisibility(View.GONE);
    }

    // An existing activity cannot be shown without its tracing number. A new one may start without
    // it, and then no executed activities are loaded.
    if (null == mTracingNumber && !insertingNew) {
      Toast.makeText(this, "Invalid tracingNumber", Toast.LENGTH_SHORT).show();
      finish();
    } else {
      mAttivitaEseguiteWidget = (AttivitaEseguiteWidget) findViewById(R.id.attivita_eseguite_list);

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

      // Only the labels and barcode entries go into the menu list here. The other ListItemWithIcon
      // fields are built but not added at this point.
      options.add(itemEtichetta);
      options.add(itemBarcode);

      bindUI();

      updateUI();
    }

  }
}
