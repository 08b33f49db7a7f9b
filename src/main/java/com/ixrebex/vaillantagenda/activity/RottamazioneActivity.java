/*
 * Records the scrapping of an old product for the activity named by the "id" intent extra, in
 * three server round trips. A first POST sends the chosen scrapping type and gets back two lists:
 * serial numbers or coupon/tickets, and vouchers. The user picks one entry from each list. A
 * second POST to the check endpoint with checkOnly true reveals the save button when the server's
 * outcome is true. A third POST to the same endpoint with checkOnly false saves and closes the
 * screen on success. Responses arrive in getDataFromRestCall, which dispatches on the call id
 * passed to each RestTask, and any change of selection or type hides the save button again.
 */
package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.RottamazioneMCTListAdapter;
import com.ixrebex.vaillantagenda.adapters.RottamazioneVoucherListAdapter;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AuthData;
import com.ixrebex.vaillantagenda.models.Voucher;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.restws.RestTask;
import com.ixrebex.vaillantagenda.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself as the ResponseInterface to every RestTask call, so getDataFromRestCall is where
 * all three request kinds come back.
 */
public class RottamazioneActivity extends Activity implements ResponseInterface {
    private Context mContext;

    /**
     * When true, showElement refuses to make anything visible, and loadMCTandVoucherLists replaces
     * the parsed lists with the local sample data.
     */
    public static final boolean DEBUG_MODE = false;

    public static final boolean DEBUG_SENT_POST = true;
    /**
     * Call ids handed to RestTask and matched in getDataFromRestCall; they must stay distinct,
     * because an id with no case makes the callback throw.
     */
    public static final int REQUEST_INFO_FOR_SCRAPPING = 1;
    public static final int CHECK_AVAILABILITY_FOR_SCRAPPING = 2;
    public static final int SAVE_SCRAPPING = 3;

    /**
     * Read from the "id" extra; it selects the activity record and is sent in both request bodies.
     */
    private String mTracingNumber;
    /**
     * Loaded in onCreate; supplies the customer id, the brand code and the new product's serial
     * number (Prodotto_Matricola) used by the requests.
     */
    private Attivita attivita;


    private RelativeLayout loaderLayout;
    private LinearLayout containetListLayout;
    private ListView mctListView;
    private ListView voucherListView;
    private TextView matricolaTxt;
    private TextView mctTxt;
    private TextView errorTxt;
    private RadioGroup rottamazioneTypeRadioGroup;
    private Button compatibilityCheckBtn;
    private Button saveBtn;
    private Button recoverInfoBtn;
    private RottamazioneVoucherListAdapter scrapVoucherListAdapter;
    private RottamazioneMCTListAdapter scrapMctListAdapter;
    /**
     * Set from the radio group only when info is requested, not when the radio changes. It decides
     * which field the picked entry goes to and which list title is shown.
     */
    private ScrappingType mScrappingType;
    /**
     * The user's current pick from each list; created once in onCreate and emptied by
     * invalidateScrapSelection.
     */
    private ScrapSelection scrappingSelection;

    /**
     * Lists parsed from the last successful info response. Item clicks index into them by row
     * position, so they must be the lists the adapters were built from.
     */
    private ScrappingLists scrappingLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        scrappingSelection = new ScrapSelection();

        mTracingNumber = getIntent().getStringExtra("id");

