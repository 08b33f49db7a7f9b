package com.ixrebex.vaillantagenda.activity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.BusinessUnitSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.FamigliaSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.MarchioSpinnerAdapter;
import com.ixrebex.vaillantagenda.adapters.MotiviRipianificazioneAdapter;
import com.ixrebex.vaillantagenda.adapters.ProdottoCursorAdapter;
import com.ixrebex.vaillantagenda.interfaces.ProgressDialogHandler;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaRicambi;
import com.ixrebex.vaillantagenda.models.BusinessUnit;
import com.ixrebex.vaillantagenda.models.ComuniCap;
import com.ixrebex.vaillantagenda.models.Famiglia;
import com.ixrebex.vaillantagenda.models.Marchio;
import com.ixrebex.vaillantagenda.models.MotiviRipianificazione;
import com.ixrebex.vaillantagenda.models.OperationTypes;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.models.VersioneProdotto;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.restws.RestTask;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.widget.AttivitaEseguiteWidget;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Detail screen for one activity, identified by mTracingNumber. Spinner and autocomplete changes
 * are kept in step with mAttivitaEseguiteWidget, and the other screens it launches report back
 * through onActivityResult.
 */
public class Detail extends Activity implements EditAttivitaInterface, ResponseInterface, ProgressDialogHandler {
    private List<AttivitaEseguite> mAttivitaEseguiteList;
    private Date mDataAcquisto;
    private Context ctx;
    /**
     * Selection ids stay null until chosen. validate also rejects "-1", the id carried by
     * placeholder spinner entries.
     */
    private String buId = null;
    private String marchioId = null;
    private String famigliaId = null;
    private String prodottoId = null;
    private String prodottoCodice = null;
    private Spinner mBuSpinner;
    private Spinner mMarchioSpinner;
    private Spinner mFamigliaSpinner;
    private Spinner mProdVersioneTxt;
    private AttivitaEseguiteWidget mAttivitaEseguiteWidget;
    private ImageView mIconStatus;
    private ImageView mIconType;

    private AutoCompleteTextView mInstComuneCapAutoTxt;
    private String mInstComuneCapId;
    /**
     * When non-null, validate also requires the installer CAP text to be filled.
     */
    private Integer mInstId;
    private AutoCompleteTextView mCustComuneCapAutoTxt;
    private String mCustComuneCapId;
    private EditText mCustIndirizzoTxt;
    private EditText mCustRagioneSocTxt;
    private EditText mProdMatricolaTxt;
    private String mTracingNumber;
    private Attivita.AttivitaTipo mType;
    private BusinessUnitSpinnerAdapter mBusinessUnitSpinnerAdapter;
    private MarchioSpinnerAdapter mMarchioSpinnerAdapter;
    private FamigliaSpinnerAdapter mFamigliaSpinnerAdapter;
    private ProdottoCursorAdapter mProdottoCursorAdapter;

    /**
     * With no BU, the spinner returns to position 0 and the widget's BU is cleared, so neither
     * keeps a stale value.
     */
    private void updateBuText() {
        if(buId != null) {
            mBuSpinner.setSelection(mBusinessUnitSpinnerAdapter.getPositionForItem(BusinessUnit.getBuFromId(ctx, buId)), true);
            mAttivitaEseguiteWidget.setBusinessUnit(buId);
        } else {
            mBuSpinner.setSelection(0);
            mAttivitaEseguiteWidget.resetBu();
        }
    }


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
     * Families depend on both BU and brand, so with either missing the family spinner falls back
     * to the dummy list and is disabled.
     */
    private void updateFamigliaAndProdottoText() {
        if(buId != null && marchioId != null) {
            List<Famiglia> familist = Famiglia.getFamiglieForBUandMarchio(ctx, marchioId, buId);
            if(famigliaId != null) {
                mFamigliaSpinner.setSelection(mFamigliaSpinnerAdapter.getPositionForItem(Famiglia.getFamigliaFromId(ctx, famigliaId)), true);
                mAttivitaEseguiteWidget.setIdFamiglia(famigliaId);

                updateProdottoAutoTxt();
            } else {
                // The dummy branch leaves famigliaId null, so validate will still ask for a
                // family.
                if (familist.isEmpty()) {
                    // nessuna famiglia: usiamo la lista fittizia
                    familist = Famiglia.getDummyFamiglia();
                    mFamigliaSpinnerAdapter.notifyDataSetChanged(familist);
                    mFamigliaSpinner.setSelection(0);
                } else {
                    // prendiamo il primo elemento della lista e impostiamo in automatico l'id della famiglia
                    mFamigliaSpinnerAdapter.notifyDataSetChanged(familist);
                    mFamigliaSpinner.setSelection(0);
                    // This reads the adapter's list just replaced above. The branch guarantees it
                    // is non-empty, so get(0) is in range.
                    famigliaId = mFamigliaSpinnerAdapter.faList.get(0)._id;
                    // The product filter is narrowed to the auto-selected family before the
                    // product is reset below.
                    mProdottoCursorAdapter.updateFilterMarchioAndFamglia(marchioId, famigliaId);
                    enableFamigliaSpinner();
                }

                mAttivitaEseguiteWidget.resetFamiglia();
                resetProdottoTxt();
            }

        } else {
            // reset prodotto anyway

            mProdottoCursorAdapter.updateFilterMarchioAndFamglia(null, null);
            List<Famiglia> fakeList = Famiglia.getDummyFamiglia();
            mFamigliaSpinnerAdapter.notifyDataSetChanged(fakeList);
            mFamigliaSpinner.setSelection(0);
            famigliaId = null;

            resetProdottoTxt();
            disableFamigliaSpinner();
        }
    }

