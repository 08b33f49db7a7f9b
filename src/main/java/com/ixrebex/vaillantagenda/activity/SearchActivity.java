/*
 * Lets the user search either customers or installers on the back end and hands the chosen record
 * back to the calling activity. onCreate reads the search type from the starting intent and
 * finishes at once if it is missing or unmapped; initUI then shows only the matching form and
 * result list and adds a "load more" footer to that list. The search button and the footer both go
 * through searchForData, which starts a RestTask with a query built from the form, and the two
 * update methods declared by SearchUsersInterface receive the response and then replace or extend
 * the shown list. The fields page, appendResults and resultEnded are shared between these steps to
 * drive paging. Confirming a row in a dialog puts the record, as a JSON string, into a RESULT_OK
 * intent and finishes the activity.
 */
package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrebex.vaillantagenda.Alert;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.ComuniCapAdapter;
import com.ixrebex.vaillantagenda.adapters.SearchCustomerListAdapter;
import com.ixrebex.vaillantagenda.adapters.SearchInstallatoreListAdapter;
import com.ixrebex.vaillantagenda.models.interfaces.SearchUsersInterface;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.restws.RestTask;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity che visualizza la ricerca di installatori e clienti
 * 
 */
public class SearchActivity extends Activity implements SearchUsersInterface {

    // codici di ritorno alla activity principale
    public static final String SEARCH_ACTIVITY_INTENT_TYPE = "searchActivity";
    /**
     * Extra key under which the chosen record is returned to the caller as a JSON string built
     * with Jackson.
     */
    public static final String SEARCH_ACTIVITY_INTENT_RESULT = "resultSearchActivity";
    public static final String SEARCH_ACTIVITY_INTENT_PROD_DATA = "importCustomerAndAttivitaData";
    /**
     * Extra key for the index of the product row tapped under a customer; it is only set when a
     * child row, not a group row, is confirmed.
     */
    public static final String SEARCH_ACTIVITY_INTENT_PROD_POSITIION = "searchActivityChildPosition";
    public static final int SEARCH_ACTIVITY_RESULT = 34;
    /**
     * Default for getIntExtra when the caller passed no type; onCreate treats it as a fatal input
     * and finishes.
     */
    public static final int SEARCH_TYPE_ERROR = -1;
    /**
     * Accepted values of the type extra; the same constants are written back into the result
     * intent so the caller knows which kind of record the JSON holds.
     */
    public static final int SEARCH_TYPE_INSTALLATORE = 1;
    public static final int SEARCH_TYPE_CLIENTE = 2;
    private static final String TAG = SearchActivity.class.getCanonicalName();
    /**
     * Expected length of a full server page; checkResultsFinished treats any page size that is not
     * a multiple of it as the last page.
     */
    public static final int PAGE_SIZE = 25;
    /**
     * Maps the int type from the intent to the enum; a value with no entry makes get return null,
     * which onCreate checks.
     */
    private static final SparseArray<SearchType> searchMapType = new SparseArray<SearchType>();
    static {
        searchMapType.append(SEARCH_TYPE_INSTALLATORE, SearchType.INSTALLATORE);
        searchMapType.append(SEARCH_TYPE_CLIENTE, SearchType.CLIENTE);
    }
    /**
     * Set once in onCreate and never changed, so it decides the visible form, the visible list and
     * which REST task runs.
     */
    SearchType searchType;
    /**
     * Id of the comune picked from either autocomplete field, read from the suggestion cursor's
     * _id column. Both fields write to this one field, which is workable because only one of them
     * is visible for a given search type.
     */
    String idComune = null;
    /**
     * Holds the last page loaded; the search button resets it to 1 and it advances when an
     * appended page arrives.
     */
    int page = 1;
    /**
     * Written by searchForData just before a task starts and read when its response arrives: true
     * adds the new page to the shown list, false replaces the list.
     */
    boolean appendResults;
    /**
     * Becomes true on an empty page or a short page and then blocks further footer loads; the
     * search button resets it to false.
     */
    boolean resultEnded;
    /**
     * Backing list of the installer adapter; a new search replaces the object and a further page
     * is added to it.
     */
    List<SearchDataInstallatoreResult> instToShow;
    List<SearchDataCustomerWithProd> custToShow;
    /**
     * Both adapters stay null until the first successful response and are set back to null on each
     * new search, so the update methods build a fresh adapter around the new list.
     */
    SearchCustomerListAdapter custListAdapter;
    SearchInstallatoreListAdapter instListAdapter;
    // controlli UI
    EditText mClienteCodice;
    EditText mClienteCodiceFiscale;
    EditText mClienteEmail;
    EditText mClienteIndirizzo;
    EditText mClienteRagioneSociale;
    EditText mClienteTelefono;
    EditText mNumeroImpianto;
    EditText mInstRagioneSociale;
    EditText mInstTelefono;
    EditText mInstEmail;
    AutoCompleteTextView mCustomerComune;
    AutoCompleteTextView mProdottoMatricola;
    AutoCompleteTextView mProdottoModello;
    AutoCompleteTextView mInstComune;
    Button mSearchBtn;
    TextView mDetailLabelText;
    ListView mResultInstView;
    ExpandableListView mResultCustView;
    ProgressBar mProgress;
    TextView mResultNumberText;
    TextView mInfoText;
    LinearLayout mCustomerLayout;
    LinearLayout mInstLayout;
    // util UI
    Context mContex;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mContex = this;