        attivita = Attivita.getAttivitaFromTracingNumber(mContext, mTracingNumber);
        // The layout is inflated only when the activity has a serial number, because the save
        // request sends it as serialNumber. Otherwise a dialog closes the screen and no view is
        // ever bound.
        if (TextUtils.isEmpty(attivita.Prodotto_Matricola)) {
            showDialogAndFinishActivity("La matricola non è stata trovata, assicurati di avere inserito una matricola prima di procedere");
        } else {
            // Order matters: bindUI fills the view fields that bindListeners and
            // setInitialBehaviours then dereference.
            setContentView(R.layout.activity_rottamazione);
            bindUI();
            bindListeners();
            setInitialBehaviours();
        }
    }

    private void bindUI() {
        loaderLayout = (RelativeLayout) findViewById(R.id.act_rottamazione_load_spinner);
        containetListLayout = (LinearLayout) findViewById(R.id.act_rottamazione_list_layout);
        mctListView = (ListView) findViewById(R.id.act_rottamazione_list_matricola_coupon);
        voucherListView = (ListView) findViewById(R.id.act_rottamazione_list_voucher);
        matricolaTxt = (TextView) findViewById(R.id.act_rottamazione_txt_matricola);
        mctTxt = (TextView) findViewById(R.id.act_rottamazione_txt_selezione_lista);
        errorTxt = (TextView) findViewById(R.id.act_rottamazione_txt_error);
        rottamazioneTypeRadioGroup = (RadioGroup) findViewById(R.id.act_rottamazione_radio_tipo_rottamazione);
        compatibilityCheckBtn = (Button) findViewById(R.id.act_rottamazione_btn_verifica_compatibilita);
        saveBtn = (Button) findViewById(R.id.act_rottamazione_btn_salva);
        recoverInfoBtn = (Button) findViewById(R.id.act_rottamazione_btn_recupera_info);
    }

    /**
     * Wires the info button, the check button (checkOnly true) and the save button (checkOnly
     * false) to their calls. The two lists feed scrappingSelection, and the radio group resets
     * everything.
     */
    private void bindListeners() {
        recoverInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequestForRottamazioneType();
            }
        });
        compatibilityCheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequestForCheckOrSaveScrapping(CHECK_AVAILABILITY_FOR_SCRAPPING, true);
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequestForCheckOrSaveScrapping(SAVE_SCRAPPING, false);
            }
        });
        mctListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adpterView, View view, int position, long id) {
                // Highlights the tapped row and stores the entry at the same position of
                // scrappingLists, which matches because the adapter was built from that list.
                // Hiding save forces a new compatibility check for the changed pair.
                scrapMctListAdapter.setSelectedItem(position);
                scrapMctListAdapter.notifyDataSetChanged();
                scrappingSelection.setValueId(scrappingLists.getMctList().get(position));
                showElement(saveBtn, false);
            }
        });
        voucherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adpterView, View view, int position, long id) {
                scrapVoucherListAdapter.setSelectedItem(position);
                scrapVoucherListAdapter.notifyDataSetChanged();
                // Same as for the first list: remember the voucher at this row and require a fresh
                // check before saving.
                scrappingSelection.setVoucher(scrappingLists.getVoucherList().get(position));
                showElement(saveBtn, false);
            }
        });
        rottamazioneTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The lists on screen belong to the previous type, so switching type empties them
                // together with the selection.
                invalidateScrapSelection();
            }
        });
    }

    /**
     * Hides the loader, lists, check and save buttons and error text until an info response
     * arrives. It also preselects the serial-number type and shows the activity's serial number.
     */
    private void setInitialBehaviours() {
        showElement(loaderLayout, false);
        showElement(containetListLayout, false);
        showElement(saveBtn, false);
        showElement(compatibilityCheckBtn, false);
        showElement(errorTxt, false);
        // Listeners are already bound, so this can fire onCheckedChanged. invalidateScrapSelection
        // then only clears the selection and hides save, since no adapter exists yet.
        rottamazioneTypeRadioGroup.check(R.id.act_rottamazione_radio_matricola);
        matricolaTxt.setText(attivita.Prodotto_Matricola);
    }

    /**
     * GONE also frees the view's layout space. Showing is skipped entirely while DEBUG_MODE is
     * true.
     */
    private void showElement(View view, boolean show) {
        if (show) {
            if (!DEBUG_MODE) view.setVisibility(View.VISIBLE);
        } else view.setVisibility(View.GONE);
    }

    //   START activity flow configuration------------------------------------------------------
    private void sendRequestForRottamazioneType() {
        // -1 means no radio button is checked. Any id outside the two cases leaves mScrappingType
        // at its previous value.
        int checked= rottamazioneTypeRadioGroup.getCheckedRadioButtonId();
        if(checked==-1){
            showDialogWithMessage("Almeno una selezione è necessaria");
        }
        switch(checked) {
            case R.id.act_rottamazione_radio_matricola:
                mScrappingType=ScrappingType.SERIAL_NUMBER;
                break;
            case R.id.act_rottamazione_radio_coupon:
                mScrappingType=ScrappingType.COUPON_AND_TICKET;
                break;
        }

        ScrappingInfoRequest scrapInfoRequest = buildScrapInfoRequest();
        // Sent with REQUEST_INFO_FOR_SCRAPPING, so the answer is handled by
        // loadMCTandVoucherLists.
        new RestTask.GenericPOSTCall<>("api/ScrappedProduct/GetInfoForScrapping", mContext, this,REQUEST_INFO_FOR_SCRAPPING).execute(scrapInfoRequest);
    }
    /**
     * Combines the tracing number, the activity's customer id and brand code, and the type just
     * read from the radio group.
     */
    private ScrappingInfoRequest buildScrapInfoRequest(){
        ScrappingInfoRequest scrapInfoRequest = new ScrappingInfoRequest();
        scrapInfoRequest.setTracingNumber(mTracingNumber);
        scrapInfoRequest.setCustomerId(attivita.Cliente_ID);
        scrapInfoRequest.setBrandCode(attivita.Prodotto_Marchio);
        scrapInfoRequest.setScrappingType(mScrappingType);
        return scrapInfoRequest;
    }

    /**
     * Shared by check and save. callbackMethod selects the response handler, and checkOnly tells
     * the server whether to only verify or also store. Both calls go to the same endpoint.
     */
    private void sendRequestForCheckOrSaveScrapping(int callbackMethod, boolean checkOnly) {
        // Both a list entry and a voucher must be picked; when one is missing, only a dialog is
        // shown and nothing is sent.
        if (!scrappingSelection.isSelectionValid()) {
            showDialogWithMessage("Non sono stati selezionati elementi da entrambe le liste, assicurati di averne selezionato uno per lista prima di continuare");
        } else {
            FirstIgnitionAndScrappingRequest scrapSelectionRequest = buildScrapSelectionOrSaveRequest(checkOnly);
            new RestTask.GenericPOSTCall<>("api/ScrappedProduct/CheckFirstIgnitionAndProductScrapping", mContext, this,callbackMethod).execute(scrapSelectionRequest);
        }
    }
    /**
     * Only one of oldSerialNumber and ticketNumber is filled, chosen by mScrappingType. For
     * example, COUPON_AND_TICKET with an entry whose value is "X" gives ticketNumber "X" and
     * leaves oldSerialNumber null. The new serial comes from the activity and the voucher serial
     * from the picked voucher.
     */
    private FirstIgnitionAndScrappingRequest buildScrapSelectionOrSaveRequest(boolean checkOnly) {

        FirstIgnitionAndScrappingRequest scrapSelectionRequest = new FirstIgnitionAndScrappingRequest();
        ScrappedProductExtended productToScrap = new ScrappedProductExtended();
        productToScrap.setCustomerId(attivita.Cliente_ID);
        productToScrap.setTracingNumber(mTracingNumber);
        if (ScrappingType.SERIAL_NUMBER == mScrappingType) {
            productToScrap.setOldSerialNumber(scrappingSelection.getValueId().getValue());
        } else {
            productToScrap.setTicketNumber(scrappingSelection.getValueId().getValue());
        }
        productToScrap.setSerialNumber(attivita.Prodotto_Matricola);
        productToScrap.setVoucherSerialNumber(scrappingSelection.getVoucher().getSnVoucher());
        scrapSelectionRequest.setCheckOnly(checkOnly);
        scrapSelectionRequest.setScrappedProduct(productToScrap);
        return scrapSelectionRequest;
    }

    /**
     * Its Ok button finishes the activity. It is used when no serial number exists and after a
     * successful save.
     */
    private void showDialogAndFinishActivity(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(msg);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RottamazioneActivity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Its Ok button only dismisses the dialog, leaving the screen as it is.
     */
    private void showDialogWithMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(msg);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    //  END activity flow configuration------------------------------------------------------

    @Override
    public void getDataFromRestCall(RESTResponse response, int callId) {
        // Routes a response by the id that was given when its call started.
        switch (callId) {
            case REQUEST_INFO_FOR_SCRAPPING:
                loadMCTandVoucherLists(response);
                break;
            case CHECK_AVAILABILITY_FOR_SCRAPPING:
                evaluateAvailabilityResponse(response);
                break;
            case SAVE_SCRAPPING:
                evaluateSaveResponse(response);
                break;
            default:
                throw new IllegalArgumentException("tipo di chiamata non riconosciuto");
        }
    }


    //   START Handle callback-------------------------------------
    private void loadMCTandVoucherLists(RESTResponse response) {
        // Clearing first drops the old rows and any pick made for an earlier request, whether or
        // not this one succeeds.
        invalidateScrapSelection();
        // A failed call hides both lists and both action buttons, so the user must request info
        // again.
        if (!response.isOk()) {
            response.printCallData();
            String responseDebug="";
            showDialogWithMessage("Errore durante l'elaborazione della risposta del server. Se l'errore persiste contattare il supporto "+responseDebug);
            showElement(containetListLayout, false);
            showElement(compatibilityCheckBtn, false);
            showElement(saveBtn,false);
        } else {
            //load data
            response.printCallData();
            try {
                // If parsing fails, the method returns before the adapters are replaced and hides
                // the lists and the check button.
                scrappingLists = JsonUtils.jsonToObject(response.response, ScrappingLists.class);
            } catch (Exception e) {
                e.printStackTrace();
                showDialogWithMessage("Errore durante l'elaborazione della risposta del server. Se l'errore persiste contattare il supporto");
                showElement(containetListLayout, false);
                showElement(compatibilityCheckBtn, false);
                return;
            }
            if (DEBUG_MODE) scrappingLists = createDummyDataForTest();

            // Success shows both lists with fresh adapters and the check button. Save stays hidden
            // until a check succeeds.
            showElement(containetListLayout, true);
            showElement(compatibilityCheckBtn, true);
            scrapMctListAdapter = new RottamazioneMCTListAdapter(mContext, scrappingLists.getMctList());
            mctListView.setAdapter(scrapMctListAdapter);
            scrapVoucherListAdapter = new RottamazioneVoucherListAdapter(mContext, scrappingLists.getVoucherList());
            voucherListView.setAdapter(scrapVoucherListAdapter);

            // The title of the first list follows the type used for this request.
            if(mScrappingType.equals(ScrappingType.SERIAL_NUMBER)){
                mctTxt.setText("Seleziona una matricola");
            }else{
                mctTxt.setText("Seleziona un coupon / ticket");
            }
        }
    }

    /**
     * A true outcome shows the save button. Otherwise each exit message is appended as a blank
     * line plus "code - description". For example, messages (5, "A") and (7, "B") give "...motivi
     * :\n\n5 - A\n\n7 - B". A null message list leaves only the heading.
     */
    private void evaluateAvailabilityResponse(RESTResponse response) {

        if (!response.isOk()) {
            response.printCallData();
            showDialogWithMessage("Errore durante l'elaborazione della risposta del server. Se l'errore persiste contattare il supporto");
            showElement(saveBtn, false);
        } else {
            response.printCallData();
            FirstIgnitionAndProductScrappingOutput scrapAvailabilityResponse = null;
            try {
                scrapAvailabilityResponse = JsonUtils.jsonToObject(response.response, FirstIgnitionAndProductScrappingOutput.class);
            } catch (Exception e) {
                e.printStackTrace();
                showDialogWithMessage("Errore durante l'elaborazione della risposta del server. Se l'errore persiste contattare il supporto");
                showElement(saveBtn, false);
                return;
            }
            // The outcome is a Boolean unboxed here; true means the picked pair may be scrapped
            // and saved.
            if (scrapAvailabilityResponse.getVerificaRottamabilita().getOutcome()){
                showElement(saveBtn, true);
                showDialogWithMessage("Verifica avvenuta con successo, è ora possibile salvare");

            } else {
                List<ExitMessage> exitMessageList = scrapAvailabilityResponse.getVerificaRottamabilita().getExitMessageList();
                StringBuilder builder = new StringBuilder();
                if (exitMessageList != null) {
                    for (ExitMessage exitMessage : exitMessageList) {
                        builder.append("\n");
                        builder.append("\n");
                        builder.append(exitMessage.getCode());
                        builder.append(" - ");
                        builder.append(exitMessage.getDescription());
                    }
                }
                showDialogWithMessage("Non è possibile rottamare il prodotto con la matricola/ticket e il voucher selezionato per i seguenti motivi :" + builder.toString());
                showElement(saveBtn, false);

            }

        }

    }

    /**
     * Parses the same output type as the check. Here a true outcome means the scrapping was
     * stored, and the closing dialog ends the activity. Otherwise the reasons are listed in the
     * same format, and save is hidden until a new check succeeds.
     */
    private void evaluateSaveResponse(RESTResponse response) {
        if (!response.isOk()) {
            response.printCallData();
            showDialogWithMessage("Errore durante l'elaborazione della risposta del server. Se l'errore persiste contattare il supporto");
            showElement(saveBtn, false);
        } else {
            response.printCallData();
            FirstIgnitionAndProductScrappingOutput scrapSaveResponse = null;
            try {
                scrapSaveResponse = JsonUtils.jsonToObject(response.response, FirstIgnitionAndProductScrappingOutput.class);
            } catch (Exception e) {
                e.printStackTrace();
                showDialogWithMessage("Errore durante l'elaborazione della risposta del server. Se l'errore persiste contattare il supporto");
                showElement(saveBtn, false);
                return;
            }
            if (scrapSaveResponse.getVerificaRottamabilita().getOutcome()){
                showDialogAndFinishActivity("Rottamazione completata con successo, premi ok per tornare alla schermata di dettaglio");
            } else {

                List<ExitMessage> exitMessageList = scrapSaveResponse.getVerificaRottamabilita().getExitMessageList();
                StringBuilder builder = new StringBuilder();
                if (exitMessageList != null) {
                    for (ExitMessage exitMessage : exitMessageList) {
                        builder.append("\n");
                        builder.append("\n");
                        builder.append(exitMessage.getCode());
                        builder.append(" - ");
                        builder.append(exitMessage.getDescription());
                    }
                }
                showDialogWithMessage("Non è possibile rottamare il prodotto con la matricola/ticket e il voucher selezionato per i seguenti motivi" + builder.toString());
                showElement(saveBtn, false);

            }
        }
    }

    //   END Handle callback-------------------------------------

    private void invalidateScrapSelection() {
        //reset selection state
        scrappingSelection.setValueId(null);
        // Empties both lists in place and sets each adapter's selected row to -1. This runs only
        // once an adapter exists, since the adapters are created right after scrappingLists is
        // parsed.
        scrappingSelection.setVoucher(null);
        //hide button
        showElement(saveBtn, false);
        //reset list
        if (scrapMctListAdapter != null) {
            scrappingLists.mctList.clear();
            scrapMctListAdapter.setSelectedItem(-1);
            scrapMctListAdapter.notifyDataSetChanged();

        }
        if (scrapVoucherListAdapter != null) {
            scrappingLists.voucherList.clear();
            scrapVoucherListAdapter.setSelectedItem(-1);
            scrapVoucherListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fixed sample lists substituted for the server's data only when DEBUG_MODE is true.
     */
    private ScrappingLists createDummyDataForTest() {
        ScrappingLists testObj = new ScrappingLists();
        List<ValueId> mctTestList = new ArrayList<>();
        mctTestList.add(new ValueId("test 1", 2));
        mctTestList.add(new ValueId("234234SNDZJF", 1));
        mctTestList.add(new ValueId("SD2342432423342", 3));
        mctTestList.add(new ValueId("ASDASD234234", 4));
        mctTestList.add(new ValueId("213421DASDASD", 5));
        mctTestList.add(new ValueId("2134ASDSADSA", 6));

        List<Voucher> voucherTestList = new ArrayList<>();
        voucherTestList.add(new Voucher(1, 1, "ASDSDFGIOIOIO231312"));
        voucherTestList.add(new Voucher(12, 1, "ASDASDAD34543"));
        voucherTestList.add(new Voucher(3, 1, "JGHJGHJGHJGHJ6"));
        voucherTestList.add(new Voucher(5, 1, "ABVCVXCVXCVXCVCX"));

        testObj.setMctList(mctTestList);
        testObj.setVoucherList(voucherTestList);
        return testObj;
    }

    //data structure used to get info by server or send back collected info to server---------------
    public static class ScrappingLists {
        /**
         * Body of the info response. The adapters display these lists, and the item click handlers
         * read from them by position.
         */
        private List<ValueId> mctList;
        private List<Voucher> voucherList;

        public List<ValueId> getMctList() {
            return mctList;
        }

        public List<Voucher> getVoucherList() {
            return voucherList;
        }

        public void setMctList(List<ValueId> mctList) {
            this.mctList = mctList;
        }

        public void setVoucherList(List<Voucher> voucherList) {
            this.voucherList = voucherList;
        }
    }

    /**
     * A pick from each list; isSelectionValid requires both, and
     * sendRequestForCheckOrSaveScrapping checks it before any check or save request.
     */
    public class ScrapSelection {
        private ValueId valueId;
        private Voucher voucher;

        public Voucher getVoucher() {
            return voucher;
        }

        public void setVoucher(Voucher voucher) {
            this.voucher = voucher;
        }

        public ValueId getValueId() {
            return valueId;
        }

        public void setValueId(ValueId valueId) {
            this.valueId = valueId;
        }

        public boolean isSelectionValid() {
            return (this.valueId != null && this.voucher != null);
        }
    }

    /**
     * One entry of the first list. Its value is what gets sent as the old serial number or the
     * ticket number.
     */
    public static class ValueId {
        private String value;
        private Integer id;

        public ValueId(String value, Integer id) {
            this.value = value;
            this.id = id;
        }

        public ValueId() {
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }
    }

    /**
     * Body of the check and save calls, built by buildScrapSelectionOrSaveRequest. checkOnly true
     * asks only for verification, and false also stores the scrapping.
     */
    public static class FirstIgnitionAndScrappingRequest extends AuthData {
        private boolean checkOnly;
        private ScrappedProductExtended scrappedProduct;

        public boolean isCheckOnly() {
            return checkOnly;
        }

        public void setCheckOnly(boolean checkOnly) {
            this.checkOnly = checkOnly;
        }

        public ScrappedProductExtended getScrappedProduct() {
            return scrappedProduct;
        }

        public void setScrappedProduct(ScrappedProductExtended scrappedProduct) {
            this.scrappedProduct = scrappedProduct;
        }
    }

    /**
     * The product being scrapped. It holds the activity's customer and tracing number, the new
     * serial number, the voucher serial, and either oldSerialNumber or ticketNumber depending on
     * the scrapping type.
     */
    public class ScrappedProductExtended {
        private int customerId;
        private String tracingNumber;
        private String serialNumber;//matricola
        private String oldSerialNumber;
        private String voucherSerialNumber;
        private String ticketNumber;

        public String getTicketNumber() {
            return ticketNumber;
        }

        public void setTicketNumber(String ticketNumber) {
            this.ticketNumber = ticketNumber;
        }

        public String getTracingNumber() {
            return tracingNumber;
        }

        public void setTracingNumber(String tracingNumber) {
            this.tracingNumber = tracingNumber;
        }

        public int getCustomerId() {
            return customerId;
        }

        public void setCustomerId(int customerId) {
            this.customerId = customerId;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getOldSerialNumber() {
            return oldSerialNumber;
        }

        public void setOldSerialNumber(String oldSerialNumber) {
            this.oldSerialNumber = oldSerialNumber;
        }

        public String getVoucherSerialNumber() {
            return voucherSerialNumber;
        }

        public void setVoucherSerialNumber(String voucherSerialNumber) {
            this.voucherSerialNumber = voucherSerialNumber;
        }
    }

    /**
     * Response of both the check and the save; the handlers read only verificaRottamabilita's
     * outcome and its messages.
     */
    public static class FirstIgnitionAndProductScrappingOutput {
        private ExitMessageWithOutcome verificaRottamabilita;

        public ExitMessageWithOutcome getVerificaRottamabilita() {
            return verificaRottamabilita;
        }

        public void setVerificaRottamabilita(ExitMessageWithOutcome verificaRottamabilita) {
            this.verificaRottamabilita = verificaRottamabilita;
        }
    }
    //exit message
    public static class ExitMessageWithOutcome {

        /**
         * Reasons listed in the dialog when the outcome is false; may be null, in which case only
         * the heading is shown.
         */
        private List<ExitMessage> exitMessageList;
        //false not scrappable true scrappable
        private Boolean outcome;

        public List<ExitMessage> getExitMessageList() {
            return exitMessageList;
        }

        public void setExitMessageList(List<ExitMessage> exitMessageList) {

            this.exitMessageList = exitMessageList;
        }

        public Boolean getOutcome() {
            return outcome;
        }

        public void setOutcome(Boolean outcome) {
            this.outcome = outcome;
        }
    }

    /**
     * One reason from the server, shown in dialogs as "code - description".
     */
    public static class ExitMessage {
        private int code;
        private String description;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }


    }
    //used to request the serial number / ticket and voucher lists available for scrapping
    public class ScrappingInfoRequest extends AuthData {
        /**
         * Body of the info call, filled by buildScrapInfoRequest from the activity and the chosen
         * type.
         */
        private int customerId;
        private String tracingNumber;
        private String brandCode;
        private ScrappingType scrappingType;


        public void setCustomerId(int customerId) {
            this.customerId=customerId;
        }

        public void setBrandCode(String brandCode) {
            this.brandCode=brandCode;
        }

        public void setScrappingType(ScrappingType scrappingType) {
            this.scrappingType=scrappingType;
        }

        public String getTracingNumber() {
            return tracingNumber;
        }

        public void setTracingNumber(String tracingNumber) {
            this.tracingNumber = tracingNumber;
        }

        public int getCustomerId() {
            return customerId;
        }

        public String getBrandCode() {
            return brandCode;
        }

        public ScrappingType getScrappingType() {
            return scrappingType;
        }

    }

    /**
     * Read from the radio group when info is requested and sent in the info body. SERIAL_NUMBER
     * sends the picked entry as oldSerialNumber, and COUPON_AND_TICKET sends it as ticketNumber.
     */
    private enum ScrappingType {
        SERIAL_NUMBER, COUPON_AND_TICKET
    }
}
