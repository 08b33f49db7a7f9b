package com.ixrebex.vaillantagenda.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.ixrebex.vaillantagenda.C;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.ComuniCapAdapter;
import com.ixrebex.vaillantagenda.adapters.PreventivoAdapter;
import com.ixrebex.vaillantagenda.adapters.ProdottoCursorAdapter;
import com.ixrebex.vaillantagenda.interfaces.ProgressDialogHandler;
import com.ixrebex.vaillantagenda.models.DatiTecnico;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.Prodotto;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.widget.NestedListView;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class Detail extends Activity implements EditAttivitaInterface, ResponseInterface,
        ProgressDialogHandler {
	
	private static final String TAG = AppUtils.tag(Detail.class);

    // reference all UI elements and needed widgets
    private TextView mAttTracingNumberTxt;
    private ImageView mIconStatus;
    private ImageView mIconType;
    private ImageView mBtnSearchCustomer;
    private ImageView mBtnSearchInstallatore;
    private ImageView mBtnSearchDelInstallatore;
    private CheckBox mAttRichiamoEffettuatoChk;
    private EditText mAttDifettoLamentatoTxt;
    private EditText mAttNoteAggiuntiveTxt;
    private EditText mAttNoteAperturaTxt;
    private TextView mCustCodiceText;
    private EditText mCustRagioneSocTxt;
    private EditText mCustIndirizzoTxt;
    private EditText mCustCivicoTxt;
    private EditText mCustLocalitaTxt;
    private EditText mCustTelefonoTxt;
    private EditText mCustCellulareTxt;
    private EditText mCustEmailTxt;
    private EditText mCustNoteTxt;
    private AutoCompleteTextView mCustComuneCapAutoTxt;
    private EditText mInstRagioneSocTxt;
    private EditText mInstIndirizzoTxt;
    private EditText mInstCivicoTxt;
    private EditText mInstTelefonoTxt;
    private EditText mInstCellulareTxt;
    private EditText mInstEmailTxt;
    private AutoCompleteTextView mInstComuneCapAutoTxt;
    private EditText mProdMatricolaTxt;
    private ImageView mProMatricolaHistoryImg;
    private TextView mProdDataFineGaranziaTxt;
    private TextView mProdCombustibileTxt;
    private TextView mProdAcquaSanitariaTxt;
    private TextView mProdPtnFocolareTxt;
    private TextView mProdPtnUtileTxt;
    private CheckBox mProdFuoriNormaTxt;
    private TextView mProdTiraggioTxt;
    private Spinner mProdVersioneTxt;
    private Spinner mProdTipologiaTxt;
    private TextView mProdRiscaldamentoTxt;
    private TextView mProdDataAcquistoTextView;
    private TextView mProdDataAccensioneTextView;
    private TextView mProdDataPrimaInstallTextView;
    private Spinner mBuSpinner;
    private Spinner mMarchioSpinner;
    private Spinner mFamigliaSpinner;
    private AutoCompleteTextView mProdottoAutoTxt;
    private TextView mAbbProssimoRichiamoTxt;
    private TextView mAbbScadenzaTxt;
    private TextView mAbbTipoTxt;
    private TextView mStoUltimaAnalisiFumiTxt;
    private TextView mStoUltimaManutenzioneTxt;
    private TextView mStoUltimoInterventoTxt;
    private TextView mAddAttivitaNonCodBtn;
    private NestedListView mAttivitaNonCodListView;
    private TextView mPrevAddBtn;
    private NestedListView mPrevListView;
    private ProdottoCursorAdapter mProdottoCursorAdapter;
    private PreventivoAdapter mPrevAdapter;
    private Context ctx;
    private ImageView mReloadMatricolaBtn;
    private List<Preventivo> mPrevList;
    private String mTracingNumber;
    private Integer mInstId;
    private String mCustComuneCapId;
    private String mInstComuneCapId;
    private boolean insertingNew = false;
    private String buId = null;
    private String marchioId = null;
    private String famigliaId = null;
    private String prodottoId = null;
    
    private void bindUI() {

        mIconStatus = (ImageView) findViewById(R.id.iconStatus);
        mIconType = (ImageView) findViewById(R.id.iconType);

        mBtnSearchCustomer = (ImageView) findViewById(R.id.imgBtn_search_customer);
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
                Intent i=new Intent(Detail.this, SearchActivity.class);
                i.putExtra("searchActivity", 2);
                startActivityForResult(i, 34);
            }
        });
		
        // search for installer
        mBtnSearchInstallatore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(Detail.this, SearchActivity.class);
                i.putExtra("searchActivity", 1);
                startActivityForResult(i, 34);
            }
        });
        // delete installer selection
        mBtnSearchDelInstallatore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDataInstaller();
            }
        });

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
                    // release cursor
                    c.close();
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
                    // release cursor
                    c.close();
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
                if(text.trim().length() == 0) {
                    mInstId = null;
                }
            }
        });
    }
    
    private void checkMatricolaModello() {
        if(prodottoId == null) {
            String txtmodello = getValidMatricola();
            if(checkProdottoReallyExist(txtmodello)) {
                updateProdottoHierarchy(txtmodello);
            }
        }
    }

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

    private void updateProdottoHierarchy(String txtmodello) {
        if(txtmodello != null) {
            // try auto compiling with modello string
            mProdottoAutoTxt.setText(txtmodello);
            mProdottoAutoTxt.showDropDown();
        }
    }
	
	private boolean abilitatoOrdini;
    private void checkAbilitatoOrdini(Context ctx) {
        abilitatoOrdini = DatiTecnico.isAbilitatoOrdini(ctx);
    }
	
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
}