        // Both lists are created before the type is checked, so the append and clear paths in the
        // update methods never see a null list.
        custToShow = new ArrayList<SearchUsersInterface.SearchDataCustomerWithProd>();
        instToShow = new ArrayList<SearchUsersInterface.SearchDataInstallatoreResult>();
        // A missing extra yields SEARCH_TYPE_ERROR. A value of 2 maps to CLIENTE, while an
        // unmapped value such as 3 makes get return null. In both failing cases the code logs and
        // finishes before initUI, which needs a non-null searchType.
        int searchTypeInt = getIntent().getIntExtra(SEARCH_ACTIVITY_INTENT_TYPE,
                SEARCH_TYPE_ERROR);
        if (searchTypeInt != SEARCH_TYPE_ERROR) {
            searchType = searchMapType.get(searchTypeInt);
            if (searchType == null) {
                Log.e(TAG, "intero non mappato nella variabile searchMapType");
                finish();
                return;
            }
        } else {
            Log.e(TAG, "necessario parametro valido da passare con l'intent per il tipo di ricerca");
            finish();
            return;
        }
        initUI();
    }

    /** instanzia le variabli dei controlli */
    private void initUI() {
        mCustomerLayout = (LinearLayout) findViewById(R.id.activity_search_customer_layout);
        mInstLayout = (LinearLayout) findViewById(R.id.activity_search_installatore_layout);
        mInstComune = (AutoCompleteTextView) findViewById(R.id.activity_search_installatore_comune_txt);
        mInstRagioneSociale = (EditText) findViewById(R.id.activity_search_installatore_ragione_sociale_txt);
        mInstTelefono = (EditText) findViewById(R.id.activity_search_installatore_telefono_txt);
        mInstEmail = (EditText) findViewById(R.id.activity_search_installatore_email_txt);
        mProdottoMatricola = (AutoCompleteTextView) findViewById(R.id.activity_search_customer_matricola_prodotto_txt);
        mProdottoModello = (AutoCompleteTextView) findViewById(R.id.activity_search_customer_modello_prodotto_txt);
        mCustomerComune = (AutoCompleteTextView) findViewById(R.id.activity_search_customer_comune_txt);
        mNumeroImpianto = (EditText) findViewById(R.id.activity_search_customer_numero_impianto_txt);
        mClienteCodiceFiscale = (EditText) findViewById(R.id.activity_search_customer_codice_fiscale_txt);
        mClienteEmail = (EditText) findViewById(R.id.activity_search_customer_email_txt);
        mClienteCodice = (EditText) findViewById(R.id.activity_search_customer_codice_cliente_txt);
        mClienteRagioneSociale = (EditText) findViewById(R.id.activity_search_customer_ragione_sociale_txt);
        mClienteTelefono = (EditText) findViewById(R.id.activity_search_customer_telefono_txt);
        mClienteIndirizzo = (EditText) findViewById(R.id.activity_search_customer_indirizzo_txt);
        mSearchBtn = (Button) findViewById(R.id.activity_search_start_btn);
        mResultInstView = (ListView) findViewById(R.id.activity_search_inst_result);
        mResultCustView = (ExpandableListView) findViewById(R.id.activity_search_cust_result);
        mProgress = (ProgressBar) findViewById(R.id.activity_search_load_bar);
        mInfoText = (TextView) findViewById(R.id.activity_search_info_txt);
        mResultNumberText = (TextView) findViewById(R.id.activity_search_result_number_txt);
        mDetailLabelText = (TextView) findViewById(R.id.activity_search_detail_lbl);
        // The footer is added only to the visible list, and before any adapter is set. Because of
        // that the plain ListView wraps its adapter in a HeaderViewListAdapter, which
        // updateUiWithInstallatoreResult has to unwrap.
        switch (searchType) {
            case CLIENTE:
                mCustomerLayout.setVisibility(View.VISIBLE);
                mInstLayout.setVisibility(View.GONE);
                mResultInstView.setVisibility(View.GONE);
                mResultCustView.setVisibility(View.VISIBLE);
                mResultCustView.addFooterView(createFooterView());
                mDetailLabelText.setText(getResources().getString(
                        R.string.activity_search_label_ricerca_cliente));
                break;
            case INSTALLATORE:
                mCustomerLayout.setVisibility(View.GONE);
                mInstLayout.setVisibility(View.VISIBLE);
                mResultInstView.setVisibility(View.VISIBLE);
                mResultCustView.setVisibility(View.GONE);
                mResultInstView.addFooterView(createFooterView());
                mDetailLabelText.setText(getResources().getString(
                        R.string.activity_search_label_ricerca_installatore));
                break;
        }
        bindListenerAndAdapters();
    }

    /**
     * imposta I listener su tasti e controlli
     */
    private void bindListenerAndAdapters() {
        mSearchBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The keyboard is hidden before validation so that an alert is not partly covered.
                // A failed check leaves the current results and paging state unchanged.
                hideKeyboard();
                if (!validInputs()) {
                    return;
                }
                // A new search always starts again from page 1 in replace mode and re-enables the
                // footer.
                resultEnded = false;
                page = 1;
                searchForData(1, false);
            }
        });
        mResultInstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
                // The footer counts as a list position after the last item, so a position at or
                // past the list size is the footer row and is ignored here.
                if (position >= instToShow.size()) {
                    return;
                }
                new AlertDialog.Builder(mContex)
                        .setMessage("Vuoi prendere questi dati e portarli nel nuovo intervento?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Si", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // If serialization fails, the stack trace is printed and the
                                // activity stays open with no result set.
                                try {
                                    Intent data = new Intent();
                                    String jsonResultObj = null;
                                    // The JSON text and the type extra are what the caller reads
                                    // back; the type tells it which class to deserialize into.
                                    switch (searchType) {
                                        case CLIENTE:
                                            jsonResultObj = new ObjectMapper()
                                                    .writeValueAsString(custToShow.get(position));
                                            data.putExtra(SEARCH_ACTIVITY_INTENT_TYPE,
                                                    SearchActivity.SEARCH_TYPE_CLIENTE);
                                            break;
                                        case INSTALLATORE:
                                            jsonResultObj = new ObjectMapper()
                                                    .writeValueAsString(instToShow.get(position));
                                            data.putExtra(SEARCH_ACTIVITY_INTENT_TYPE,
                                                    SearchActivity.SEARCH_TYPE_INSTALLATORE);
                                            break;
                                    }
                                    System.out.println(jsonResultObj);
                                    data.putExtra(SearchActivity.SEARCH_ACTIVITY_INTENT_RESULT,
                                            jsonResultObj);
                                    setResult(RESULT_OK, data);
                                    finish();
                                } catch (JsonProcessingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create().show();
            }
        });
        // Offers the whole customer, with no product index, as the result.
        mResultCustView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v,
                    final int groupPosition, long id) {
                new AlertDialog.Builder(mContex)
                        .setMessage("Vuoi prendere questi dati e portarli nel nuovo intervento?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Si", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    Intent data = new Intent();
                                    // groupPosition indexes custToShow directly, because the
                                    // customer adapter is built over that same list.
                                    SearchDataCustomerWithProd sdcwp = custToShow
                                            .get(groupPosition);
                                    String jsonResultObj = new ObjectMapper()
                                            .writeValueAsString(sdcwp);

                                    System.out.println(jsonResultObj);
                                    data.putExtra(SEARCH_ACTIVITY_INTENT_TYPE,
                                            SearchActivity.SEARCH_TYPE_CLIENTE);
                                    data.putExtra(SearchActivity.SEARCH_ACTIVITY_INTENT_RESULT,
                                            jsonResultObj);
                                    setResult(RESULT_OK, data);
                                    finish();
                                } catch (JsonProcessingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create().show();
                // Returning false leaves the event unconsumed, so the list still does its default
                // expand or collapse of the group while the dialog is shown.
                return false;
            }
        });
        // Returns the same customer JSON as a group click, plus the child index, which identifies
        // the tapped product row inside that customer's data.
        mResultCustView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition,
                    final int childPosition, long id) {
                new AlertDialog.Builder(mContex)
                        .setMessage(
                                "Vuoi prendere i dati del cliente e del prodotto e portarli nel nuovo intervento?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Si", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    Intent data = new Intent();
                                    SearchDataCustomerWithProd sdcwp = custToShow
                                            .get(groupPosition);
                                    String jsonResultObj = new ObjectMapper()
                                            .writeValueAsString(sdcwp);
                                    System.out.println(jsonResultObj);
                                    // The child index is relative to its group, so 0 means the
                                    // first product of the chosen customer.
                                    data.putExtra(SEARCH_ACTIVITY_INTENT_PROD_POSITIION,
                                            childPosition);
                                    data.putExtra(SEARCH_ACTIVITY_INTENT_TYPE,
                                            SearchActivity.SEARCH_TYPE_CLIENTE);
                                    data.putExtra(SearchActivity.SEARCH_ACTIVITY_INTENT_RESULT,
                                            jsonResultObj);
                                    setResult(RESULT_OK, data);
                                    finish();
                                } catch (JsonProcessingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create().show();
                // Returning false lets the list keep its default child-click handling behind the
                // dialog.
                return false;
            }
        });
        // The adapter starts with no cursor; each suggestion row binds the description column into
        // R.id.description.
        mInstComune.setAdapter(new ComuniCapAdapter(this, R.layout.detail_autocomplete_comunicap,
                null, new String[] {
                    "description"
                }, new int[] {
                    R.id.description
                }, 0));
        mInstComune.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> av, View view, int i, long l) {
                // For a cursor-backed adapter, getItem returns the cursor moved to the tapped row,
                // so the _id read here belongs to the chosen suggestion.
                Object o = mInstComune.getAdapter().getItem(i);
                if (o instanceof Cursor) {
                    Cursor c = (Cursor) o;
                    idComune = c.getString(c.getColumnIndex("_id"));
                }
            }
        });
        mInstComune.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every edit, typed or set from code, clears the chosen id. A comune typed by hand
            // without picking a suggestion is therefore sent as an empty id.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                idComune = null;
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Same setup as the installer comune field, and it writes the same shared idComune.
        mCustomerComune.setAdapter(new ComuniCapAdapter(this, R.layout.detail_autocomplete_comunicap,
                null, new String[] {
                    "description"
                }, new int[] {
                    R.id.description
                }, 0));
        mCustomerComune.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> av, View view, int i, long l) {
                Object o = mCustomerComune.getAdapter().getItem(i);
                if (o instanceof Cursor) {
                    Cursor c = (Cursor) o;
                    idComune = c.getString(c.getColumnIndex("_id"));
                }
            }
        });
        // Clears the shared id on any edit of the customer comune field, so only a picked
        // suggestion yields an id.
        mCustomerComune.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                idComune = null;
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * prende in valori inserti in SearchDataCustomerQuery
     * 
     * @param page
     *            pagina da richiedere al server
     * @return oggetto popolato coi dati
     */
    private SearchDataCustomerQuery sdcqObjectFromInput(int page) {
        // Copies each customer field as its raw text, with no trimming; an untouched field is sent
        // as an empty string.
        SearchDataCustomerQuery sdcq = new SearchDataCustomerQuery();
        sdcq.codiceCliente = mClienteCodice.getText().toString();
        sdcq.codiceFiscale = mClienteCodiceFiscale.getText().toString();
        sdcq.email = mClienteEmail.getText().toString();
        sdcq.indirizzo = mClienteIndirizzo.getText().toString();
        sdcq.ragioneSociale = mClienteRagioneSociale.getText().toString();
        sdcq.telefono = mClienteTelefono.getText().toString();
        sdcq.numeroImpianto = mNumeroImpianto.getText().toString();
        sdcq.matricolaProdotto = mProdottoMatricola.getText().toString();
        sdcq.modelloProdotto = mProdottoModello.getText().toString();
        sdcq.paging = page;
        // With no picked suggestion the id is sent as empty, and the visible text is also cleared
        // so the form does not show a comune that was not used as a filter.
        if (idComune != null) {
            sdcq.idComune = idComune;
        } else {
            sdcq.idComune = "";
            mCustomerComune.setText("");
        }
        return sdcq;
    }

    /**
     * prende in valori inserti in SearchDataInstallatoreQuery
     * 
     * @param page
     *            pagina da richiedere al server
     * @return oggetto popolato coi dati
     */
    private SearchDataInstallatoreQuery sdiqObjectFromInput(int page) {
        // The installer query carries the company name, the comune id and the page number.
        SearchDataInstallatoreQuery sdiq = new SearchDataInstallatoreQuery();
        sdiq.ragioneSociale = mInstRagioneSociale.getText().toString();
        sdiq.paging = page;
        // Same comune rule as the customer query: no picked suggestion means an empty id and a
        // cleared field.
        if (idComune != null) {
            sdiq.idComune = idComune;
        } else {
            sdiq.idComune = "";
            mInstComune.setText("");
        }
        return sdiq;
    }

    /** controlla che i dati in input siano validi */
    private boolean validInputs() {
        boolean isValid = true;
        String codiceFiscale = mClienteCodiceFiscale.getText().toString();
        // An empty codice fiscale passes. Otherwise its trimmed length must be at least 16, so
        // "ABC" is rejected and a 16-character value is accepted. Longer values also pass, because
        // only a lower bound is checked.
        if (!codiceFiscale.isEmpty() && codiceFiscale.trim().length() < 16 ) {
            Alert.show(mContex, "Codice fiscale non valido");
            isValid = false;
        }
        return isValid;
    }

    /** nasconde la tatsiera */
    private void hideKeyboard() {
        // getCurrentFocus returns null when no view has focus, and then there is no keyboard to
        // hide.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /** {@inheritDoc} */
    public void updateUiWithInstallatoreResult(RESTResponse respObj) {
        // The progress bar is hidden first so it goes away on the error, parse-failure and success
        // paths alike.
        mProgress.setVisibility(View.GONE);
        // On a failed call, an existing list is emptied and refreshed, while page and resultEnded
        // keep their values.
        if (!respObj.isOk()) {
            showErrorMessage(respObj);
            if (instListAdapter != null) {
                instToShow.clear();
                instListAdapter.notifyDataSetChanged();
            }
            return;
        } else {
            List<SearchDataInstallatoreResult> sdiList = null;
            // If parsing fails, an alert is shown and the previously shown results stay in place.
            try {
                sdiList = JsonUtils.jsonToList(respObj.response,
                        SearchDataInstallatoreResult.class);
            } catch (Exception e) {
                e.printStackTrace();
                Alert.show(mContex, "Errore di parsing JSON");
                return;
            }
            // Appending advances page by one, for example from 1 to 2, matching the page+1 that
            // the footer requested. Replacing drops the old adapter so a new one is built around
            // the new list object.
            if (appendResults) {
                page++;
                instToShow.addAll(sdiList);
            } else {
                instListAdapter = null;
                instToShow = sdiList;
            }
            // An empty page ends paging and shows the not-found message if nothing is listed.
            // Otherwise the count is the total shown so far, e.g. 25 + 10 = 35 after a second
            // page.
            if (sdiList.size() == 0) {
                resultEnded = true;
                if (instToShow.isEmpty()) {
                    noFoundMessage();
                }
            } else {
                mResultNumberText.setText(Integer.toString(instToShow.size()));
                checkResultsFinished(sdiList.size());
            }
            // The first adapter is attached directly. Later pages reach it through the
            // HeaderViewListAdapter wrapper created by the footer and hand it the enlarged list.
            if (instListAdapter == null) {
                instListAdapter = new SearchInstallatoreListAdapter(this,
                        R.layout.activity_search_resultlist_row, instToShow);
                mResultInstView.setAdapter(instListAdapter);
            } else {
                ((SearchInstallatoreListAdapter) ((HeaderViewListAdapter) mResultInstView
                        .getAdapter()).getWrappedAdapter()).updateList(instToShow);
            }
            instListAdapter.notifyDataSetChanged();
        }
    }

    /** {@inheritDoc} */
    public void updateUiWithCustomerResult(RESTResponse respObj) {
        // Works like the installer handler, applied to the expandable customer list and its
        // grouped rows.
        mProgress.setVisibility(View.GONE);
        if (!respObj.isOk()) {
            // On a failed call, an existing customer list is emptied and refreshed, leaving the
            // paging state untouched.
            showErrorMessage(respObj);
            if (custListAdapter != null) {
                custToShow.clear();
                custListAdapter.notifyDataSetChanged();
            }
            return;
        } else {
            List<SearchDataCustomerWithProd> sdcList = null;
            try {
                // A parse error keeps the previously shown customers and only shows an alert.
                sdcList = JsonUtils.jsonToList(respObj.response,
                        SearchDataCustomerWithProd.class);
            } catch (Exception e) {
                e.printStackTrace();
                Alert.show(mContex, "Errore di parsing JSON");
                return;
            }
            // In append mode the page counter advances and the new customers follow the old ones;
            // otherwise the new list replaces the old one and forces a new adapter.
            if (appendResults) {
                page++;
                custToShow.addAll(sdcList);
            } else {
                custListAdapter = null;
                custToShow = sdcList;
            }
            // An empty page ends paging, and the not-found text appears only when no customer is
            // listed at all. For example, an empty third page after 50 customers keeps the 50 on
            // screen.
            if (sdcList.size() == 0) {
                resultEnded = true;
                if (custToShow.isEmpty()) {
                    noFoundMessage();
                }
            } else {
                mResultNumberText.setText(Integer.toString(custToShow.size()));
                checkResultsFinished(sdcList.size());
            }
            // getExpandableListAdapter returns the adapter as it was set, so unlike the installer
            // list no footer wrapper has to be removed.
            if (custListAdapter == null) {
                custListAdapter = new SearchCustomerListAdapter(this, custToShow);
                mResultCustView.setAdapter(custListAdapter);
            } else {
                ((SearchCustomerListAdapter) mResultCustView.getExpandableListAdapter())
                        .updateList(custToShow);
            }
            custListAdapter.notifyDataSetChanged();
        }
    }

    /** mostra messaggio di errore */
    private void showErrorMessage(RESTResponse respObj) {
        // Clears the result count and shows a generic message in the info text; searchForData
        // hides that text again on the next request.
        respObj.printCallData();
        mResultNumberText.setText("");
        mInfoText.setText("Qualcosa non ha funzionato :(");
        mInfoText.setVisibility(View.VISIBLE);
    }

    /** mostra sul campo info che non sono stati trovati elementi */
    private void noFoundMessage() {
        // Used by both search types, and only when the shown list is empty after a response.
        mResultNumberText.setText("0");
        mInfoText.setText("Nessun cliente corrispondente trovato");
        mInfoText.setVisibility(View.VISIBLE);
    }

    /** effettuo la ricerca nel back end */
    private void searchForData(int pageToRequest, boolean shouldAppend) {
        // Both the account check and the network check only show an alert when they fail, leaving
        // the lists, the progress bar and appendResults as they were.
        if (AppUtils.isAccountConfigured(mContex)) {
            if (AppUtils.isNetworkAvailable(mContex)) {
                    // The mode is stored before the task starts because the update methods take no
                    // parameter telling them whether to append.
                    appendResults = shouldAppend;
                    mInfoText.setVisibility(View.INVISIBLE);
                    mProgress.setVisibility(View.VISIBLE);
                    if (searchType.equals(SearchType.CLIENTE)) {
                        // The query is built from the current form values at call time, so editing
                        // the fields before tapping the footer changes the filter used for the
                        // following pages.
                        RestTask.GetCustomerDataTask customerTask = new RestTask().new GetCustomerDataTask(
                                mContex);
                        customerTask.execute(sdcqObjectFromInput(pageToRequest));
                    } else {
                        RestTask.GetInstallatoreDataTask installatoriTask = new RestTask().new GetInstallatoreDataTask(
                                mContex);
                        installatoriTask.execute(sdiqObjectFromInput(pageToRequest));
                    }
            } else {
                Alert.show(mContex, "Non c'è connessione internet in questo momento");
            }
        } else {
            Alert.show(mContex,
                    "Non c'è nessun account configurato, configurarne uno nelle impostazioni prima di proseguire");
        }
    }

    private View createFooterView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because addFooterView attaches it to the list.
        View footerView = inflater.inflate(R.layout.activity_search_footer, null, false);
        // The footer button asks for the next page in append mode.
        footerView.findViewById(R.id.activity_search_cust_add_elem).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!resultEnded) {
                            // This requests the page after the last one loaded, so 1 becomes 2.
                            // Once resultEnded is set, clicks on the footer do nothing.
                            searchForData(page + 1, true);
                        }
                    }
                });
        return footerView;
    }

    /** controlla che I risultati stiano finendo */
    private boolean checkResultsFinished(int size) {
        boolean ended = false;
        // The modulo test marks a page as final when it is short. A page of 10 gives 10 % 25 = 10,
        // which shows a toast and sets resultEnded, while a full page of 25 gives 0 and keeps the
        // footer active. A full last page therefore ends only when the next request returns an
        // empty page.
        if (size % PAGE_SIZE != 0) {
            Toast.makeText(mContex, "Risultati finiti", Toast.LENGTH_SHORT).show();
            ended = true;
            resultEnded = true;
        } else {
            resultEnded = false;
        }
        return ended;
    }

    /**
     * CLIENTE uses the expandable list of customers with their products as children; INSTALLATORE
     * uses the plain list.
     */
    public enum SearchType {
        CLIENTE,
        INSTALLATORE
    }
}