    private void resetProdottoTxt() {
        // prodottoId is cleared before the refresh, so the refresh sees no product.
        prodottoId = null;
        mAttivitaEseguiteWidget.resetProdotto();
        updateProdottoAutoTxt();
    }

    /**
     * Unlike updateFamigliaAndProdottoText, this reloads the adapter before looking up the
     * position. It does nothing when BU or brand is missing.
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

    private void updateIcons(Attivita.AttivitaStato status, Attivita.AttivitaTipo type) {
        // A null status or type throws NullPointerException here. Any value without a case leaves
        // the icon as it was.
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
            // FATTURATO deliberately shares the "open" icon.
            case FATTURATO:
                mIconStatus.setBackgroundResource(R.drawable.opstatus_open_big);
                break;
        }

        //type
        switch(type) {
            case ACCENSIONE:
                mIconType.setBackgroundResource(R.drawable.optype_a_big);
                break;
            case INTERVENTO:
                mIconType.setBackgroundResource(R.drawable.optype_i_big);
                break;
        }

    };

    /**
     * Returns at the first failure and shows one alert per call. Order: activity rows, purchase
     * date, CAP texts, CAP ids, then BU, brand, family, product and version.
     */
    private boolean validate() {
        boolean valid = true;
        Cursor cCustComuneCap;
        Cursor cInstComuneCap;

        // Activity list is checked only when the type is not ACCENSIONE
        if(!Attivita.AttivitaTipo.ACCENSIONE.equals(mType)) {
            mAttivitaEseguiteList = mAttivitaEseguiteWidget.attivitaEseguiteList;

            // A non-ACCENSIONE activity needs at least one row.
            if(mAttivitaEseguiteList.size() == 0 ) {
                alert(R.string.detail_required_attivita);
                return false;
            }

            for(AttivitaEseguite attivita : mAttivitaEseguiteList) {
                if(attivita.CodiceAttivita == null) {
                    alert(R.string.detail_incomplete_activity_field, attivita.DescrizioneAttivita);
                    return false;
                }

                if(attivita.TipoListino != null) {
                    OperationTypes operationType = OperationTypes.getOperationTypeForCodiceAndPriceList(ctx, attivita.CodiceAttivita, attivita.TipoListino);
                    //if the operation type isn't of type 2, the quantity can be null
                    if (operationType != null && operationType.TypologyId.equals("2")) {
                        if (attivita.Quantita == null) {
                            alert(R.string.detail_qty_not_inserted, attivita.DescrizioneAttivita);
                            return false;
                        }
                    }
                }

                for(AttivitaRicambi ricambio : attivita.ricambiList) {
                    if(ricambio.CodiceRicambio == null) {
                        alert(R.string.detail_incomplete_spare_part, attivita.DescrizioneAttivita);
                        return false;
                    }
                    if(ricambio.IdMotivoSostituzione == null) {
                        alert(R.string.detail_invalid_autocomplete_field, ricambio.DescrizioneRicambio, attivita.DescrizioneAttivita);
                        return false;
                    }
                    if(ricambio.MotivoSostituzione == null || ricambio.MotivoSostituzione.length() == 0) {
                        alert(R.string.detail_invalid_autocomplete_field, ricambio.DescrizioneRicambio, attivita.DescrizioneAttivita);
                        return false;
                    }
                    // Spare part quantities must be strictly positive. Zero is rejected along with
                    // null.
                    if(ricambio.Quantita == null || ricambio.Quantita.intValue() <= 0) {
                        alert(R.string.detail_invalid_qty_field, ricambio.DescrizioneRicambio, attivita.DescrizioneAttivita );
                        return false;
                    }
                }
            }

            if (validatePrefattureRows() == false) {
                return false;
            }

        }

        if(mDataAcquisto == null) {
            alert(R.string.conform_need_dataacquisto);
            return false;
        } else if (mCustComuneCapAutoTxt.getText().toString().trim().length()==0) {
            alert(R.string.conform_need_validcap_utente);
            return false;
        } else if (mInstId!=null && mInstComuneCapAutoTxt.getText().toString().trim().length()==0) {
            alert(R.string.conform_need_validcap_installatore);
            return false;
        }
        //check also that a cap was selected, then it's  a valid cap
        cCustComuneCap = getContentResolver().query(ComuniCap.ComuniCapContract.uriById(mCustComuneCapId), new String[]{"_id"}, null, null, null);
        try
        {
            if( !cCustComuneCap.moveToNext())
            {
                alert(R.string.conform_need_validcap_utente);
                // The stale id is cleared, so a later check sees no selection until a CAP is
                // picked again.
                mCustComuneCapId = null;
                return false;
            }

        } finally {
            cCustComuneCap.close();
        }

        // The installer CAP row is looked up only when an id is set.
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

            List<VersioneProdotto> versioniList = VersioneProdotto.getVersioniFromIdForSpinner(ctx, prodottoCodice);
            if(versioniList.size() > 1) {
                if(((VersioneProdotto)mProdVersioneTxt.getSelectedItem())._id == "-1") {
                    alert(R.string.conform_need_versione_prodotto);
                    imperfettions = false;
                }
            }

            return imperfettions;
        }
        // Reached only after one of the selection alerts above.
        valid = false;
        return valid;
    }

    /**
     * Lighter check for a new activity: customer name, address and a selected customer CAP id.
     * Empty strings count as missing.
     */
    private boolean validateNew() {
        boolean valid = false;

        if (mCustRagioneSocTxt.getText().length()==0) {
            alert(R.string.detail_required_cust_nome);
        } else if (mCustIndirizzoTxt.getText().length()==0) {
            alert(R.string.conform_need_indirizzo_cliente);
        } else if ((mCustComuneCapId == null) || (mCustComuneCapId.isEmpty())) {
            alert(R.string.conform_need_validcap_utente);
        } else {
            valid = true;
        }

        return valid;
    }


    public void alert(int msgId, Object... params) {
        String msg;

        // Formatting happens only when arguments are given. Without them the string is used as
        // stored.
        if (params!=null && params.length>0) {
            msg = getResources().getString(msgId, params);
        } else {
            msg = getResources().getString(msgId);
        }

        new AlertDialog.Builder(this).setMessage(msg).setNeutralButton(R.string.OK, new AlertDialog.OnClickListener(){
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        }).show();
    }

    public void alert(String msg) {
        new AlertDialog.Builder(this).setMessage(msg).setNeutralButton(R.string.OK, new AlertDialog.OnClickListener(){
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        }).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A cancelled scan gives null contents, so the current serial number is kept.
            case(IntentIntegrator.REQUEST_CODE): {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                if (scanResult.getContents() != null) {
                    mProdMatricolaTxt.setText(scanResult.getContents());
                } else {
                    Toast.makeText(ctx, "Nessun barcode trovato, la matricola non è stata cambiata", Toast.LENGTH_LONG).show();
                }

                break;
            }

            // Copy: opens a new Detail on the same tracing number with the chosen dates. finish
            // drops this screen from the back stack.
            case(1): {
                if(resultCode==RESULT_OK) {
                    Bundle extra = data.getExtras();
                    if(extra != null) {
                        Intent intent = new Intent(this, Detail.class);

                        // Dates travel as epoch milliseconds. The keys differ between the result
                        // ("firstDate"/"lastDate") and the new Detail ("startDate"/"endDate").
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

            // Reschedule: the new dates come back in the extras, and spostaAttivita then asks for
            // a reason.
            case(2): {
                if(resultCode==RESULT_OK) {
                    Bundle extra = data.getExtras();
                    if(extra != null) {
                        spostaAttivita(extra);
                    }
                }
                break;
            }

            // Same as the copy case, but starts a new activity, with no id passed.
            case 3: {
                if(resultCode==RESULT_OK) {
                    Bundle extra = data.getExtras();
                    if(extra != null) {
                        Intent intent = new Intent(this, Detail.class);

                        intent.putExtra("startDate", extra.getLong("firstDate"));
                        intent.putExtra("endDate", extra.getLong("lastDate"));
                        intent.putExtra("new", true);
                        intent.putExtra("TypeConst", extra.getString("TypeConst"));

                        startActivity(intent);
                        finish();
                    }
                }
                break;
            }

            // Privacy notice signed: the unsigned PDF is renamed to its final name and queued. The
            // signature data is saved and queued even when the PDF file is absent.
            case(4): {
                if(resultCode==RESULT_OK) {
                    // sign informativa
                    File pdfFileStamped = new File(Environment.getExternalStorageDirectory()+ "/vaillantagenda/pdfs/P_" +mTracingNumber+ "_no_signed.pdf");
                    File pdfFinal = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/P_"+ mTracingNumber + ".pdf");
                    if(pdfFileStamped.exists()){
                        pdfFileStamped.renameTo(pdfFinal);
                        AppUtils.addToUploadQueue(this, mTracingNumber, UploadQueue.FileType.P, pdfFinal,null);
                    }
                    AppUtils.saveInformativaAndAddToUploadQueue(this,mTracingNumber,data, UploadQueue.DocumentFrom.P);
                }
                break;
            }

            // Same flow for the card, using the TN-based temp and signed file names.
            case(5): {
                if(resultCode==RESULT_OK) {
                    //sign cartolina
                    File pdfFileStamped = getTempCartolinaFileWithTN();
                    File pdfFinal = getSignedCartolinaFileWithTN();
                    if(pdfFileStamped.exists()){
                        pdfFileStamped.renameTo(pdfFinal);
                        AppUtils.addToUploadQueue(this, mTracingNumber, UploadQueue.FileType.C, pdfFinal,null);
                    }
                    AppUtils.saveInformativaAndAddToUploadQueue(this,mTracingNumber,data, UploadQueue.DocumentFrom.C);
                }
                break;
            }

            // Search result: type 1 fills installer data, type 2 fills customer data at the
            // returned child position. Any other value, including the -1 default, is ignored.
            case(34): {
                if(resultCode==RESULT_OK && data != null) {
                    int searchType = data.getIntExtra("searchActivity", -1);
                    String jsonObject = data.getStringExtra("resultSearchActivity");
                    switch (searchType){
                        case 1:
                            fillInstallatoreData(jsonObject);
                            break;
                        case 2:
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
     * Shows the reschedule reasons. Choosing one sends a type M edit with the dates from extra.
     */
    private void spostaAttivita(Bundle extra) {
        final List<MotiviRipianificazione> motiviRipianificazioneList = MotiviRipianificazione.getMotiviRipianificazioneList(this);

        AlertDialog.Builder db = new AlertDialog.Builder(ctx);
        ListView listView =  new ListView(ctx);

        // The adapter is built from motiviRipianificazioneList, so a click position indexes that
        // same list.
        MotiviRipianificazioneAdapter motiviRipianificazioneAdapter = new MotiviRipianificazioneAdapter(ctx, R.layout.list_item_with_hidden_item, motiviRipianificazioneList);
        listView.setAdapter(motiviRipianificazioneAdapter);

        db.setTitle(ctx.getString(R.string.detail_title_motivi_ripianificazione));
        db.setView(listView);

        db.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is created before the click listener is set, so the listener can dismiss it
        // once a reason is sent.
        final Dialog dialog = db.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // extra is captured by this listener, so it must stay effectively final.
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                EditAttivita ea = new EditAttivita();
                ea.tnAttivita = mTracingNumber;
                ea.OrarioFine = new Date(extra.getLong("lastDate"));
                ea.OrarioInizio = new Date(extra.getLong("firstDate"));
                ea.TipoAzione = TipoOperazione.M;
                ea.Motivo = motiviRipianificazioneList.get(position)._id;

                sendRipianificazione(ea);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds a new task for every request, and nothing here reads its result.
     */
    private void sendRipianificazione(EditAttivita ea) {
        RestTask rt = new RestTask();
        RestTask.EditAttivitaTask eaTask = rt.new EditAttivitaTask(ctx);
        eaTask.execute(ea);
    }

}
