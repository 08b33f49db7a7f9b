package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.BusinessUnitSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.FamigliaSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.MarchioSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.ProdottoCursorAdapter;
import com.ixrebex.vaillantagenda.adapters.TipologieSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.VersioniSpinnerAdapter;
import com.ixrebex.vaillantagenda.interfaces.ProgressDialogHandler;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.BusinessUnit;
import com.ixrebex.vaillantagenda.models.Famiglia;
import com.ixrebex.vaillantagenda.models.Marchio;
import com.ixrebex.vaillantagenda.models.Prodotto;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.widget.AttivitaEseguiteWidget;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Detail screen for one Attivita. It shows coupon, customer, installer, product and history data,
 * with a BU, brand, family and product hierarchy that the user can edit.
 */
public class Detail extends Activity implements EditAttivitaInterface,
        ResponseInterface, ProgressDialogHandler {

    private Context ctx;
    /**
     * ******	Id TextViews *******
     */
    /*COUPON*/
    private TextView mAttTracingNumberTxt;

    private EditText mAttDifettoLamentatoTxt;

    private TextView mAbbTipoTxt;

    private TextView mAbbScadenzaTxt;

    private TextView mAbbProssimoRichiamoTxt;

    private EditText mAttNoteAperturaTxt;

    private EditText mAttNoteAggiuntiveTxt;

    private AttivitaEseguiteWidget mAttivitaEseguiteWidget;

    /*CLIENTE*/

    private TextView mCustCodiceText;

    private EditText mCustRagioneSocTxt;

    private EditText mCustIndirizzoTxt;

    private EditText mCustCivicoTxt;

    private EditText mCustLocalitaTxt;

    private EditText mCustTelefonoTxt;

    private EditText mCustCellulareTxt;

    private EditText mCustNoteTxt;

    private EditText mCustEmailTxt;

    /*INSTALLATORE*/

    private EditText mInstRagioneSocTxt;

    private EditText mInstIndirizzoTxt;

    private EditText mInstCivicoTxt;

    private EditText mInstTelefonoTxt;

    private EditText mInstCellulareTxt;

    private EditText mInstEmailTxt;

    /*	******** PRODOTTO ********	*/
    private Spinner mProdTipologiaTxt;

    private Spinner mProdVersioneTxt;

    private Spinner mBuSpinner;

    private Spinner mMarchioSpinner;

    private Spinner mFamigliaSpinner;

    private AutoCompleteTextView mProdottoAutoTxt;

    private TextView mProdDataFineGaranziaTxt;

    private TextView mProdCombustibileTxt;

    private TextView mProdAcquaSanitariaTxt;

    private TextView mProdPtnFocolareTxt;

    private TextView mProdDataAcquistoTextView;

    private TextView mProdDataPrimaInstallTextView;

    private TextView mProdDataAccensioneTextView;

    private TextView mProdPtnUtileTxt;

    private EditText mProdMatricolaTxt;

    private CheckBox mProdFuoriNormaTxt;

    private TextView mProdTiraggioTxt;

    private TextView mProdRiscaldamentoTxt;

    private TextView mStoUltimaManutenzioneTxt;

    private TextView mStoUltimoInterventoTxt;

    private TextView mStoUltimaAnalisiFumiTxt;


    /**
     * ****** OTHER ********
     */

	/*	Dati Custom	*/

    private String mCustCodiceFiscale;
    private String mCustInQualitaDi;
    private String mCustInterno;
    private String mCustPiano;
    private String mCustScala;
    private String mCustZona;
    private String mCustPalazzo;
    private String mCustZonaColore;
    private String mCustPiva;


    private BusinessUnitSpinnerAdapter mBusinessUnitSpinnerAdapter;
    private MarchioSpinnerAdapter mMarchioSpinnerAdapter;
    private FamigliaSpinnerAdapter mFamigliaSpinnerAdapter;
    private ProdottoCursorAdapter mProdottoCursorAdapter;
    private TipologieSpinnerAdapter mTipologieSpinnerAdapter;
    private VersioniSpinnerAdapter mVersioniSpinnerAdapter;

    /*	definisco gli attributi correnti per la gerarchia	*/
    private String buId = null;
    private String marchioId = null;
    private String famigliaId = null;
    private String prodottoId = null;
    private String prodottoCodice = null;
    private String prodottoVersioneTxt = null;
    private String prodottoTiplogiaCodice = null;

    /**
     * One-shot flags. They are set only when picking a product fills the hierarchy. The next
     * onItemSelected of that spinner then only refreshes its label instead of clearing famiglia or
     * product. The listener resets each flag to false after handling.
     */
    private boolean mSetBuManual = false;
    private boolean mSetMarchioManual = false;
    private boolean mSetFamigliaManual = false;

    private String mTracingNumber;

    /**
     * Fills the read-only and editable fields from att. Nullable dates and numbers become null
     * text, leaving the field empty.
     */
    private void populateStaticLabels(Attivita att) {
        SimpleDateFormat sdfDMY = DateUtils.getSdf(DateUtils.Format.DMY);

        //gestisco il tracing number
        mAttTracingNumberTxt.setText(mTracingNumber);

        //Coupon
        mAttDifettoLamentatoTxt.setText(att.Attivita_DifettoLamentato);

        //Abbonamento
        mAbbTipoTxt.setText(att.Attivita_TipoAbbonamentoCorrente);
        // Dates use the DMY pattern from DateUtils. A null date shows nothing.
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
        mProdAcquaSanitariaTxt.setText(boolToString(att.Prodotto_AcquaSanitaria));
        // Float.toString gives values such as 24.0f as "24.0".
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

        mProdMatricolaTxt.setText(att.Prodotto_Matricola);
        // A null FuoriNorma leaves the checkbox in its current state rather than unchecking it.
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
            this.marchioId = att.Prodotto_Marchio;
            // famigliaId holds the family's db _id, not the code from the activity. It stays null
            // when no match is found.
            Famiglia fa = Famiglia.getFamigliaFromBuMarchioCodFamiglia(ctx, marchioId, buId, att.Prodotto_Famiglia);
            if (fa != null) {
                this.famigliaId = fa._id;
            }
            //prodotto
            if (att.Prodotto_Modello != null && att.Prodotto_Modello.length() > 0) {
                // The product lookup takes the family code, not famigliaId, and runs only when a
                // model is set.
                Prodotto prod = Prodotto.getProdottoFromCodProdottoMarchioFamiglia(ctx, att.Prodotto_Modello, att.Prodotto_Famiglia, att.Prodotto_Marchio);
                if (prod != null) {
                    this.prodottoId = prod._id;         //valore campo _id db
                    this.prodottoCodice = prod.codProdotto;     //codice per le query
                }
            }
        }

        //popolo lo spinner BuSpinner
        List<BusinessUnit> buList = BusinessUnit.getBuForSpinner(ctx);
        mBusinessUnitSpinnerAdapter = new BusinessUnitSpinnerAdapter(ctx, R.layout.spinner_row, buList, mBuSpinner);

        //popolo lo spinner MarchioSpinner
        List<Marchio> marchiList = Marchio.getMarchiForSpinner(ctx);
        mMarchioSpinnerAdapter = new MarchioSpinnerAdapter(ctx, R.layout.spinner_row, marchiList, mMarchioSpinner);

        //popolo lo spinner FamigliaSpinner
        List<Famiglia> famiList;
        // Families are listed only when both brand and BU are known. Otherwise a dummy list is
        // shown and the spinner is made unclickable.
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
        // The suggestion query starts filtered by the brand and family resolved above. Either may
        // be null.
        mProdottoCursorAdapter = new ProdottoCursorAdapter(ctx, R.layout.detail_autocomplete_comunicap,
                null,
                new String[]{"description"},
                mapTo,
                0, marchioId, famigliaId);

        mBuSpinner.setAdapter(mBusinessUnitSpinnerAdapter);
        mMarchioSpinner.setAdapter(mMarchioSpinnerAdapter);
        mFamigliaSpinner.setAdapter(mFamigliaSpinnerAdapter);
        mProdottoAutoTxt.setAdapter(mProdottoCursorAdapter);
        // Suggestions start after two typed characters.
        mProdottoAutoTxt.setThreshold(2);
        //setto gli helper text
        updateGerarchiaFields();

        //mBuSpinner
        mBuSpinner.post(new Runnable() {
            @Override
            public void run() {
                mBuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        buId = ((BusinessUnit) mBusinessUnitSpinnerAdapter.getItem(position))._id;
                        if (buId == "-1") {
                            buId = null;
                        }
                        // A user change of BU leaves the current family invalid, so it is cleared
                        // and all hierarchy texts are rebuilt. After a product pick only the BU
                        // label is refreshed.
                        if (!mSetBuManual) {
                            famigliaId = null;
                            updateGerarchiaFields();
                        } else {
                            updateBuText();
                        }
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
                        marchioId = ((Marchio) mMarchioSpinnerAdapter.getItem(position))._id;
                        if (marchioId == "-1") {
                            marchioId = null;
                        }
                        // Same rule as the BU spinner: a user change clears the family, a
                        // programmatic one only updates the brand label.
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
                        famigliaId = mFamigliaSpinnerAdapter.getItem(position)._id;
                        //aggiorno il filtro query nel cursor adapter
                        mProdottoCursorAdapter.updateFilterMarchioAndFamglia(marchioId, famigliaId);
                        // A family chosen by the user invalidates the current product, so product
                        // id and code are dropped and the product text is refreshed.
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
                        // Position 0 maps to null. Only later entries set a version.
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
                        // Position 0 maps to null. Only later entries set a type code.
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


        mProdottoAutoTxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int i, long l) {
                Object o = mProdottoAutoTxt.getAdapter().getItem(i);
                if (o instanceof Cursor) {
                    Cursor c = (Cursor) o;
                    try {
                        String desc = c.getString(c.getColumnIndex("description"));

                        prodottoId = c.getString(c.getColumnIndex("_id"));
                        prodottoCodice = c.getString(c.getColumnIndex("codProdotto"));

                        // setText fires afterTextChanged below, which clears prodottoId again if
                        // validateProdottoDesc returns 0 for this text.
                        mProdottoAutoTxt.setText(desc);
                        // The hierarchy is taken from the product row only when BU, brand and
                        // family are all unset. Otherwise the user's choices stay and only the
                        // product changes.
                        if (marchioId == null && buId == null && famigliaId == null) {
                            marchioId = c.getString(c.getColumnIndex("codMarchio"));
                            buId = c.getString(c.getColumnIndex("codBusinessUnit"));
                            String codFamiglia = c.getString(c.getColumnIndex("codFamiglia"));
                            famigliaId = Famiglia.getFamigliaFromBuMarchioCodFamiglia(ctx, marchioId, buId, codFamiglia)._id;
                            //aggiorno i testi di bu,marchio e famiglia
                            mSetBuManual = true;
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
                        prodottoTiplogiaCodice = null;
                        //carico le informazioni inerenti le versioni
                        loadVersioniProdotto();
                        loadTipologieProdotto();

                    } finally {
                        c.close();
                    }
                }
            }
        });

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
                    // Only a result of 0 clears the selection. Any other value keeps the current
                    // product ids.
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


        // Initial load of types and versions for the product restored above, or the empty lists
        // when there is none.
        loadTipologieProdotto();
        loadVersioniProdotto();
    }


    /*	imposta i valori della gerarchia a partire dagli id impostati attualmente	*/
    private void updateGerarchiaFields() {
        updateBuText();
        updateMarchioText();
        updateFamigliaAndProdottoText();
    }

    /**
     * setClickable only blocks taps. The adapter and selection can still be changed from code.
     */
    public void disableFamigliaSpinner() {
        mFamigliaSpinner.setClickable(false);
    }

    public void enableFamigliaSpinner() {
        mFamigliaSpinner.setClickable(true);
    }


    /**
     * A non-null prodottoId loads its description and passes the id to the widget. Otherwise the
     * widget is reset.
     */
    private void updateProdottoAutoTxt() {
        if (prodottoId != null) {
            Prodotto prodotto = Prodotto.getProdottoFromId(ctx, prodottoId);
            mProdottoAutoTxt.setText(prodotto.description);
            //assegna id prodotto all'attivita eseguite
            mAttivitaEseguiteWidget.setIdProdotto(prodottoId);
        } else {
            // Empty text also triggers the afterTextChanged empty branch, which clears product,
            // version and type.
            mProdottoAutoTxt.setText("");
            mAttivitaEseguiteWidget.resetProdotto();
        }
    }
}
